/*
 * Serializable wrapper around a store list; the constructor keeps the given list reference, so
 * later changes to that list show through.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.List;

public class StoreList implements Serializable {
	private static final long serialVersionUID = 1L;
	public List<Store> stores;
	
	public StoreList(List<Store> list)
	{
		this.stores = list;
	}
}
