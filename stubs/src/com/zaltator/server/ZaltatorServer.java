// Stand-in for the Zaltator server (a billing service that can't be had here): a small local HTTP
// server answering the SDK's JSON POST requests, by request name. It answers unpaid unless a
// test's own call says otherwise. Tests start it and point the manifest's server URL at it.
package com.zaltator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZaltatorServer {
    /** A request as the server received it. */
    public static class Received {
        public final String name;
        public final JSONObject body;

        Received(String name, JSONObject body) {
            this.name = name;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    // Web app (PrimaryActivity): the catalogue, the purchases created (id -> sku, paid) and the
    // user's associated parents. Only a test's own call fills the catalogue, pays or adds a parent.
    private final Map<String, JSONObject> catalogue = new HashMap<>();
    private final Map<String, JSONObject> purchases = new HashMap<>();
    private final JSONArray parents = new JSONArray();
    // Notifications waiting for the device's next sync; only a test's own call queues one.
    private final List<JSONObject> notifications = new ArrayList<>();

    public ZaltatorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleRequest(exchange);
            }
        });
        server.start();
    }

    /** The base URL that the SDK's server setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a product; a purchase of it also offers the gift and promo products named (or null). */
    public synchronized void addProduct(String sku, String title, String description, String price,
            String giftSku, String promoSku) throws Exception {
        catalogue.put(sku, new JSONObject().put("sku", sku).put("title", title).put("description", description)
                .put("price", price).putOpt("giftSku", giftSku).putOpt("promoSku", promoSku));
    }

    /** The purchase has been paid. */
    public synchronized void markPaid(String purchaseId) throws Exception {
        purchases.get(purchaseId).put("paid", true);
    }

    public synchronized void addParent(String name) {
        parents.put(name);
    }

    /** A notification for the device's next sync. */
    public synchronized void queueNotification(String purchaseId, String replyOptionId, String contactName)
            throws Exception {
        notifications.add(new JSONObject().put("purchase_id", purchaseId).put("reply_option_id", replyOptionId)
                .put("contact_name", contactName));
    }

    /** The requests received so far, in order. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String answer;
        try {
            JSONObject body = new JSONObject(readAll(exchange.getRequestBody()));
            synchronized (this) {
                received.add(new Received(name, body));
            }
            JSONObject result = answer(name, body);
            if (result == null) {
                status = 404;
                answer = new JSONObject().put("error", "unknown request " + name).toString();
            } else {
                answer = result.toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The answer to one request, or null for a request name this server does not know. */
    protected synchronized JSONObject answer(String name, JSONObject body) throws Exception {
        if ("event".equals(name)) {
            return new JSONObject();
        }
        return answerWebApp(name, body);
    }

    private JSONObject answerWebApp(String name, JSONObject body) throws Exception {
        switch (name) {
            case "purchase":
                return purchase(body);
            case "status":
            case "marketing":
            case "contact_share":
            case "selfie_share":
                String id = body.getString("purchaseId");
                return new JSONObject().put("purchaseId", id).put("paid", purchases.get(id).getBoolean("paid"));
            case "purchases":
                JSONArray paid = new JSONArray();
                for (JSONObject purchase : purchases.values()) {
                    if (purchase.getBoolean("paid")) {
                        paid.put(new JSONObject().put("sku", purchase.getString("sku")));
                    }
                }
                return new JSONObject().put("purchases", paid);
            case "notification":
                return notifications.isEmpty() ? new JSONObject()
                        : new JSONObject().put("notification", notifications.remove(0));
            case "parents":
                return new JSONObject().put("parents", new JSONArray(parents.toString()));
            case "upload":
            case "cancel":
            case "handle":
            case "overwrite":
                return new JSONObject();
            default:
                return null;
        }
    }

    /**
     * Creates a purchase of the body's sku (unpaid), or with purchaseId and no overwrite gives
     * that purchase: its id and product, the offered gift and promo products, where to upload the
     * selfie and the page that shares the purchase.
     */
    private JSONObject purchase(JSONObject body) throws Exception {
        String id = body.optString("purchaseId", null);
        if (id == null || !purchases.containsKey(id) || body.optBoolean("overwrite")) {
            String sku = body.getString("sku");
            if (!catalogue.containsKey(sku)) {
                throw new IllegalArgumentException("unknown product " + sku);
            }
            id = "purchase-" + (purchases.size() + 1);
            purchases.put(id, new JSONObject().put("sku", sku).put("paid", false));
        }
        JSONObject product = catalogue.get(purchases.get(id).getString("sku"));
        String shareUrl = baseUrl() + "share/" + id;
        return new JSONObject().put("purchaseId", id).put("product", product)
                .putOpt("giftProduct", catalogue.get(product.optString("giftSku")))
                .putOpt("promoProduct", catalogue.get(product.optString("promoSku")))
                .put("uploadUrl", baseUrl() + "upload/" + id).put("shareUrl", shareUrl)
                .put("shareMessage", product.getString("title") + " for you: " + shareUrl);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
