/*
 * Serializable record of one lookbook picture: its id, its image url and how many products it has.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class LookbookImage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int pictureId;
	public String url;
	public int numberOfProducts;
}
