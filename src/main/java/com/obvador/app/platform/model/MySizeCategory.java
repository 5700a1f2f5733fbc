/*
 * A titled list of Size entries, each with its own selection flag, starting empty.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MySizeCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title;
	public List<Size> mySizes = new ArrayList<Size>();
}
