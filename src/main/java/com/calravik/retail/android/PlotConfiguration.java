package com.calravik.retail.android;

/**
 * What Plot.init starts with: the app's public token, whether tracking starts on the first run
 * (true unless set), and the cooldown in seconds between two notifications (0: none).
 */
public final class PlotConfiguration {
    private final String publicToken;
    private boolean enableOnFirstRun = true;
    private int cooldownPeriod = 0;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public void setEnableOnFirstRun(boolean enableOnFirstRun) {
        this.enableOnFirstRun = enableOnFirstRun;
    }

    public int getCooldownPeriod() {
        return cooldownPeriod;
    }

    public void setCooldownPeriod(int cooldownPeriod) {
        this.cooldownPeriod = cooldownPeriod;
    }
}
