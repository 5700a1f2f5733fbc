package com.obvador.app.platform.network;

import com.squareup.okhttp.Request;

import java.io.Serializable;

/**
 * Sends a DELETE to the task's URL and parses the answer like any other task.
 */
public abstract class BaseDeleteTask<T extends Serializable> extends BaseTask<T> {

    public BaseDeleteTask(NetworkService service) {
        super(service);
    }

    @Override
    protected Request.Builder setMethod(Request.Builder builder) {
        return builder.delete();
    }

}
