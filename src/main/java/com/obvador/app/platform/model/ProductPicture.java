/*
 * Full-size and thumbnail image addresses of one product picture.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class ProductPicture implements Serializable {

	private static final long serialVersionUID = 1L;

	public String url;
	public String thumbnailUrl;
}
