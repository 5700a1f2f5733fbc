/*
 * Fetches a list of HomeBanner with a GET and broadcasts it under GET_HOME_BANNERS.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.HomeBanner;

import java.util.ArrayList;

public class GetHomeBannersTask extends BaseTask<ArrayList<HomeBanner>> {

    public GetHomeBannersTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<HomeBanner>> getTypeReference() {
        // An empty JSON array yields an empty list rather than an error.
        return new TypeReference<ArrayList<HomeBanner>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_HOME_BANNERS;
    }

}
