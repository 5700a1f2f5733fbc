/*
 * One ordered line: product ids, chosen size with its id and SKU, quantity, title and price.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class OrderItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public int productID;
	public String externalID;
	public String size;
	public int quantity;
	public String productTitle;
	public float price;
	public int productSizeID;
	public String sku;
}
