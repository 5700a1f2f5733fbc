/*
 * Drives PlotBackgroundService by sending it qualified action intents: init_service carries
 * configuration, token or cooldown extras, while start_service and stop_service switch the service
 * on and off. Alongside this it keeps an in-memory enabled state, set by start, stop and a
 * first-run configuration. isEnabled answers from that state first and falls back to the stored
 * flag.
 */
package com.calravik.retail.android.internal.sync;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.service.FlagStore;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PackageNames;
import com.calravik.retail.android.internal.util.SomeOption;

public final class BackgroundServiceController implements ServiceController {
    /**
     * None until this controller starts or stops the service or applies a first-run configuration.
     */
    private Option<Boolean> backgroundServiceEnabled = NoneOption.getInstance();
    private final FlagStore settingsDao;
    private final Context context;

    public BackgroundServiceController(FlagStore settingsDao, Context context) {
        if (settingsDao == null) throw new IllegalArgumentException("sharedSettingsDao can not be null");
        this.settingsDao = settingsDao;

        if (context == null) throw new IllegalArgumentException("context can not be null");
        this.context = context;
    }

    /**
     * setCooldownPeriod, startWithConfiguration and startWithToken all send this init_service
     * action and differ only in their extras.
     */
    private Intent createServiceIntent() {
        String action = PackageNames.qualify(this.context, "plot.internal.init_service");
        return new Intent(action, null, context, PlotBackgroundService.class);
    }

    @Override
    public final void stopService() {
        Intent intent = new Intent(PackageNames.qualify(this.context, "plot.internal.stop_service"), null, context, PlotBackgroundService.class);
        context.startService(intent);
        // Recorded as soon as the intent is sent. startService is handled asynchronously, so
        // isEnabled reflects the request rather than a confirmed service state.
        this.backgroundServiceEnabled = new SomeOption<Boolean>(false);
    }

    @Override
    public final void setCooldownPeriod(int seconds) {
        Intent cooldownPeriodIntent = createServiceIntent();
        cooldownPeriodIntent.putExtra("cooldown_period", seconds);
        this.context.startService(cooldownPeriodIntent);
    }

    @Override
    public final void startWithConfiguration(PlotConfiguration configuration) {
        Intent startIntent = createServiceIntent();

        // A null configuration still sends the init_service intent, only without extras, and
        // leaves the enabled state untouched.
        if (configuration != null) {
            if (configuration.getPublicToken() != null) {
                startIntent.putExtra("public_token", configuration.getPublicToken());
            }

            startIntent.putExtra("enable_on_first_run", configuration.getEnableOnFirstRun());
            startIntent.putExtra("cooldown_period", configuration.getCooldownPeriod());

            // enableOnFirstRun decides isEnabled only when no flag is stored. For example, with no
            // flag and enableOnFirstRun false, isEnabled returns false before the service has
            // stored anything.
            if (this.settingsDao.getFlag().isEmpty()) {
                this.backgroundServiceEnabled = new SomeOption<Boolean>(configuration.getEnableOnFirstRun());
            }
        }

        this.context.startService(startIntent);
    }

    @Override
    public final void startWithToken(String token) {
        // A null token sends nothing.
        if (token != null) {
            Intent startIntent = createServiceIntent();
            startIntent.putExtra("public_token", token);
            this.context.startService(startIntent);
        }
    }

    @Override
    public final void startService() {
        Intent intent = new Intent(PackageNames.qualify(this.context, "plot.internal.start_service"), null, this.context, PlotBackgroundService.class);
        this.context.startService(intent);
        this.backgroundServiceEnabled = new SomeOption<Boolean>(true);
    }

    @Override
    public final boolean isEnabled() {
        // The lookup order is in-memory state, then stored flag, then false. The stored flag is
        // read on every call, even when the in-memory state is set.
        return this.backgroundServiceEnabled.getOrElse(this.settingsDao.getFlag().getOrElse(false));
    }
}
