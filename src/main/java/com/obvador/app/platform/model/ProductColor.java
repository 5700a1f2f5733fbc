/*
 * Serializable colour option for a product, linked by productID, with a title, an image url and a
 * sort index.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class ProductColor implements Serializable {
	
	public int id;
	public int sortIndex;
	public int productID;
	public String title;
	public String imageUrl;
	public String externalID;
}
