/*
 * Each public method pairs a new task with an AppConfig URL template and returns an unsent
 * Request, which callers may extend with query parameters before calling execute. The private
 * request helper formats the template with the app id first and the method's arguments after it,
 * then prefixes the endpoint. Values placed in the path are formatted into the template, while
 * values added later go through Request.add, which encodes them and skips null or empty ones. Post
 * tasks carry their bodies in the task itself, so the Request only holds the URL.
 */
package com.obvador.app.platform.network;

import android.net.Uri;

import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Order;

import java.util.Locale;

/**
 * The app's network service: each method builds the Request of one API call. The endpoint is the
 * system property api.endpoint when it is set, else AppConfig.API_ENDPOINT.
 */
public class NetworkService extends BaseNetworkService {

    /**
     * Every template's first placeholder receives AppConfig.APP_ID; e.g. getPage(5) formats the
     * template with {APP_ID, 5}.
     */
    private Request request(BaseTask<?> task, String template, Object... args) {
        Object[] formatArgs = new Object[args.length + 1];
        formatArgs[0] = AppConfig.APP_ID;
        System.arraycopy(args, 0, formatArgs, 1, args.length);
        // The property is read on every call, so changing it takes effect on the next Request
        // built.
        String endpoint = System.getProperty("api.endpoint", AppConfig.API_ENDPOINT);
        // Locale.US keeps numbers formatted with ASCII digits whatever the device locale.
        return new Request(this, task, endpoint + String.format(Locale.US, template, formatArgs));
    }

    /**
     * The guid travels in the PoqUserID header of every request.
     */
    public Request getSplash(String guid) {
        return request(new GetSplashScreenTask(this), AppConfig.API_GET_SPLASHSCREEN);
    }

    public Request pages() {
        return request(new GetPagesTask(this), AppConfig.API_GET_PAGES);
    }

    public Request getPage(int pageId) {
        return request(new GetPageTask(this), AppConfig.API_GET_PAGE, pageId);
    }

    public Request homeBanners() {
        return request(new GetHomeBannersTask(this), AppConfig.API_GET_HOME_BANNERS);
    }

    public Request categories(int parentCategoryId) {
        return request(new GetCategoriesTask(this), AppConfig.API_GET_CATEGORIES, parentCategoryId);
    }

    public Request getBrands() {
        return request(new GetBrandsTask(this), AppConfig.API_GET_BRANDS);
    }

    public Request getProductsInCategory(int categoryId) {
        // The category id travels as a query parameter, not in the path.
        return request(new GetProductsInCategoryTask(this), AppConfig.API_GET_PRODUCTS_IN_CATEGORY)
                .add("categoryId", categoryId);
    }

    /**
     * The products are chosen with addFilterGroupProductIds.
     */
    public Request getRelatedProducts() {
        // Shares the filtered-products URL with getFilteredProducts but uses another task, so the
        // answer is parsed and reported under that task's own type and event.
        return request(new GetGroupedProductsTask(this), AppConfig.API_GET_FILTERED_PRODUCTS);
    }

    public Request getFilteredProducts(String keyword) {
        return request(new GetFilteredProductsTask(this), AppConfig.API_GET_FILTERED_PRODUCTS)
                .add("keyword", keyword);
    }

    public Request getProductDetails(int productId, String externalID) {
        // The product id goes into the path; externalId is left off when null or empty.
        return request(new GetProductDetailsTask(this), AppConfig.API_GET_PRODUCT_DETAILS, productId)
                .add("externalId", externalID);
    }

    public Request getProductScan(String code) {
        // Encoded here because path values skip the encoding that Request.add applies.
        return request(new GetProductScanTask(this), AppConfig.API_GET_PRODUCT_SCAN, Uri.encode(code));
    }

    public Request getProductReviews(int productId) {
        return request(new GetReviewsTask(this), AppConfig.API_GET_REVIEWS, productId);
    }

    public Request getLookbookImages(int lookbookId) {
        return request(new GetLookbookImagesTask(this), AppConfig.API_GET_LOOKBOOK_IMAGES, lookbookId);
    }

    public Request getLookbookImageProduct(int pictureId) {
        return request(new GetLookbookImageProductsTask(this), AppConfig.API_GET_LOOKBOOK_IMAGE_PRODUCTS, pictureId);
    }

    /**
     * sizeId 0 asks for no particular size.
     */
    public Request getStoreStock(int productId, int sizeId, double lat, double lng, int storeId, String guid) {
        // Every number is added, since add only drops null or empty text; sizeId 0 is sent as "0".
        return request(new GetStoreStockTask(this), AppConfig.API_GET_STORE_STOCK)
                .add("productId", productId).add("sizeId", sizeId).add("lat", lat).add("lng", lng)
                .add("storeId", storeId).add("guid", guid);
    }

    public Request getMySizes(String guid) {
        return request(new GetMySizesTask(this), AppConfig.API_GET_MYSIZES);
    }

    /**
     * sizeIds are Size ids joined with commas, e.g. "12,40".
     */
    public Request postMySizes(String guid, String sizeIds) {
        // The guid fills the path, while sizeIds become the posted body.
        return request(new PostMySizesTask(this, sizeIds), AppConfig.API_POST_MYSIZES, guid);
    }

    public Request getWishList() {
        return request(new GetWishListTask(this), AppConfig.API_GET_WISH_LIST, PoqApplication.getGuid());
    }

    /**
     * Also tells for each product whether that store has it.
     */
    public Request getWishList(int storeId) {
        // Builds the same URL as getWishList() and appends storeId after it.
        return getWishList().add("storeId", storeId);
    }

    public Request postWishList(int productSizeId) {
        return request(new PostWishListTask(this, productSizeId), AppConfig.API_POST_WISH_LIST,
                PoqApplication.getGuid());
    }

    public Request deleteWishList(int productSizeId) {
        // Both the guid and the product size id are placed in the path of the DELETE.
        return request(new DeleteWishListTask(this), AppConfig.API_DELETE_WISH_LIST,
                PoqApplication.getGuid(), productSizeId);
    }

    public Request postOrder(Order order) {
        return request(new PostOrderTask(this, order), AppConfig.API_POST_ORDER);
    }

}
