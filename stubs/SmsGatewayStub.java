/*
 * Stand-in for the bulk SMS gateway, which can't be had here. It is not the real gateway: it
 * takes the GET that IsmartSmsService sends, checks UserId and Password, prints each accepted
 * message (number and text) instead of sending it, and answers with an id of its own.
 *
 * Start: java stubs/SmsGatewayStub.java PORT [USER_ID PASSWORD]
 * (the credentials default to sms-bulk.user-id and sms-bulk.user-password of application.properties)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SmsGatewayStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String userId = args.length > 2 ? args[1] : "authservice";
        String password = args.length > 2 ? args[2] : "changeit";
        AtomicLong ids = new AtomicLong();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (!userId.equals(query.get("UserId")) || !password.equals(query.get("Password"))) {
                answer(exchange, 401, "Invalid credentials");
            } else if (query.get("MobileNo") == null || query.get("Message") == null) {
                answer(exchange, 400, "MobileNo and Message are required");
            } else {
                long id = ids.incrementAndGet();
                System.out.println("SMS " + id + " to " + query.get("MobileNo") + ": " + query.get("Message"));
                answer(exchange, 200, "MessageId=" + id);
            }
        });
        server.start();
        System.out.println("SMS gateway stand-in listening on port " + port);
    }

    static Map<String, String> parse(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
