/*
 * A filter category whose id is the value Request.addFilterCategories sends to the API.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class FilterCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
}
