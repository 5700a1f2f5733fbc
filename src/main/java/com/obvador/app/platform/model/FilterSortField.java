/*
 * Sort fields, each with a fixed string returned by getParamValue; for example, PRICE gives
 * "price".
 */
package com.obvador.app.platform.model;

public enum FilterSortField {
    SORT_INDEX(""),
    TITLE("title"),
    PRICE("price"),
    DATE("date"),
    RATING("rating"),
    BRAND("brand");

    private String mParamValue;

    public String getParamValue() {
        return mParamValue;
    }

    FilterSortField(String paramValue) {

        mParamValue = paramValue;
    }
}
