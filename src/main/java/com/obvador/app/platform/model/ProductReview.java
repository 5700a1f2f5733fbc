/*
 * Serializable product review: the review, app and product ids, plus the title, author name, date,
 * rating and text.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.Date;

public class ProductReview implements Serializable {
	
	public int id;
	
	public String externalId;
		
	public int appId;
	
	public int productId;
	
	public String title;
	
	public String username;
	
	public Date reviewDate;
	
	public float rating;
	
	public String reviewText;
}
