/*
 * A titled group of size categories, with the list starting empty so it can be appended to.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MySize implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title;
	public List<MySizeCategory> mySizesCategories = new ArrayList<MySizeCategory>();
}
