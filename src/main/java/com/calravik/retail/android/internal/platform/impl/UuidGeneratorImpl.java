/*
 * Returns a new random UUID on each call, as a 36-character hyphenated string.
 */
package com.calravik.retail.android.internal.platform.impl;

import com.calravik.retail.android.internal.service.TokenProvider;

import java.util.UUID;

public final class UuidGeneratorImpl implements TokenProvider {
    @Override
    public final String getToken() {
        return UUID.randomUUID().toString();
    }
}
