/*
 * Parses a list of MySize and reports it under GET_MY_SIZES; the request uses the inherited GET.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.MySize;

import java.util.ArrayList;

public class GetMySizesTask extends BaseTask<ArrayList<MySize>> {

    public GetMySizesTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<MySize>> getTypeReference() {
        // The shared mapper ignores unknown fields in each entry.
        return new TypeReference<ArrayList<MySize>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_MY_SIZES;
    }

}
