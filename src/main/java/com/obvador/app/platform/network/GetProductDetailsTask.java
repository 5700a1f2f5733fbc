/*
 * Parses a single Product, not a list, and reports it under GET_PRODUCT_DETAILS.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Product;

public class GetProductDetailsTask extends BaseTask<Product> {

    public GetProductDetailsTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<Product> getTypeReference() {
        // A JSON array body fails this parse and is broadcast as ERROR.
        return new TypeReference<Product>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_PRODUCT_DETAILS;
    }

}
