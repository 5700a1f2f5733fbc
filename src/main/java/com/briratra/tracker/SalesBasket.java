package com.briratra.tracker;

import com.briratra.tracker.internal.Controller;

import java.util.ArrayList;

public class SalesBasket 
{    
	private Params  headerParameters;   // The object that manages accessing all the header parameter values
	private ArrayList<BasketItem> items;	
	private boolean converts;   		// Whether the items in the basket resulted in a sale
	private String  orderID;			// An order ID or receipt number if you have one
	private String  saleType;			// cart, transaction, etc    
	
	// constructor    	
	public SalesBasket(String orderID, String saleType)
	{
		this.headerParameters 	= Params.getNewBasketParams();
		this.items				= new ArrayList<BasketItem>();
		this.converts			= false;    			
		this.orderID			= orderID;
		this.saleType			= saleType;    			
	}
	
	// this method will compute the total value of this basket and return 
	// it to the caller
	public float getTotalValue()
	{
		// compute the total value of items of this sale
		float ris = 0;    		
		// Sums each item's value times count in float. An empty basket gives 0.
		for (BasketItem basketItem : this.items)
			ris += basketItem.totalValue();
		
		return ris;    		
	}
		
	public void clear() {
		// Removes the items only. Header parameters, order ID, sale type and converts keep their
		// values.
		items.clear();
	}	
	
	public void addItemsFromArray( ArrayList<BasketItem>toAdd)
	{
		if(toAdd != null)
		{
			for (BasketItem basketItem : toAdd) {
				addItem(basketItem);
			}
		}    		    		
	}	
	
	public void addItem(BasketItem item)
	{
		// BasketItem does not override equals, so this blocks adding the same object twice but
		// still accepts distinct items with equal values.
		if(this.items.contains(item) == false)
			this.items.add(item);
	}	
	
	public BasketItem getItem(int atIndex)
	{
		// Only an index at or past the end returns null. A negative index makes ArrayList.get
		// throw IndexOutOfBoundsException.
		return ((atIndex < this.items.size()) ? this.items.get(atIndex):null);
	}
	
	public void removeItem(int atIndex)
	{
		// An index at or past the end is ignored. A negative index throws
		// IndexOutOfBoundsException.
		if(atIndex < this.items.size())
			this.items.remove(atIndex);
	}	
	
	public boolean log()
	{
		Controller controller = Controller.getSharedInstance();		
        return controller.getEventCache().logSalesBasket(this);
	}    	
	
	/*
	 * PROPERTIES
	 */
	/**
	 * @return the headerParameters
	 */
	public Params getHeaderParameters() {
		return headerParameters;
	}	
	
	/**
	 * @return the converts
	 */
	public boolean getConverts() 
	{
		return converts;
	}
	/**
	 * @param converts the converts to set
	 */
	public void setConverts(boolean converts) {
		this.converts = converts;
	}
	/**
	 * @return the orderID
	 */
	public String getOrderID() {
		return orderID;
	}
	/**
	 * @param orderID the orderID to set
	 */
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	/**
	 * @return the saleType
	 */
	public String getSaleType() {
		return saleType;
	}
	/**
	 * @param saleType the saleType to set
	 */
	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}
	/**
	 * @return the items 
	 */
	public ArrayList<BasketItem> getItems() 
	{		    		
		// Returns the live list. Items added through it skip the duplicate check in addItem.
		return items;
	}
}
