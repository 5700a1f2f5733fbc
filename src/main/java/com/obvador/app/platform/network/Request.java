package com.obvador.app.platform.network;

import android.net.Uri;

import com.obvador.app.platform.model.FilterSortField;
import com.obvador.app.platform.model.FilterSortType;

import java.util.List;

/**
 * One call to the API, built by NetworkService: the add methods append query parameters, and
 * execute runs the task on that URL. A list adds its parameter once per element; null or empty
 * values add nothing.
 */
public class Request {

    private NetworkService mService;
    private BaseTask<?> mTask;
    private StringBuilder mUrl;

    Request(NetworkService service, BaseTask<?> task, String url) {
        mService = service;
        mTask = task;
        mUrl = new StringBuilder(url);
    }

    Request add(String name, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            mUrl.append(mUrl.indexOf("?") < 0 ? '?' : '&')
                    .append(name).append('=').append(Uri.encode(value.toString()));
        }
        return this;
    }

    private Request addAll(String name, List<?> values) {
        if (values != null) {
            for (Object value : values) {
                add(name, value);
            }
        }
        return this;
    }

    /**
     * Asks the server for fresh data rather than a cached answer.
     */
    public Request addRefresh() {
        return add("refresh", true);
    }

    public Request addSortField(FilterSortField sortField) {
        return add("sortField", sortField.getParamValue());
    }

    public Request addSortType(FilterSortType sortType) {
        return add("sortType", sortType.getParamValue());
    }

    /**
     * 0 means no limit.
     */
    public Request addFilterMinPrice(int minPrice) {
        return add("minPrice", minPrice);
    }

    public Request addFilterMaxPrice(int maxPrice) {
        return add("maxPrice", maxPrice);
    }

    public Request addFilterColors(List<String> colors) {
        return addAll("colors", colors);
    }

    public Request addFilterSizes(List<String> sizes) {
        return addAll("sizes", sizes);
    }

    public Request addFilterBrands(List<String> brands) {
        return addAll("brands", brands);
    }

    /**
     * The values are FilterCategory ids.
     */
    public Request addFilterCategories(List<String> categories) {
        return addAll("categories", categories);
    }

    public Request addFilterStyles(List<String> styles) {
        return addAll("styles", styles);
    }

    /**
     * 1-based.
     */
    public Request addPage(int page) {
        return add("page", page);
    }

    public Request addFilterGroupProductIds(List<Integer> productIds) {
        return addAll("ids", productIds);
    }

    /**
     * Returns the handle that BaseNetworkService.cancelTaskByHashCode takes.
     */
    public int execute() {
        mTask.setUrl(mUrl.toString());
        return mService.execute(mTask);
    }

}
