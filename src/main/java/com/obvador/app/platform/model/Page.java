/*
 * Serializable content page that can nest other pages. subPages starts as an empty list, and
 * parentID is stored next to it without being checked against it.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Page implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public int parentID;
	public String title;
	public String actionTitle;
	public String actionType;
	public String actionParameter;
	public String pageType;
	public String pageParameter;
	public String url;
	public String body;
	public String publishedDate;
	public String thumbnailUrl;
	public String categoryType;
	/**
	 * The page holds both an ActionType object and an actionType string, and neither is derived
	 * from the other here.
	 */
	public ActionType ActionType;
	public List<Page> subPages = new ArrayList<Page>();
	public int sortIndex;
	public int width;
	public int height;
	public int thumbnailWidth;
	public int thumbnailHeight;
}
