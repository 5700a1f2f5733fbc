/*
 * Forwards connectivity-change broadcasts to registered handlers while started, and keeps the
 * NetworkInfo of the latest one. startListening registers the receiver with the given context, and
 * stopListening unregisters it from that saved context. The listening flag makes repeated calls of
 * either do nothing. Each handler gets a message that carries only its code, and it reads the
 * details through getNetworkInfo.
 */
package android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Watches connectivity broadcasts and tells the registered handlers about each change.
 * A hidden platform class the SDK does not ship; only what the tracker calls.
 */
public class NetworkConnectivityListener {

    /**
     * Maps each handler to the message code it receives; registering a handler again replaces its
     * code.
     */
    private final HashMap<Handler, Integer> handlers = new HashMap<Handler, Integer>();
    private boolean listening;
    private NetworkInfo networkInfo;
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!listening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            // Stays null until the first matching broadcast arrives.
            networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            for (Handler target : handlers.keySet()) {
                target.sendMessage(Message.obtain(target, handlers.get(target)));
            }
        }
    };

    public synchronized void startListening(Context context) {
        if (!listening) {
            // Saved so stopListening unregisters from the same context.
            this.context = context;
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            listening = true;
        }
    }

    public synchronized void stopListening() {
        if (listening) {
            context.unregisterReceiver(receiver);
            listening = false;
        }
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void registerHandler(Handler target, int what) {
        handlers.put(target, what);
    }

    public void unregisterHandler(Handler target) {
        handlers.remove(target);
    }
}
