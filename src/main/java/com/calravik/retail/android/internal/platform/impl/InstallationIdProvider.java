package com.calravik.retail.android.internal.platform.impl;

import com.calravik.retail.android.internal.service.KeyProvider;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.service.TokenProvider;
import com.calravik.retail.android.internal.util.Option;

public final class InstallationIdProvider implements KeyProvider {

    private final TokenProvider tokenProvider;

    private final Preferences preferences;

    public InstallationIdProvider(TokenProvider tokenProvider, Preferences preferences) {
        this.tokenProvider = tokenProvider;
        this.preferences = preferences;
    }

    /**
     * Returns the stored installation id when present. Otherwise it gets a fresh token, passes it to
     * setInstallationId, and returns that token.
     */
    @Override
    public final String getKey() {
        String token;
        Option<String> installationId = this.preferences.getInstallationId();
        if (installationId.isEmpty()) {
            // no stored value yet: generate one and persist it
            token = this.tokenProvider.getToken();
            this.preferences.setInstallationId(token);
        } else {
            token = installationId.get();
        }
        return token;
    }
}
