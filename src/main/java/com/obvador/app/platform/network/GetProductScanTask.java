/*
 * Reads a list of Product and broadcasts it under GET_PRODUCT_SCAN.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Product;

import java.util.ArrayList;

public class GetProductScanTask extends BaseTask<ArrayList<Product>> {

    public GetProductScanTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Product>> getTypeReference() {
        // A new type reference is built for each parse; it carries only the generic type and holds
        // no state.
        return new TypeReference<ArrayList<Product>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_PRODUCT_SCAN;
    }

}
