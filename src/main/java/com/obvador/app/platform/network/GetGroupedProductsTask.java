/*
 * Parses into a FilteredResult like GetFilteredProductsTask but reports under
 * GET_GROUPED_PRODUCTS, so the two results reach different receivers.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.FilteredResult;

/**
 * setMethod is not overridden, so the request is a plain GET.
 */
public class GetGroupedProductsTask extends BaseTask<FilteredResult> {

    public GetGroupedProductsTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<FilteredResult> getTypeReference() {
        return new TypeReference<FilteredResult>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_GROUPED_PRODUCTS;
    }

}
