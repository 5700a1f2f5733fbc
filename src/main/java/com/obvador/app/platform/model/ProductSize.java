/*
 * Serializable size option for a product, with its stock quantity, sku, ean code and sort index.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class ProductSize implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public String size;
	public int quantity;
	public String sku;
	public String ean;
	public int sortIndex;
}
