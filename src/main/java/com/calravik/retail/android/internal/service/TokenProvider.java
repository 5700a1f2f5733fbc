/*
 * Supplies a token string through a single getter.
 */
package com.calravik.retail.android.internal.service;

public interface TokenProvider {
    String getToken();
}
