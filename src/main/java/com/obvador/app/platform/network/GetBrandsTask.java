/*
 * Task whose JSON body is read as a list of Category and broadcast under GET_BRANDS.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Category;

import java.util.ArrayList;

public class GetBrandsTask extends BaseTask<ArrayList<Category>> {

    public GetBrandsTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Category>>getTypeReference() {
        // GetCategoriesTask has the same result type, so receivers tell the two apart only by the
        // broadcast action.
        return new TypeReference<ArrayList<Category>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_BRANDS;
    }

}
