package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Message;

/**
 * Posts the id of one product size to the wish list under POST_WISH_LIST.
 */
public class PostWishListTask extends BasePostTask<Message> {

    public PostWishListTask(NetworkService service, int productSizeId) {
        super(service, productSizeId);
    }

    @Override
    protected TypeReference<Message> getTypeReference() {
        return new TypeReference<Message>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.POST_WISH_LIST;
    }

}
