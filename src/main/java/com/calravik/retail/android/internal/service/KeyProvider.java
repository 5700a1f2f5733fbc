/*
 * Supplies the key that EventUploader places in each request body.
 */
package com.calravik.retail.android.internal.service;

public interface KeyProvider {
    String getKey();
}
