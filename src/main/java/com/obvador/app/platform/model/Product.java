/*
 * Serializable product holding catalogue text, prices, rating, delivery and stock flags, image
 * sizes, and lists of sizes, pictures, colours and related ids, each list starting empty. It also
 * carries mutable fields such as selectedSizeID, isFavorite and markedForDeletion. Because BagItem
 * and RecentListItem hold a Product reference, a change made through one holder shows through
 * every other holder of the same instance.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public int sortIndex;
	public String title;
	public String brand;
	public String externalID;
	public String url;
	public String productURL;
	public float price;
	public float specialPrice;
	public String body;
	public String delivery;
	public String returns;
	public String sizeGuide; 
	public float rating;
	public int numberOfReviews;
	public int selectedSizeID;
	public String selectedSizeName;
	public boolean homeDelivery;
	public boolean isAvailableInStore;
	public boolean isFavorite;
	public boolean markedForDeletion;
	public int originalItemHeight;
	public boolean buyAndCollect;
	public boolean internationalDelivery;
	public String shortDescription;
	public String thumbnailUrl;
	public String promotion;
	public String colorGroupId;
	public String color;
	public int thumbnailWidth;
	public int thumbnailHeight;
	public int width;
	public int height;
	public  int numberofLikes;
	public List<ProductSize> productSizes = new ArrayList<ProductSize>();
	public List<ProductPicture> productPictures = new ArrayList<ProductPicture>();
	public List<ProductColor> productColors = new ArrayList<ProductColor>();
	/**
	 * This list stores only product ids, not Product objects.
	 */
	public List<Integer> relatedProductIDs = new ArrayList<Integer>();
}
