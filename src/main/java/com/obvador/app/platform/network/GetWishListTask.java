/*
 * Reads a list of Product and broadcasts it under GET_WISH_LIST.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Product;

import java.util.ArrayList;

public class GetWishListTask extends BaseTask<ArrayList<Product>> {

    public GetWishListTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Product>> getTypeReference() {
        return new TypeReference<ArrayList<Product>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        // Unlike DELETE_WISH_LIST, this event is cancelled by policy along with the other
        // CANCEL_ON_ACTIVITY_EXIT tasks.
        return NetworkEvent.GET_WISH_LIST;
    }

}
