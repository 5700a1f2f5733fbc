/*
 * Posts the comma-joined size id string, which BasePostTask's mapper writes as a JSON string, and
 * parses the reply as a Message under POST_MY_SIZES.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Message;

/**
 * Posts the chosen size ids, joined with commas, under POST_MY_SIZES.
 */
public class PostMySizesTask extends BasePostTask<Message> {

    public PostMySizesTask(NetworkService service, String sizeIds) {
        super(service, sizeIds);
    }

    @Override
    protected TypeReference<Message> getTypeReference() {
        return new TypeReference<Message>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.POST_MY_SIZES;
    }

}
