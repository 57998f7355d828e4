// Stand-in for the Zaltator server (a billing service that can't be had here): a small local HTTP
// server answering the SDK's JSON POST requests, by request name. It answers unpaid unless a
// test's own call says otherwise. Tests start it and point the manifest's server URL at it.
package com.zaltator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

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
        if ("purchases".equals(name)) {
            return new JSONObject().put("purchases", new org.json.JSONArray());
        }
        return null;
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
