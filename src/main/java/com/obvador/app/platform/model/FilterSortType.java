/*
 * Sort directions with fixed strings returned by getParamValue: DESC gives "desc" and ASC gives
 * "asc".
 */
package com.obvador.app.platform.model;

public enum FilterSortType {
    SORTINDEX(""),
    DESC("desc"),
    ASC("asc");

    private String mParamValue;

    public String getParamValue() {
        return mParamValue;
    }

    FilterSortType(String paramValue) {

        mParamValue = paramValue;
    }
}
