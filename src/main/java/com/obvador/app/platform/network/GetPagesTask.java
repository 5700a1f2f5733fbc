/*
 * Parses the body into a list of Page and reports it under GET_PAGES.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Page;

import java.util.ArrayList;

public class GetPagesTask extends BaseTask<ArrayList<Page>> {

    public GetPagesTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<Page>> getTypeReference() {
        return new TypeReference<ArrayList<Page>>() {};
    }

    /**
     * This task is stopped along with the other CANCEL_ON_ACTIVITY_EXIT tasks when cancelTasks is
     * called with that policy.
     */
    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_PAGES;
    }

}
