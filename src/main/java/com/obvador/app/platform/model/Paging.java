/*
 * Paging of a result, with the current page as an int and both totals as doubles.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class Paging implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 1-based.
	 */
	public int currentPage;
	public double totalPages;
	public double totalResults;
}
