/*
 * Holds one line of a sales basket. Its total is the unit value times the quantity, and each item
 * gets its own new parameter set from Params.
 */
package com.briratra.tracker;

public class BasketItem 
{
	int 	itemCount;
	float 	itemValue;
	Params	metrics;
	
	public float totalValue()
	{
		// The multiplication is done in float, so a value of 2.5 with quantity 3 gives 7.5, and a
		// negative quantity gives a negative total.
		return this.itemValue * this.itemCount;
	}
	
	public BasketItem(float itemValue, int quantity)
	{   			
		this.itemCount 		= quantity;
		this.itemValue		= itemValue;    			
		this.metrics		= Params.getNewBasketItemParams();    			
	}
	
	// PROPERTIES
	// -----------------------------------------------------------------------------
	/*
	 * The object that manages accessing all the parameter values for this basket item    
	 */
	public Params getMetrics() 
	{
		return metrics;
	}
	
	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public float getItemValue() {
		return itemValue;
	}

	public void setItemValue(float itemValue) {
		this.itemValue = itemValue;
	}	

}
