package com.briratra.tracker;

import com.briratra.tracker.internal.Controller;

/** 
 * Helpful class for managing Param values on an object
*/
public class Params 
{	
	public static final char 	PREFIX_BASKET			= 'h';
	public static final int 	COUNT_BASKET			= 5;
	public static final char   	PREFIX_BASKET_ITEM		= 'm';
	public static final int 	COUNT_BASKET_ITEM		= 10;
	                                                           
	private int		maxParamCount;		// keeps track of the maximum number of parameters    
	private char 	fieldPrefix;        // keeps the prefix associated with this parameter set    
	private String[] params;            // the collection of parameter values
	
	
	// Private Constructor
	private Params(){ }    
	// init with max param count and field prefix character    
	/**
	 * 	@maxParams - the maximum number of allowed parameters    
	 * 	@paramNamePrefix - the letter prefix for this parameter
	 */
	private Params(int maxParams, char paramNamePrefix)
	{
		this.fieldPrefix	= paramNamePrefix;    			
		this.maxParamCount	= maxParams;
		// All slots start as null. The getters treat a null slot the same as an empty string.
		this.params = new String[maxParams];
	}
	
	/** 
	 * Set parameter value as a string at a given index.
	 * @return YES on success
	 */ 
	public boolean setParamValue(int index, String value)
	{
		// index starts from 1
		index = index-1;
		
		// Callers count from 1. With maxParamCount 5, valid indexes are 1 to 5. Index 0 or 6 is
		// rejected and logged with the caller's own number (index+1).
		if (index < maxParamCount && index >= 0){		
		
			// for null strings we set param to ""
			if (value == null) {
				// Null is stored as "", so hasValueForParameter reports it the same as an unset
				// slot.
				value = "";
			}
			
			params[index]=value;    			
		}
		else {
			Controller controller = Controller.getSharedInstance();
			controller.debugLog("Can't set param index %d. The maximum number of parameters for this instance is %d", index+1, maxParamCount);
			return false;
		}    		    		
		return true;    		
	}
	
	/**
	 * Get parameter value at index
	 * 
	 * @param index - the index to look for in the params array.
	 * 
	 * @return a copy of the parameter item at index
	 */
	public String getParamValue(int index)
	{    	
		// index starts from 1
		index = index-1;    	
		
		String ris = null;
		
		// An out-of-range index returns null, while an unset slot within range returns "".
		if (index < maxParamCount && index >=0){
			
			ris = params[index];
			
			// for null strings we return ""
			if (ris == null)
				ris = "";
			
			ris = new String(ris);
		}
		else {    			
			Controller controller = Controller.getSharedInstance();
			controller.debugLog("Can't get param index %d. The maximum number of parameters for this instance is %d", index+1, maxParamCount);
		}
		return ris;
	}    
	
	/** 
	 * Returns YES if this item has a value the given parameter index.
	 */    
	public boolean hasValueForParameter(int index)
	{
		// index starts from 1
		index = index-1;
		
		if (index < maxParamCount && index >= 0){
			// False for a null slot, for "", and for any out-of-range index.
			if (params[index] != null && params[index].equals("") == false)
				return true;
			else
				return false;
		}
		else{    			
			return false;
		}    				
	}    
	
	
	/* PROPERTIES
	 */
	/**
	 * @return the fieldPrefix
	 */
	public String getFieldPrefix() {
		// The prefix as a one-character string, e.g. "h" for a basket.
		return String.valueOf(fieldPrefix);
	}
	
	/**
	 * @return the maxParamCount
	 */
	public int getMaxParamCount() {
		return maxParamCount;
	}
	
	/** Static getter for new parameter object
	 * creates a new parameter instance with the prefix of 'h' for a basket 
	 * Param collection with the maximum number of parameters = 5
	*/
	static public Params getNewBasketParams() {
		
		// Basket header set: 5 slots, prefix 'h'.
		return new Params(Params.COUNT_BASKET, Params.PREFIX_BASKET);			
	}
	
	/** Static getter for new parameter object
	 * creates a new parameter instance with the prefix of 'm' for basket items
	*/
	public static Params getNewBasketItemParams(){
	
		return new Params(Params.COUNT_BASKET_ITEM, Params.PREFIX_BASKET_ITEM);		
	}	
}
