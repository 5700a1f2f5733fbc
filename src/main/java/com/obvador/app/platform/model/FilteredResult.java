package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fresh instance starts with an empty product list, paging and filter, so it can be filled in
 * place.
 */
public class FilteredResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<Product> products = new ArrayList<Product>();
	public Paging paging = new Paging();
	public Filter filters = new Filter();
	public float averageRating;
	public int numberOfReviews;
}
