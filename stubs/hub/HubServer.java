// Stub hub: a small working stand-in, on this machine, for the hub's gtxapi that the app calls.
// Run from the project's root: java stubs/hub/HubServer.java [port]   (default 8089, as in hubUrl)
//   GET /{collection}/gtxapi/appConfig  the collection's config, read from stubs/hub/{collection}.json
//   GET /{collection}/gtxapi/pushtoken  prints one line per registration (phoneId, push token, subscriber id)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HubServer {
    static final Path DATA = Path.of("stubs", "hub");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HubServer::handle);
        server.start();
        System.out.println("hub listening on http://localhost:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.length != 4 || !path[2].equals("gtxapi")) {
            answer(exchange, 404, message("no such path"));
        } else if (path[3].equals("appConfig")) {
            Path config = DATA.resolve(path[1] + ".json");
            if (!query.containsKey("app") || !query.containsKey("platform") || !query.containsKey("phoneId")) {
                answer(exchange, 400, message("app, platform and phoneId are required"));
            } else if (!Files.isRegularFile(config)) {
                answer(exchange, 404, message("no collection " + path[1]));
            } else {
                answer(exchange, 200, Files.readString(config));
            }
        } else if (path[3].equals("pushtoken")) {
            String phoneId = query.get("phoneId");
            String token = query.get("pushTokenId");
            if (phoneId == null || token == null) {
                answer(exchange, 400, message("phoneId and pushTokenId are required"));
            } else {
                System.out.println("registered phoneId=" + phoneId + " pushTokenId=" + token
                        + " subscriberId=" + query.get("subscriberId"));
                answer(exchange, 200, message("registered"));
            }
        } else {
            answer(exchange, 404, message("no such path"));
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String message(String text) {
        return "{\"message\": \"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
