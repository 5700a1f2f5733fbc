/*
 * One selectable size; its id is what postMySizes joins with commas, and mySizesCategoryId names
 * its category.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class Size implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String size;
	public boolean isSelected;
	public int mySizesCategoryId;
}
