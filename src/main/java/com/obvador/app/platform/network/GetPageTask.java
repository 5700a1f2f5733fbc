/*
 * Reads a list of Page and broadcasts it as GET_PAGE.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Page;

import java.util.ArrayList;

public class GetPageTask extends BaseTask<ArrayList<Page>> {

    public GetPageTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Page>> getTypeReference() {
        // GetPagesTask has the same type, so the event alone tells receivers which request
        // answered.
        return new TypeReference<ArrayList<Page>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_PAGE;
    }

}
