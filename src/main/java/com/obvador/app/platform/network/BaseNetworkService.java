/*
 * Bound service base that keeps the set of running tasks, starts each one and turns its outcome
 * into a local broadcast. A caller reaches the service through the binder returned by onBind and
 * calls execute with a task. It keeps the returned hash code as a handle for cancelTaskByHashCode.
 * A task leaves the set when one of the cancel methods stops it or when it reports back through
 * broadcastResult, broadcastError or broadcastTimeout.
 */
package com.obvador.app.platform.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This service launches network tasks asynchronously and returns the results as broadcasts.
 * Don't use directly, create subclasses and instantiate them instead.
 */
public abstract class BaseNetworkService extends Service {

    // Broadcasted extras
    public static final String NETWORK_URL_KEY = "result";
    public static final String NETWORK_RESULT_KEY = "url";

    /**
     * Holds tasks started by execute and not yet reported or cancelled. It is created in onCreate,
     * so no task method may run before the service is created.
     */
    private HashSet<BaseTask<?>> mExecutingTasks;
    private NetworkServiceBinder mBinder;

    /**
     * Package-private, so only classes in this package can subclass the service.
     */
    BaseNetworkService() {}

    public class NetworkServiceBinder extends Binder {
        public Service getService() {
            return BaseNetworkService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new NetworkServiceBinder();
        mExecutingTasks = new HashSet<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Cancels and drops every task whose hashCode equals the handle. An unknown handle, or one for
     * a task that has already reported, matches nothing and changes nothing.
     */
    public void cancelTaskByHashCode(int hashCode) {
        Iterator<BaseTask<?>> iterator = mExecutingTasks.iterator();
        while (iterator.hasNext()) {
            BaseTask<?> task = iterator.next();
            if (task.hashCode() == hashCode) {
                task.cancelTask();
                // Removing through the iterator keeps the walk over the set valid; calling remove
                // on the set here would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    public void cancelTaskByEvent(NetworkEvent event) {
        Iterator<BaseTask<?>> iterator = mExecutingTasks.iterator();
        while (iterator.hasNext()) {
            BaseTask<?> task = iterator.next();
            if (task.getEvent() == event) {
                task.cancelTask();
                iterator.remove();
            }
        }
    }

    /**
     * Passing CANCEL_ON_ACTIVITY_EXIT stops every running task except DELETE_WISH_LIST ones, since
     * that is the only NEVER_CANCEL event.
     */
    public void cancelTasks(NetworkEvent.CancellationPolicy cancellationPolicy) {
        Iterator<BaseTask<?>> iterator = mExecutingTasks.iterator();
        while (iterator.hasNext()) {
            BaseTask<?> task = iterator.next();
            if (task.getEvent().getCancellationPolicy() == cancellationPolicy) {
                task.cancelTask();
                iterator.remove();
            }
        }
    }

    int execute(BaseTask<?> task) {
        // The task joins the set before it starts, so it can be cancelled as soon as execute
        // returns.
        mExecutingTasks.add(task);
        task.execute();
        return task.hashCode();
    }

    /**
     * Reached from a task's onPostExecute, which AsyncTask runs on the main thread.
     */
    void broadcastResult(BaseTask<?> task, Serializable result) {
        mExecutingTasks.remove(task);
        broadcast(task.getEvent(), task.getUrl(), result);
    }

    void broadcastError(BaseTask<?> task) {
        mExecutingTasks.remove(task);
        // Failures use the ERROR action with a null result instead of the task's own event, so
        // only the URL extra ties them to a request.
        broadcast(NetworkEvent.ERROR, task.getUrl(), null);
    }

    void broadcastTimeout(BaseTask<?> task) {
        mExecutingTasks.remove(task);
        broadcast(NetworkEvent.TIMEOUT, task.getUrl(), null);
    }

    private void broadcast(NetworkEvent event, String url, Serializable result) {
        // The action is the event's enum name, e.g. GET_BRANDS, because NetworkEvent does not
        // override toString; LocalBroadcastManager delivers it only within this app's process.
        Intent intent = new Intent(event.toString());
        intent.putExtra(NETWORK_RESULT_KEY, result);
        intent.putExtra(NETWORK_URL_KEY, url);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
