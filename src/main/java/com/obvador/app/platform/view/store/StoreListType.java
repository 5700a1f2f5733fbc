/*
 * Integer constants naming the two modes a store list is shown in.
 */
package com.obvador.app.platform.view.store;

public class StoreListType {
    public static final int STORE_FINDER = 1;
    public static final int SET_MY_STORE = 2;
}
