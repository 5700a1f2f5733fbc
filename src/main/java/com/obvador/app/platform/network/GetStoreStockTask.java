/*
 * Reads a list of StoreStock from the response and broadcasts it under GET_STORE_STOCK.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.StoreStock;

import java.util.ArrayList;

public class GetStoreStockTask extends BaseTask<ArrayList<StoreStock>> {

    public GetStoreStockTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<StoreStock>> getTypeReference() {
        // A JSON null body parses to null, which is broadcast as a result rather than an error.
        return new TypeReference<ArrayList<StoreStock>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_STORE_STOCK;
    }

}
