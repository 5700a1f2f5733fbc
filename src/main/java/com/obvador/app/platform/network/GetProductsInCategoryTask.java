/*
 * Parses one FilteredResult and reports it under GET_PRODUCTS_IN_CATEGORY. It shares its result
 * type with the filtered and grouped product tasks.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.FilteredResult;

public class GetProductsInCategoryTask extends BaseTask<FilteredResult> {

    /**
     * The URL must still be set with setUrl before the task is executed.
     */
    public GetProductsInCategoryTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<FilteredResult> getTypeReference() {
        return new TypeReference<FilteredResult>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_PRODUCTS_IN_CATEGORY;
    }

}
