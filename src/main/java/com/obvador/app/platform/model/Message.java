/*
 * Serializable wrapper around a single message string.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class Message implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String message;
}
