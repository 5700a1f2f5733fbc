/*
 * Serializable reply to an order post, carrying an id, a key and message text, plus two further
 * message fields.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class OrderResponse implements Serializable {

	public int id;
	public String key;
	public String message;

	public String magentoMessage;
	public String shopifyMessage;
}
