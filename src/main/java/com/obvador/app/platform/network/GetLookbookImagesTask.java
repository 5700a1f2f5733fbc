/*
 * Reads a list of LookbookImage from the body and broadcasts it under GET_LOOKBOOK_IMAGES.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.LookbookImage;

import java.util.ArrayList;

public class GetLookbookImagesTask extends BaseTask<ArrayList<LookbookImage>> {

    public GetLookbookImagesTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<ArrayList<LookbookImage>> getTypeReference() {
        // A body that is a single object rather than an array fails the parse and is sent as
        // ERROR.
        return new TypeReference<ArrayList<LookbookImage>>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.GET_LOOKBOOK_IMAGES;
    }

}
