/*
 * Parses the body as a single SplashScreen and reports it under GET_SPLASH_SCREEN.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.SplashScreen;

public class GetSplashScreenTask extends BaseTask<SplashScreen> {

    public GetSplashScreenTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<SplashScreen> getTypeReference() {
        return new TypeReference<SplashScreen>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        // Its policy is CANCEL_ON_ACTIVITY_EXIT, so calling cancelTasks with that policy stops it.
        return NetworkEvent.GET_SPLASH_SCREEN;
    }

}
