/*
 * Gives its BaseDeleteTask parent a Message type reference for the response and the
 * DELETE_WISH_LIST event. That event's NEVER_CANCEL policy keeps the task running when tasks are
 * cancelled by policy.
 */
package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Message;

public class DeleteWishListTask extends BaseDeleteTask<Message> {

    public DeleteWishListTask(NetworkService service) {
        super(service);
    }

    @Override
    protected TypeReference<Message> getTypeReference() {
        return new TypeReference<Message>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.DELETE_WISH_LIST;
    }

}
