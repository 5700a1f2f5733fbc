package com.obvador.app.platform.model;

import java.io.Serializable;

public class StoreStock implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * "" when no size was chosen.
	 */
	public String selectedSizeName = "";
	public boolean isInStock;
	/**
	 * -1 when no size was chosen.
	 */
	public int quantity;
}
