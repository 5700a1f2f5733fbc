/*
 * Parses the response as a list of Product and reports it under GET_LOOKBOOK_IMAGE_PRODUCTS.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Product;

import java.util.ArrayList;

public class GetLookbookImageProductsTask extends BaseTask<ArrayList<Product>> {

    public GetLookbookImageProductsTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Product>> getTypeReference() {
        return new TypeReference<ArrayList<Product>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        // GetProductScanTask and GetWishListTask have the same result type, so only this event
        // separates their broadcasts.
        return NetworkEvent.GET_LOOKBOOK_IMAGE_PRODUCTS;
    }

}
