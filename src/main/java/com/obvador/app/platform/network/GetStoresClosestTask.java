/*
 * Parses a list of Store and reports it under GET_STORES_CLOSEST.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Store;

import java.util.ArrayList;

public class GetStoresClosestTask extends BaseTask<ArrayList<Store>> {

    public GetStoresClosestTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Store>> getTypeReference() {
        // GetStoresTask has the same type, so the event keeps the two broadcasts apart.
        return new TypeReference<ArrayList<Store>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_STORES_CLOSEST;
    }

}
