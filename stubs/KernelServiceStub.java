/*
 * Stand-in for the kernel service, which can't be had here. It is not the real service: it takes
 * POST /kernel/api/v1/profile/add with a Profile as JSON, gives it an id of its own and answers
 * with the profile as JSON.
 *
 * Start: java stubs/KernelServiceStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KernelServiceStub {

    static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(null|-?\\d+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AtomicLong ids = new AtomicLong();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/kernel/api/v1/profile/add", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("{")) {
                answer(exchange, 400, "{\"error\":\"POST a profile as a JSON object\"}");
                return;
            }
            long id = ids.incrementAndGet();
            Matcher matcher = ID.matcher(body);
            String stored = matcher.find()
                    ? body.substring(0, matcher.start()) + "\"id\":" + id + body.substring(matcher.end())
                    : "{\"id\":" + id + (body.equals("{}") ? "}" : "," + body.substring(1));
            System.out.println("profile " + id + " added: " + stored);
            answer(exchange, 200, stored);
        });
        server.start();
        System.out.println("kernel service stand-in listening on port " + port);
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
