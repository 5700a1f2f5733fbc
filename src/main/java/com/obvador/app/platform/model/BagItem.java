/*
 * Holds one shopping-bag line: a product with its chosen size, quantity, sku and ean code, plus
 * the time it was added; the nested Product is also Serializable, so the whole line serializes
 * together.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.Date;

public class BagItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Product product;
	public String size;
	public int sizeId;
	public int count;
	public String sku;
	public String eanCode;
	public Date addedDate;
	public boolean markedForDeletion;
	public int originalItemHeight;

	public BagItem() {
		
	}
	
	/**
	 * Sets addedDate to the current time; the empty constructor leaves every field at its default,
	 * so addedDate stays null there.
	 */
	public BagItem(Product product, String size, int sizeId, int count, String sku, String eanCode) {
		
		this.product = product;
		this.size = size;
		this.sizeId = sizeId;
		this.sku = sku;
		this.eanCode = eanCode;
		this.count = count;
		this.addedDate = new Date();
	}
}
