/*
 * Pairs a product with a timestamp. The one-argument constructor stamps the current time, while
 * the empty one leaves both fields null.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.Date;

public class RecentListItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Product product;
	public Date addedDate;

	public RecentListItem() {
		
	}
	
	public RecentListItem(Product product) {
		
		this.product = product;
		this.addedDate = new Date();
	}
}
