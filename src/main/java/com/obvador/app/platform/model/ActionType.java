package com.obvador.app.platform.model;

import java.io.Serializable;

/**
 * Kinds of target a drawer item opens. PAGE is the only one the app uses.
 */
public class ActionType implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int PAGE = 0;
}
