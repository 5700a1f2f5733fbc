package com.obvador.app.platform.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obvador.app.platform.model.Order;
import com.obvador.app.platform.model.OrderResponse;

/**
 * Posts an Order and parses the OrderResponse, whose message is the checkout URL, under POST_ORDER.
 */
public class PostOrderTask extends BasePostTask<OrderResponse> {

    public PostOrderTask(NetworkService service, Order order) {
        super(service, order);
    }

    @Override
    protected TypeReference<OrderResponse> getTypeReference() {
        return new TypeReference<OrderResponse>() {};
    }

    @Override
    protected NetworkEvent getEvent() {
        return NetworkEvent.POST_ORDER;
    }

}
