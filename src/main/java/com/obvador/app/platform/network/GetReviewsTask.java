/*
 * Fetches a list of ProductReview and broadcasts it under GET_REVIEWS.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.ProductReview;

import java.util.ArrayList;

public class GetReviewsTask extends BaseTask<ArrayList<ProductReview>> {

    /**
     * Takes the same service as the other tasks; both results and failures come back through it.
     */
    public GetReviewsTask(NetworkService networkService) {
        super(networkService);
    }

    @Override
    protected TypeReference<ArrayList<ProductReview>> getTypeReference() {
        return new TypeReference<ArrayList<ProductReview>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_REVIEWS;
    }
}
