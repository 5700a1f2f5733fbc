/*
 * Names each kind of network result and fixes, for each constant, whether
 * BaseNetworkService.cancelTasks may stop a running task of that kind. Each constant's name is
 * also the action of its broadcast.
 */
package com.obvador.app.platform.network;

public enum NetworkEvent {

    /**
     * ERROR and TIMEOUT serve as actions for failure broadcasts. Their policy matters only if a
     * task returns them from getEvent.
     */
    ERROR(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    TIMEOUT(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_HOME_BANNERS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_CATEGORIES(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_PAGES(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_PAGE(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_PRODUCT_DETAILS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_FILTERED_PRODUCTS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_GROUPED_PRODUCTS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_PRODUCT_SCAN(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_PRODUCTS_IN_CATEGORY(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_LOOKBOOK_IMAGES(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_LOOKBOOK_IMAGE_PRODUCTS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_STORES_CLOSEST(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_STORES(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_STORE_STOCK(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    POST_ORDER(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_MY_SIZES(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    POST_MY_SIZES(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_REVIEWS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    POST_WISH_LIST(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    /**
     * This is the only constant with NEVER_CANCEL, so a wish-list delete keeps running when
     * cancelTasks(CANCEL_ON_ACTIVITY_EXIT) is called.
     */
    DELETE_WISH_LIST(CancellationPolicy.NEVER_CANCEL),
    GET_WISH_LIST(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_SPLASH_SCREEN(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT),
    GET_BRANDS(CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT);

    private CancellationPolicy mCancellationPolicy;

    public CancellationPolicy getCancellationPolicy() {
        return mCancellationPolicy;
    }

    NetworkEvent(CancellationPolicy cancellationPolicy) {
        mCancellationPolicy = cancellationPolicy;
    }

    /**
     * cancelTasks compares policies with ==, so a task matches only the exact policy passed in.
     */
    public enum CancellationPolicy {
        CANCEL_ON_ACTIVITY_EXIT, NEVER_CANCEL
    }

}
