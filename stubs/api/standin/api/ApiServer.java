/*
 * Stand-in for the app's purchase API server, which is not available here: a small JDK
 * HttpServer on localhost at the port of the app's api_base_url. GET /configuration serves
 * stubs/api/configuration.json; POST /receipt answers from the purchases posted (those in
 * purchased state are valid); POST /legacy/signin always refuses; POST /legacy/delete accepts.
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ApiServer {
    public static final int PORT = 18765;
    private static final int PURCHASED = 1;
    private static HttpServer server;

    private ApiServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/configuration", exchange -> answer(exchange, 200,
                new String(Files.readAllBytes(Paths.get("stubs/api/configuration.json")), StandardCharsets.UTF_8)));
        server.createContext("/receipt", exchange -> {
            try {
                JSONArray posted = body(exchange).getJSONArray("purchases");
                JSONArray validated = new JSONArray();
                for (int i = 0; i < posted.length(); i++) {
                    JSONObject purchase = posted.getJSONObject(i);
                    validated.put(new JSONObject().put("productId", purchase.getString("productId"))
                            .put("type", purchase.getString("type"))
                            .put("valid", purchase.getInt("purchaseState") == PURCHASED));
                }
                answer(exchange, 200, new JSONObject().put("purchases", validated).toString());
            } catch (Exception e) {
                answer(exchange, 400, "{\"error\":\"Bad receipt\"}");
            }
        });
        server.createContext("/legacy/signin", exchange -> answer(exchange, 403,
                "{\"error\":\"No legacy purchase was found for this email.\"}"));
        server.createContext("/legacy/delete", exchange -> answer(exchange, 200, "{\"deleted\":true}"));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
