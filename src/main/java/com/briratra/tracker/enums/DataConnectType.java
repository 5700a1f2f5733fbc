/*
 * Maps each data connection kind to a fixed integer code, read back through getValue; codes are
 * not consecutive.
 */
package com.briratra.tracker.enums;

public enum DataConnectType {
    DataConnectTypeWiFi(0),
    DataConnectTypeCellular(1),
    DataConnectTypeNone(7),
    DataConnectTypeUknown(8);

    int value;

    DataConnectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
