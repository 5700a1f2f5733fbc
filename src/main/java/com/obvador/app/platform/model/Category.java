/*
 * Serializable node in a category tree. subCategories starts as an empty list, and hasSubCategory
 * is a separate flag that is not derived from that list.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String title;
	public int parentCategoryId;
	public String thumbnailUrl;
	public String categoryType;
	public int categoryId;
	public int sortIndex;
	public int thumbnailWidth;
	public int thumbnailHeight;
	public boolean hasSubCategory;
	public List<Category> subCategories = new ArrayList<Category>();
}
