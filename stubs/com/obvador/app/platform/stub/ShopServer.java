// Stand-in for the shop API server: a loopback HTTP server that computes every answer from catalogue.json.
package com.obvador.app.platform.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Serves the API under /api, the placeholder image under /img/, pages as HTML under /html/ and
 * the checkout of a posted order under /checkout/. Users are told apart by their guid; their wish
 * lists, sizes and orders live in memory. An unknown id answers 404 and a bad request 400, both
 * with a plain-text body.
 */
public class ShopServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer mServer;
    private final String mBase;
    private final JsonNode mCatalogue;
    private final String mAppId;
    private final Map<Integer, ObjectNode> mProducts = new HashMap<>();
    private final Map<Integer, ObjectNode> mSizeProducts = new HashMap<>();
    private final Map<Integer, JsonNode> mMySizeCategories = new HashMap<>();
    private final Map<String, Set<Integer>> mWishLists = new HashMap<>();
    private final Map<String, Set<Integer>> mMySizes = new HashMap<>();
    private final List<JsonNode> mOrders = new ArrayList<>();
    private byte[] mImage;

    /**
     * Port 0 picks a free one.
     */
    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop API at " + server.getEndpoint());
    }

    private ShopServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        try (InputStream in = ShopServer.class.getResourceAsStream("catalogue.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            mCatalogue = MAPPER.readTree(text.replace("{base}", mBase));
        }
        mAppId = mCatalogue.get("appId").asText();
        for (JsonNode category : mCatalogue.get("categories")) {
            ObjectNode node = (ObjectNode) category;
            node.put("categoryId", node.get("id").asInt());
            node.put("hasSubCategory", !children(node.get("id").asInt()).isEmpty());
            node.put("thumbnailUrl", image("c" + node.get("id").asInt()));
        }
        for (JsonNode brand : mCatalogue.get("brands")) {
            ((ObjectNode) brand).put("categoryId", brand.get("id").asInt());
        }
        for (JsonNode banner : mCatalogue.get("banners")) {
            ((ObjectNode) banner).put("url", image("b" + banner.get("id").asInt()));
        }
        for (JsonNode mySize : mCatalogue.get("mySizes")) {
            for (JsonNode category : mySize.get("mySizesCategories")) {
                for (JsonNode size : category.get("mySizes")) {
                    ((ObjectNode) size).put("mySizesCategoryId", category.get("id").asInt());
                    mMySizeCategories.put(size.get("id").asInt(), category);
                }
            }
        }
        for (JsonNode product : mCatalogue.get("products")) {
            mProducts.put(product.get("id").asInt(), (ObjectNode) product);
            for (JsonNode size : product.get("productSizes")) {
                mSizeProducts.put(size.get("id").asInt(), (ObjectNode) product);
            }
        }
        for (ObjectNode product : mProducts.values()) {
            completeProduct(product);
        }
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getEndpoint() {
        return mBase + "/api";
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Fills in what follows from the rest of the catalogue: images, colours of the same model,
     * rating and reviews, and whether any store stocks it.
     */
    private void completeProduct(ObjectNode product) {
        int id = product.get("id").asInt();
        product.put("thumbnailUrl", image("p" + id));
        product.put("url", image("p" + id));
        ArrayNode pictures = product.putArray("productPictures");
        for (int i = 1; i <= product.get("pictures").asInt(); i++) {
            pictures.addObject().put("url", image("p" + id + "-" + i)).put("thumbnailUrl", image("p" + id + "-" + i + "t"));
        }
        ArrayNode colors = product.putArray("productColors");
        for (ObjectNode other : mProducts.values()) {
            if (product.has("colorGroupId") && product.get("colorGroupId").equals(other.get("colorGroupId"))) {
                colors.addObject().put("productID", other.get("id").asInt()).put("externalID", other.get("externalID").asText())
                        .put("title", other.get("color").asText()).put("imageUrl", image("p" + other.get("id").asInt()));
            }
        }
        List<JsonNode> reviews = select(mCatalogue.get("reviews"), r -> r.get("productId").asInt() == id);
        product.put("numberOfReviews", reviews.size());
        product.put("rating", averageRating(reviews));
        boolean inStore = false;
        for (JsonNode store : mCatalogue.get("stores")) {
            for (JsonNode size : product.get("productSizes")) {
                inStore |= store.get("stock").path(size.get("id").asText()).asInt() > 0;
            }
        }
        product.put("isAvailableInStore", inStore);
    }

    private String image(String name) {
        return mBase + "/img/" + name + ".png";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Object answer = answer(exchange);
            if (answer instanceof byte[]) {
                type = "image/png";
                body = (byte[]) answer;
            } else if (answer instanceof String) {
                type = "text/html; charset=utf-8";
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            } else {
                body = MAPPER.writeValueAsBytes(answer);
            }
        } catch (NoSuchElementException e) {
            status = 404;
            type = "text/plain";
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException e) {
            status = 400;
            type = "text/plain";
            body = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Takes the path apart as /api/{resource}/{app}/{rest...}, where resource is every segment
     * before the first number, the app id.
     */
    private Object answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] path = uri.getPath().substring(1).split("/");
        switch (path[0]) {
            case "img":
                return placeholderImage();
            case "html":
                JsonNode page = findPage(mCatalogue.get("pages"), Integer.parseInt(path[1]));
                return "<html><head><title>" + page.get("title").asText() + "</title></head><body>"
                        + page.path("body").asText() + "</body></html>";
            case "checkout":
                return checkout(Integer.parseInt(path[1]), path.length > 2);
            case "api":
                break;
            default:
                throw new NoSuchElementException();
        }
        int app = 1;
        while (!path[app].matches("\\d+")) {
            app++;
        }
        if (!path[app].equals(mAppId)) {
            throw new NoSuchElementException();
        }
        String resource = String.join("/", Arrays.asList(path).subList(1, app));
        String[] rest = Arrays.copyOfRange(path, app + 1, path.length);
        Map<String, List<String>> query = query(uri.getRawQuery());
        String guid = exchange.getRequestHeaders().getFirst("PoqUserID");
        JsonNode posted = exchange.getRequestMethod().equals("POST") ? MAPPER.readTree(exchange.getRequestBody()) : null;

        switch (exchange.getRequestMethod() + " " + resource) {
            case "GET splash":
                ObjectNode splash = MAPPER.createObjectNode();
                splash.set("banners", mCatalogue.get("banners"));
                splash.set("mySizes", mySizes(guid));
                splash.set("stores", mCatalogue.get("stores"));
                splash.set("pages", mCatalogue.get("pages"));
                return splash;
            case "GET pages":
                return rest.length == 0 ? mCatalogue.get("pages")
                        : List.of(findPage(mCatalogue.get("pages"), Integer.parseInt(rest[0])));
            case "GET banners":
                return mCatalogue.get("banners");
            case "GET categories":
                if (rest[0].equals("brands")) {
                    List<JsonNode> brands = select(mCatalogue.get("brands"), b -> true);
                    brands.sort(Comparator.comparing(b -> b.get("title").asText()));
                    return brands;
                }
                return children(Integer.parseInt(rest[0]));
            case "GET products/filter":
                return filter(query);
            case "GET products/detail":
                return product(Integer.parseInt(rest[0]));
            case "GET products/scan":
                return select(mProducts.values(), p -> p.get("externalID").asText().equals(rest[0])
                        || p.get("id").asText().equals(rest[0])
                        || !select(p.get("productSizes"), s -> s.get("ean").asText().equals(rest[0])
                                || s.get("sku").asText().equals(rest[0])).isEmpty());
            case "GET productreviews":
                int reviewed = product(Integer.parseInt(rest[0])).get("id").asInt();
                return select(mCatalogue.get("reviews"), r -> r.get("productId").asInt() == reviewed);
            case "GET lookbooks":
                ArrayNode images = MAPPER.createArrayNode();
                for (JsonNode picture : lookbook(Integer.parseInt(rest[0])).get("pictures")) {
                    images.addObject().put("pictureId", picture.get("pictureId").asInt())
                            .put("url", image("l" + picture.get("pictureId").asInt()))
                            .put("numberOfProducts", picture.get("products").size());
                }
                return images;
            case "GET products/lookbook":
                List<JsonNode> tagged = new ArrayList<>();
                for (JsonNode lookbook : mCatalogue.get("lookbooks")) {
                    for (JsonNode picture : lookbook.get("pictures")) {
                        if (picture.get("pictureId").asText().equals(rest[0])) {
                            picture.get("products").forEach(id -> tagged.add(product(id.asInt())));
                        }
                    }
                }
                return tagged;
            case "GET stores":
                return mCatalogue.get("stores");
            case "GET stores/closest":
                return closestStores(Double.parseDouble(first(query, "lat")), Double.parseDouble(first(query, "lng")));
            case "GET stores/stock":
                return List.of(stock(product(Integer.parseInt(first(query, "productId"))),
                        Integer.parseInt(first(query, "sizeId")), store(Integer.parseInt(first(query, "storeId")))));
            case "GET mysizes":
                return mySizes(guid);
            case "POST mysizes":
                for (int id : ids(posted)) {
                    JsonNode category = mMySizeCategories.get(id);
                    if (category == null) {
                        throw new IllegalArgumentException("unknown size " + id);
                    }
                    Set<Integer> chosen = user(mMySizes, rest[0]);
                    category.get("mySizes").forEach(size -> chosen.remove(size.get("id").asInt()));
                    chosen.add(id);
                }
                return message("My sizes saved");
            case "GET shoppinglistitem":
                ArrayNode wishList = MAPPER.createArrayNode();
                String storeId = first(query, "storeId");
                for (int sizeId : user(mWishLists, rest[0])) {
                    ObjectNode item = mSizeProducts.get(sizeId).deepCopy();
                    JsonNode size = select(item.get("productSizes"), s -> s.get("id").asInt() == sizeId).get(0);
                    item.put("selectedSizeID", sizeId).put("selectedSizeName", size.get("size").asText());
                    if (storeId != null) {
                        item.put("isAvailableInStore", stock(item, sizeId, store(Integer.parseInt(storeId))).get("isInStock").asBoolean());
                    }
                    wishList.add(item);
                }
                return wishList;
            case "POST shoppinglistitem":
                for (int id : ids(posted)) {
                    if (!mSizeProducts.containsKey(id)) {
                        throw new IllegalArgumentException("unknown size " + id);
                    }
                    user(mWishLists, rest[0]).add(id);
                }
                return message("Added to your wish list");
            case "DELETE shoppinglistitem":
                if (!user(mWishLists, rest[0]).remove(Integer.valueOf(rest[1]))) {
                    throw new NoSuchElementException();
                }
                return message("Removed from your wish list");
            case "POST order":
                return order(posted);
            default:
                throw new NoSuchElementException();
        }
    }

    /**
     * Matches the category, keyword or ids first, then the chosen facets, whose choices are
     * computed from the first match. Sorts, then cuts out the page.
     */
    private ObjectNode filter(Map<String, List<String>> query) {
        String categoryId = first(query, "categoryId");
        String keyword = first(query, "keyword");
        List<String> ids = query.get("ids");
        List<JsonNode> matched = select(mProducts.values(), p ->
                (categoryId == null || inCategory(p, Integer.parseInt(categoryId)))
                        && (keyword == null || (p.get("title").asText() + " " + p.get("brand").asText() + " "
                        + p.get("color").asText()).toLowerCase().contains(keyword.toLowerCase()))
                        && (ids == null || ids.contains(p.get("id").asText())));

        ObjectNode filters = MAPPER.createObjectNode();
        filters.put("keyword", keyword);
        filters.put("categoryId", categoryId == null ? 0 : Integer.parseInt(categoryId));
        filters.set("ids", MAPPER.valueToTree(ids));
        Set<String> colours = new LinkedHashSet<>(), sizes = new LinkedHashSet<>(), brands = new LinkedHashSet<>(), styles = new LinkedHashSet<>();
        Map<String, String> categories = new HashMap<>();
        double min = Double.MAX_VALUE, max = 0;
        for (JsonNode p : matched) {
            colours.add(p.get("color").asText());
            brands.add(p.get("brand").asText());
            styles.add(p.get("style").asText());
            p.get("productSizes").forEach(s -> sizes.add(s.get("size").asText()));
            for (JsonNode c : p.get("categoryIds")) {
                categories.put(c.asText(), category(c.asInt()).get("title").asText());
            }
            min = Math.min(min, price(p));
            max = Math.max(max, price(p));
        }
        filters.set("colours", MAPPER.valueToTree(colours));
        filters.set("sizes", MAPPER.valueToTree(sizes));
        filters.set("brands", MAPPER.valueToTree(brands));
        filters.set("styles", MAPPER.valueToTree(styles));
        ArrayNode categoryFacets = filters.putArray("categories");
        categories.forEach((id, title) -> categoryFacets.addObject().put("id", id).put("title", title));
        filters.putArray("prices").add(matched.isEmpty() ? 0 : min).add(max);

        List<String> selectedColors = selected(query, "colors", filters, "selectedColors");
        List<String> selectedSizes = selected(query, "sizes", filters, "selectedSizes");
        List<String> selectedBrands = selected(query, "brands", filters, "selectedBrands");
        List<String> selectedStyles = selected(query, "styles", filters, "selectedStyles");
        List<String> selectedCategories = selected(query, "categories", filters, "selectedCategories");
        int minPrice = Integer.parseInt(first(query, "minPrice", "0"));
        int maxPrice = Integer.parseInt(first(query, "maxPrice", "0"));
        filters.put("selectedMinPrice", minPrice).put("selectedMaxPrice", maxPrice);
        matched = select(matched, p -> (selectedColors.isEmpty() || selectedColors.contains(p.get("color").asText()))
                && (selectedBrands.isEmpty() || selectedBrands.contains(p.get("brand").asText()))
                && (selectedStyles.isEmpty() || selectedStyles.contains(p.get("style").asText()))
                && (selectedSizes.isEmpty() || !select(p.get("productSizes"), s -> selectedSizes.contains(s.get("size").asText())).isEmpty())
                && (selectedCategories.isEmpty() || !select(p.get("categoryIds"), c -> selectedCategories.contains(c.asText())).isEmpty())
                && (minPrice <= 0 || price(p) >= minPrice) && (maxPrice <= 0 || price(p) <= maxPrice));

        String sortField = first(query, "sortField", "");
        Function<JsonNode, Comparable> key = sortField.equals("price") ? this::price
                : sortField.equals("rating") ? p -> p.get("rating").asDouble()
                : sortField.isEmpty() ? p -> p.get("sortIndex").asInt()
                : p -> p.path(sortField).asText();
        Comparator<JsonNode> order = Comparator.comparing(key);
        matched.sort("desc".equals(first(query, "sortType")) && !sortField.isEmpty() ? order.reversed() : order);

        int pageSize = ids == null ? mCatalogue.get("pageSize").asInt() : Math.max(1, matched.size());
        int page = Integer.parseInt(first(query, "page", "1"));
        ObjectNode result = MAPPER.createObjectNode();
        result.set("products", MAPPER.valueToTree(matched.subList(Math.min(matched.size(), (page - 1) * pageSize),
                Math.min(matched.size(), page * pageSize))));
        result.putObject("paging").put("currentPage", page)
                .put("totalPages", Math.max(1, (matched.size() + pageSize - 1) / pageSize))
                .put("totalResults", matched.size());
        result.set("filters", filters);
        Set<Integer> matchedIds = new LinkedHashSet<>();
        matched.forEach(p -> matchedIds.add(p.get("id").asInt()));
        List<JsonNode> reviews = select(mCatalogue.get("reviews"), r -> matchedIds.contains(r.get("productId").asInt()));
        result.put("averageRating", averageRating(reviews));
        result.put("numberOfReviews", reviews.size());
        return result;
    }

    private List<String> selected(Map<String, List<String>> query, String name, ObjectNode filters, String field) {
        List<String> values = query.getOrDefault(name, List.of());
        filters.set(field, MAPPER.valueToTree(values));
        return values;
    }

    private boolean inCategory(JsonNode product, int categoryId) {
        for (JsonNode brand : mCatalogue.get("brands")) {
            if (brand.get("id").asInt() == categoryId && brand.get("title").equals(product.get("brand"))) {
                return true;
            }
        }
        for (JsonNode id : product.get("categoryIds")) {
            for (JsonNode category = category(id.asInt()); category != null; category = category(category.get("parentCategoryId").asInt())) {
                if (category.get("id").asInt() == categoryId) {
                    return true;
                }
            }
        }
        return false;
    }

    private double price(JsonNode product) {
        double price = product.get("price").asDouble();
        double special = product.path("specialPrice").asDouble();
        return special > 0 && special < price ? special : price;
    }

    private double averageRating(List<JsonNode> reviews) {
        return reviews.stream().mapToDouble(r -> r.get("rating").asDouble()).average().orElse(0);
    }

    private List<JsonNode> closestStores(double lat, double lng) {
        List<JsonNode> stores = new ArrayList<>();
        for (JsonNode store : mCatalogue.get("stores")) {
            double dLat = Math.toRadians(store.get("latitude").asDouble() - lat);
            double dLng = Math.toRadians(store.get("longitude").asDouble() - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(store.get("latitude").asDouble())) * Math.pow(Math.sin(dLng / 2), 2);
            stores.add(((ObjectNode) store.deepCopy()).put("distance", 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
        }
        stores.sort(Comparator.comparing(s -> s.get("distance").asDouble()));
        return stores;
    }

    /**
     * Size 0 stands for no size: the quantity is then -1 and in stock means any size.
     */
    private ObjectNode stock(JsonNode product, int sizeId, JsonNode store) {
        ObjectNode stock = MAPPER.createObjectNode();
        boolean any = false;
        for (JsonNode size : product.get("productSizes")) {
            int quantity = store.get("stock").path(size.get("id").asText()).asInt();
            any |= quantity > 0;
            if (size.get("id").asInt() == sizeId) {
                return stock.put("selectedSizeName", size.get("size").asText()).put("quantity", quantity).put("isInStock", quantity > 0);
            }
        }
        if (sizeId != 0) {
            throw new NoSuchElementException();
        }
        return stock.put("selectedSizeName", "").put("quantity", -1).put("isInStock", any);
    }

    private JsonNode mySizes(String guid) {
        JsonNode mySizes = mCatalogue.get("mySizes").deepCopy();
        Set<Integer> chosen = user(mMySizes, guid);
        for (JsonNode mySize : mySizes) {
            for (JsonNode category : mySize.get("mySizesCategories")) {
                category.get("mySizes").forEach(s -> ((ObjectNode) s).put("isSelected", chosen.contains(s.get("id").asInt())));
            }
        }
        return mySizes;
    }

    /**
     * Checks every line against the catalogue, with the price the bag shows, and the total, then
     * keeps the order. The answer's message is the order's checkout page.
     */
    private ObjectNode order(JsonNode order) {
        double total = 0;
        JsonNode items = order.path("orderItems");
        for (JsonNode item : items) {
            JsonNode product = product(item.get("productID").asInt());
            if (mSizeProducts.get(item.get("productSizeID").asInt()) != product || item.get("quantity").asInt() < 1
                    || Math.abs(item.get("price").asDouble() - price(product)) > 0.005) {
                throw new IllegalArgumentException("bad line " + item);
            }
            total += item.get("quantity").asInt() * price(product);
        }
        if (items.size() == 0 || Math.abs(order.get("totalPrice").asDouble() - total) > 0.01) {
            throw new IllegalArgumentException("bad total");
        }
        mOrders.add(order);
        int id = mOrders.size();
        return MAPPER.createObjectNode().put("id", id).put("key", String.valueOf(id)).put("message", mBase + "/checkout/" + id);
    }

    private String checkout(int id, boolean paid) {
        JsonNode order = mOrders.get(id - 1);
        if (paid) {
            return "<html><head><title>Order complete</title></head><body><p>Order " + id + " is placed.</p></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><head><title>Checkout</title></head><body><ul>");
        for (JsonNode item : order.get("orderItems")) {
            html.append("<li>").append(item.get("quantity").asInt()).append(" x ").append(item.get("productTitle").asText())
                    .append(" (").append(item.get("size").asText()).append(") ").append(item.get("price").asText()).append("</li>");
        }
        return html.append("</ul><p>Total ").append(order.get("totalPrice").asText()).append("</p><a href=\"/checkout/")
                .append(id).append("/pay\">Pay</a></body></html>").toString();
    }

    private byte[] placeholderImage() throws IOException {
        if (mImage == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, 0xB0B0B0);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            mImage = out.toByteArray();
        }
        return mImage;
    }

    private JsonNode findPage(JsonNode pages, int id) {
        for (JsonNode page : pages) {
            if (page.get("id").asInt() == id) {
                return page;
            }
            try {
                return findPage(page.path("subPages"), id);
            } catch (NoSuchElementException e) {
                // not under this page
            }
        }
        throw new NoSuchElementException();
    }

    private List<JsonNode> children(int parentId) {
        return select(mCatalogue.get("categories"), c -> c.get("parentCategoryId").asInt() == parentId);
    }

    private JsonNode category(int id) {
        List<JsonNode> found = select(mCatalogue.get("categories"), c -> c.get("id").asInt() == id);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonNode lookbook(int id) {
        List<JsonNode> found = select(mCatalogue.get("lookbooks"), l -> l.get("id").asInt() == id);
        if (found.isEmpty()) {
            throw new NoSuchElementException();
        }
        return found.get(0);
    }

    private ObjectNode product(int id) {
        ObjectNode product = mProducts.get(id);
        if (product == null) {
            throw new NoSuchElementException();
        }
        return product;
    }

    private JsonNode store(int id) {
        List<JsonNode> found = select(mCatalogue.get("stores"), s -> s.get("id").asInt() == id);
        if (found.isEmpty()) {
            throw new NoSuchElementException();
        }
        return found.get(0);
    }

    private static Set<Integer> user(Map<String, Set<Integer>> users, String guid) {
        return users.computeIfAbsent(guid == null ? "" : guid, g -> new LinkedHashSet<>());
    }

    private static ObjectNode message(String text) {
        return MAPPER.createObjectNode().put("message", text);
    }

    /**
     * Accepts a number, a JSON array of numbers, or a string of numbers joined with commas.
     */
    private static List<Integer> ids(JsonNode posted) {
        List<Integer> ids = new ArrayList<>();
        if (posted.isTextual()) {
            for (String id : posted.asText().split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Integer.parseInt(id.trim()));
                }
            }
        } else if (posted.isArray()) {
            posted.forEach(id -> ids.addAll(ids(id)));
        } else if (posted.isInt()) {
            ids.add(posted.asInt());
        } else {
            throw new IllegalArgumentException("ids expected");
        }
        return ids;
    }

    private static <T extends JsonNode> List<JsonNode> select(Iterable<T> nodes, Predicate<JsonNode> test) {
        List<JsonNode> selected = new ArrayList<>();
        for (JsonNode node : nodes) {
            if (test.test(node)) {
                selected.add(node);
            }
        }
        return selected;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return first(query, name, null);
    }

    private static String first(Map<String, List<String>> query, String name, String otherwise) {
        List<String> values = query.get(name);
        return values == null ? otherwise : values.get(0);
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), n -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
