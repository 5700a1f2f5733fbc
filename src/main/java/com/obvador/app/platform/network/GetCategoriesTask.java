/*
 * Parses the response into a list of Category and reports it under GET_CATEGORIES, using the
 * inherited GET request.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Category;

import java.util.ArrayList;

public class GetCategoriesTask extends BaseTask<ArrayList<Category>> {

    public GetCategoriesTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Category>>getTypeReference() {
        // The anonymous subclass keeps the element type at runtime for Jackson, which would
        // otherwise build a list of maps.
        return new TypeReference<ArrayList<Category>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_CATEGORIES;
    }

}
