package com.briratra.tracker.enums;

public enum EventType {
    AppEvent(0),
    ShoppingBasket(1),
    AllEvents(2);

    int value;

    EventType(int value) {
        this.value = value;
    }

    /**
     * The code stored in the events table's eventType column.
     */
    public int getValue() {
        return value;
    }
}
