package com.obvador.app.platform.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.Serializable;

/**
 * Posts the body, written as JSON, to the task's URL and parses the answer like any other task.
 */
public abstract class BasePostTask<T extends Serializable> extends BaseTask<T> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private Object mBody;

    public BasePostTask(NetworkService service, Object body) {
        super(service);
        mBody = body;
    }

    @Override
    protected Request.Builder setMethod(Request.Builder builder) throws IOException {
        return builder.post(RequestBody.create(JSON, OBJECT_MAPPER.writeValueAsString(mBody)));
    }

}
