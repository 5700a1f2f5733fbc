/*
 * Holds one optional boolean flag and reports whether debugging is enabled.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Option;

public interface FlagStore {
    Option<Boolean> getFlag();

    void setFlag(boolean flag);

    boolean isDebugEnabled();
}
