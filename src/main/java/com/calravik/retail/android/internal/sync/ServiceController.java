/*
 * Declares start, stop, configuration, token, cooldown and enabled-state control of the background
 * service, implemented by BackgroundServiceController.
 */
package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.PlotConfiguration;

public interface ServiceController {
    void stopService();

    void setCooldownPeriod(int seconds);

    void startWithConfiguration(PlotConfiguration configuration);

    void startWithToken(String token);

    void startService();

    boolean isEnabled();
}
