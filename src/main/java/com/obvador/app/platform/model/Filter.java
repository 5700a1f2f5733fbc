/*
 * Carries the state of a product-listing filter: the available options (sizes, prices, categories,
 * colours, brands, styles, ratings) next to the values the user selected, a selected price range,
 * and a sort field and direction. Every list starts empty except ids, which starts null.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Filter implements Serializable{

	private static final long serialVersionUID = 1L;
	public String keyword;
	public int categoryId;
	public List<String> sizes = new ArrayList<String>();
	public List<Integer> ids;
	public List<Double> prices = new ArrayList<Double>();
	public List<FilterCategory> categories = new ArrayList<FilterCategory>();
	public List<String> colours = new ArrayList<String>();
	public List<String> brands = new ArrayList<String>();
	public List<String> styles = new ArrayList <String>();
	public List<Integer> ratings = new ArrayList<Integer>();
	
	public List<String> selectedCategories = new ArrayList<String>();
	public List<String> selectedSizes = new ArrayList<String>();
	public List<String> selectedColors = new ArrayList<String>();
	public List<String> selectedBrands = new ArrayList<String>();
	public List<String> selectedStyles = new ArrayList<String>();
	public List<Integer> selectedRatings = new ArrayList<Integer>();

	public int selectedMinPrice;
	public int selectedMaxPrice;

	/**
	 * Sorting defaults to SORT_INDEX paired with DESC, so a new Filter sorts by index in
	 * descending order until it is changed.
	 */
	public FilterSortField selectedSortField = FilterSortField.SORT_INDEX;
	public FilterSortType selectedSortType = FilterSortType.DESC;
	public String cacheIdentifier;
	public boolean isFromDB;
}
