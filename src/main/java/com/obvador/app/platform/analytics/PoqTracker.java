/*
 * Records analytics events in logcat and, when AppConfig.useBriraTraTracking is on, passes them to
 * the BriraTra tracker. Callers get the single instance from getProvider. Events and screens go
 * through log, which adds a type label; completed orders are sent as a converting sales basket.
 */
package com.obvador.app.platform.analytics;

import android.util.Log;

import com.briratra.tracker.AppEvent;
import com.briratra.tracker.BasketItem;
import com.briratra.tracker.SalesBasket;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Order;
import com.obvador.app.platform.model.OrderItem;

import java.util.HashMap;

/**
 * Logs the app's analytics events, and hands them on to the BriraTra tracker when
 * AppConfig.useBriraTraTracking is on.
 */
public class PoqTracker {

    /**
     * Made on the first getProvider call and reused after that.
     */
    private static PoqTracker sProvider;

    public static PoqTracker getProvider() {
        if (sProvider == null) {
            sProvider = new PoqTracker();
        }
        return sProvider;
    }

    /**
     * keyValuePairs alternate key and value; a key without a value is dropped.
     */
    public void logAnalyticsEvent(String event, String... keyValuePairs) {
        HashMap<String, String> params = new HashMap<>();
        // The loop needs a full pair to advance: ("a", "1", "b") gives {a=1}, and the trailing "b"
        // is dropped.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        log(event, "Event", params);
    }

    public void trackScreenName(String screenName) {
        // Screens carry no parameters, so log receives null params.
        log(screenName, "Screen", null);
    }

    public void trackCompleteOrder(Order order) {
        // Written to logcat even when tracking is off.
        Log.i("PoqTracker", "Order " + order.orderKey + ": " + order.totalPrice);
        if (AppConfig.useBriraTraTracking) {
            SalesBasket basket = new SalesBasket(order.orderKey, "Order");
            basket.setConverts(true);
            // An order with null orderItems is still logged, as an empty basket.
            if (order.orderItems != null) {
                for (OrderItem item : order.orderItems) {
                    basket.addItem(new BasketItem(item.price, item.quantity));
                }
            }
            basket.log();
        }
    }

    private void log(String name, String type, HashMap<String, String> params) {
        // The params map is appended only when there is one.
        Log.i("PoqTracker", type + " " + name + (params == null ? "" : " " + params));
        if (AppConfig.useBriraTraTracking) {
            AppEvent.log(name, type, params);
        }
    }
}
