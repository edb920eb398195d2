// Stands in for the game's server and its receipt service: a small HTTP server on 127.0.0.1 that
// answers the requests the app's Models build, computing each answer from the records in
// stubs/server/data.json, and serves the placeholder images those records name.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Paths, all GET: /api?request=get_home|get_category|get_collection_category|get_category_term
 * (the data host, Config.SERVICE_URL), /receipt/api?request=verify_google_receipt (the receipt
 * service, Config.RECEIPT_SERVICE_URL()) and /images/NAME.png. Point the app at it by storing
 * getHostUrl() under key_host_url and getReceiptServiceUrl() under key_receipt_service_url in the
 * key_preferences file before Config loads.
 */
public final class GameServer {
    /**
     * The largest page handed out, whatever per_page asks: the app asks for 100, so a category's
     * 12 terms still come in two pages.
     */
    public static final int MAX_PER_PAGE = 10;

    private final HttpServer server;
    private final JsonObject data;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private GameServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts a server on 127.0.0.1; port 0 picks a free port.
     */
    public static GameServer start(int port) throws IOException {
        JsonObject data;

        try (Reader reader = new InputStreamReader(GameServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameServer gameServer = new GameServer(server, data);

        server.createContext("/", gameServer::handle);
        server.start();

        return gameServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The value for key_host_url: the app appends "/api".
     */
    public String getHostUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The value for key_receipt_service_url.
     */
    public String getReceiptServiceUrl() {
        return getHostUrl() + "/receipt/api";
    }

    /**
     * Path and query of every request received, in order.
     */
    public List<String> getRequests() {
        return requests;
    }

    /**
     * Overrides one app_config field of later get_home answers, e.g. ("min_android_build", 90).
     */
    public synchronized void setAppConfig(String name, Object value) {
        data.getAsJsonObject("app_config").add(name, new Gson().toJsonTree(value));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();

            requests.add(uri.toString());

            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api") || path.equals("/receipt/api")) {
                Map<String, String> query = parseQuery(uri.getRawQuery());
                JsonElement answer = resolve(path.equals("/api") ? answer(query) : receipt(query));

                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/images/[a-z0-9_]+\\.png") && GameServer.class.getResource(path.substring(1)) != null) {
                send(exchange, 200, "image/png", read(GameServer.class.getResourceAsStream(path.substring(1))));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // The data host's requests. An unknown request, and a category request that names no product
    // id (it asks for nothing), get a status other than "success".
    private synchronized JsonObject answer(Map<String, String> query) {
        JsonArray categories = categories();
        Set<String> productIds = productIds(query.get("apple_product_id"));
        JsonArray items = new JsonArray();

        if (productIds != null && productIds.isEmpty()) {
            return error("not found");
        }

        switch (String.valueOf(query.get("request"))) {
            case "get_home":
                return home(categories, query);
            case "get_category":
                // Filtered by the comma-separated product ids when they are given.
                for (JsonElement category : categories) {
                    if (productIds == null || productIds.contains(productId(category.getAsJsonObject()))) {
                        items.add(category);
                    }
                }
                return success(page(items, query));
            case "get_collection_category":
                // The categories of one collection by collection_id, or else of the collections
                // whose product ids are given (the purchased ones), or else of every collection.
                for (JsonElement element : data.getAsJsonArray("collections")) {
                    JsonObject collection = element.getAsJsonObject();
                    boolean isWanted = (query.containsKey("collection_id")
                            ? collection.get("collection_id").getAsString().equals(query.get("collection_id"))
                            : productIds == null || productIds.contains(productId(collection)));

                    for (JsonElement id : (isWanted ? collection.getAsJsonArray("category_ids") : new JsonArray())) {
                        JsonObject category = category(categories, id.getAsInt());

                        if (category != null && !items.contains(category)) {
                            items.add(category);
                        }
                    }
                }
                return success(page(items, query));
            case "get_category_term":
                String categoryId = String.valueOf(query.get("category_id"));
                JsonArray terms = data.getAsJsonObject("terms").getAsJsonArray(categoryId);

                for (int i = 0; terms != null && i < terms.size(); i++) {
                    JsonObject term = new JsonObject();

                    // Unique across categories: category 3's first term is 301.
                    term.addProperty("category_term_id", Integer.parseInt(categoryId) * 100 + i + 1);
                    term.addProperty("term", terms.get(i).getAsString());
                    term.add("images", new JsonObject());
                    items.add(term);
                }
                return success(page(items, query));
            default:
                return error("unknown request");
        }
    }

    // The receipt service: no receipt is valid here.
    private static JsonObject receipt(Map<String, String> query) {
        return error("verify_google_receipt".equals(query.get("request")) ? "invalid receipt" : "unknown request");
    }

    // A page of categories split into "free" then "new" (premium), the promo groups and, at the
    // top level, app_config.
    private JsonObject home(JsonArray categories, Map<String, String> query) {
        JsonObject paged = page(categories, query);
        JsonObject groups = new JsonObject();

        groups.add("free", new JsonObject());
        groups.add("new", new JsonObject());

        for (String key : groups.keySet()) {
            JsonArray items = new JsonArray();

            for (JsonElement element : paged.getAsJsonArray("items")) {
                boolean isPremium = element.getAsJsonObject().has("is_premium") && element.getAsJsonObject().get("is_premium").getAsInt() == 1;

                if (isPremium == key.equals("new")) {
                    items.add(element);
                }
            }

            groups.getAsJsonObject(key).addProperty("category_group_id", key.equals("free") ? 1 : 2);
            groups.getAsJsonObject(key).add("items", items);
        }

        JsonObject categoryGroups = new JsonObject();
        categoryGroups.add("items", groups);
        categoryGroups.add("pager", paged.get("pager"));

        JsonObject homeData = new JsonObject();
        homeData.add("category_groups", categoryGroups);
        homeData.add("promo_groups", promoGroups(categories));

        JsonObject answer = success(homeData);
        answer.add("app_config", data.get("app_config").deepCopy());

        return answer;
    }

    // Every promo group of the data, keyed and typed by its name, with numbered items; the
    // object_type and object_id of an item or of its nested promo bring in the category or
    // collection it shows.
    private JsonObject promoGroups(JsonArray categories) {
        JsonObject groups = new JsonObject();
        int groupId = 0;
        int promoId = 0;

        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("promo_groups").entrySet()) {
            JsonObject source = entry.getValue().getAsJsonObject();
            JsonObject group = new JsonObject();
            JsonArray items = new JsonArray();

            groupId++;
            group.addProperty("promo_group_id", groupId);
            group.addProperty("type", entry.getKey());
            group.addProperty("name", entry.getKey());
            group.addProperty("status", "active");
            group.addProperty("show_count", source.has("show_count") ? source.get("show_count").getAsInt() : 1);

            for (JsonElement element : source.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject().deepCopy();

                item.addProperty("promo_id", ++promoId);
                item.addProperty("promo_group_id", groupId);
                item.addProperty("status", "active");

                if (!item.has("image_url")) {
                    item.add("image_url", source.has("image_url") ? source.get("image_url") : new JsonPrimitive("images/promo.png"));
                }

                addShownObject(item, item, categories);

                if (item.has("promo")) {
                    item.getAsJsonObject("promo").addProperty("promo_id", promoId);
                    item.getAsJsonObject("promo").addProperty("status", "active");
                    addShownObject(item, item.getAsJsonObject("promo"), categories);
                }

                items.add(item);
            }

            group.add("items", items);
            groups.add(entry.getKey(), group);
        }

        return groups;
    }

    // Adds to item the category or collection that named's object_type and object_id show.
    private void addShownObject(JsonObject item, JsonObject named, JsonArray categories) {
        String objectType = named.get("object_type").getAsString();

        if (objectType.equals("category")) {
            item.add("category", promoCategory(category(categories, named.get("object_id").getAsInt())));
        } else if (objectType.equals("collection")) {
            item.add("collection", promoCollection(categories, named.get("object_id").getAsInt()));
        }
    }

    // The data's categories as the app parses them. A category with unlock_from_now gets its
    // unlock window around the current time.
    private JsonArray categories() {
        long now = System.currentTimeMillis() / 1000;
        JsonArray categories = new JsonArray();

        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            JsonArray window = (JsonArray) category.remove("unlock_from_now");
            JsonElement image = category.remove("image_url");
            JsonObject images = new JsonObject();

            if (window != null) {
                category.addProperty("unlock_start_time", now + window.get(0).getAsLong());
                category.addProperty("unlock_end_time", now + window.get(1).getAsLong());
            }

            images.add("image_320x320", image);
            category.add("images", images);
            category.addProperty("status", "active");
            categories.add(category);
        }

        return categories;
    }

    private static JsonObject category(JsonArray categories, int id) {
        for (JsonElement category : categories) {
            if (category.getAsJsonObject().get("category_id").getAsInt() == id) {
                return category.getAsJsonObject();
            }
        }

        return null;
    }

    // A promo's short form of a category (PromoGroups' Items.Category).
    private static JsonObject promoCategory(JsonObject category) {
        JsonObject promoCategory = new JsonObject();

        for (String key : new String[] {"category_id", "name", "description", "status", "apple_product_id"}) {
            if (category.has(key)) {
                promoCategory.add(key, category.get(key));
            }
        }

        promoCategory.add("image_url", category.getAsJsonObject("images").get("image_320x320"));

        return promoCategory;
    }

    // A promo's collection (PromoGroups' Items.Collection) with its categories.
    private JsonObject promoCollection(JsonArray categories, int id) {
        for (JsonElement element : data.getAsJsonArray("collections")) {
            JsonObject collection = element.getAsJsonObject().deepCopy();

            if (collection.get("collection_id").getAsInt() == id) {
                JsonArray promoCategories = new JsonArray();

                for (JsonElement categoryId : (JsonArray) collection.remove("category_ids")) {
                    promoCategories.add(promoCategory(category(categories, categoryId.getAsInt())));
                }

                collection.addProperty("status", "active");
                collection.add("categories", promoCategories);

                return collection;
            }
        }

        return null;
    }

    private static String productId(JsonObject object) {
        return (object.has("apple_product_id") ? object.get("apple_product_id").getAsString().toLowerCase() : "");
    }

    // Null when no apple_product_id was sent.
    private static Set<String> productIds(String value) {
        if (value == null) {
            return null;
        }

        Set<String> productIds = new HashSet<>();

        for (String productId : value.toLowerCase().split(",")) {
            if (!productId.trim().isEmpty()) {
                productIds.add(productId.trim());
            }
        }

        return productIds;
    }

    // {items, pager} for the asked page (from 1) of at most MAX_PER_PAGE items.
    private static JsonObject page(JsonArray all, Map<String, String> query) {
        int perPage = Math.min(Math.max(number(query.get("per_page"), MAX_PER_PAGE), 1), MAX_PER_PAGE);
        int page = Math.max(number(query.get("page"), 1), 1);
        int from = (int) Math.min((long) (page - 1) * perPage, all.size());
        JsonArray items = new JsonArray();
        JsonObject pager = new JsonObject();
        JsonObject pageData = new JsonObject();

        for (int i = from; i < Math.min(all.size(), from + perPage); i++) {
            items.add(all.get(i));
        }

        pager.addProperty("page", page);
        pager.addProperty("per_page", perPage);
        pager.addProperty("total", all.size());
        pager.addProperty("last_page", Math.max(1, (all.size() + perPage - 1) / perPage));

        pageData.add("items", items);
        pageData.add("pager", pager);

        return pageData;
    }

    private static JsonObject success(JsonObject data) {
        JsonObject answer = new JsonObject();

        answer.addProperty("status", "success");
        answer.add("data", data);

        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();

        answer.addProperty("status", "error");
        answer.addProperty("message", message);

        return answer;
    }

    // Makes every relative image path ("images/...") absolute against this server.
    private JsonElement resolve(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();

            for (String key : new ArrayList<>(object.keySet())) {
                object.add(key, resolve(object.get(key)));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();

            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolve(array.get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("images/")) {
            return new JsonPrimitive(getHostUrl() + "/" + element.getAsString());
        }

        return element;
    }

    // Values are taken as sent: the app joins them without URL encoding.
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();

        for (String pair : (rawQuery == null ? new String[0] : rawQuery.split("&"))) {
            int index = pair.indexOf('=');

            if (index > 0) {
                query.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }

        return query;
    }

    private static int number(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        try (InputStream input = in) {
            for (int count; (count = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }

        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
