/*
 * Reads the body as one FilteredResult and broadcasts it with the GET_FILTERED_PRODUCTS action.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.FilteredResult;

public class GetFilteredProductsTask extends BaseTask<FilteredResult> {

    public GetFilteredProductsTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<FilteredResult> getTypeReference() {
        return new TypeReference<FilteredResult>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        // This event's CANCEL_ON_ACTIVITY_EXIT policy lets cancelTasks stop the request.
        return NetworkEvent.GET_FILTERED_PRODUCTS;
    }

}
