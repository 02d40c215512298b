/*
 * Stand-in for a Consul agent: answers only the calls this project makes, keeps events in memory.
 * Start: java stubs/ConsulAgent.java [port]   (8500 without one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class ConsulAgent {
    private final List<String> events = new ArrayList<>();
    // The wait index of the newest event, as consul-api's Event.getWaitIndex() computes it.
    private long index;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
        ConsulAgent agent = new ConsulAgent();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/status/leader", agent::leader);
        server.createContext("/v1/event/fire/", agent::fire);
        server.createContext("/v1/event/list", agent::list);
        server.start();
        System.out.println("Consul agent stand-in listening on localhost:" + port);
    }

    private synchronized void leader(HttpExchange exchange) throws IOException {
        answer(exchange, "\"" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort() + "\"");
    }

    private synchronized void fire(HttpExchange exchange) throws IOException {
        // Any HTTP method reaches this handler, whereas a Consul agent accepts only PUT on
        // /v1/event/fire.
        String name = exchange.getRequestURI().getPath().substring("/v1/event/fire/".length());
        String payload = Base64.getEncoder().encodeToString(exchange.getRequestBody().readAllBytes());
        UUID id = UUID.randomUUID();
        String event = String.format("{\"ID\":\"%s\",\"Name\":\"%s\",\"Payload\":\"%s\",\"Version\":1,\"LTime\":%d}",
                id, name.replace("\\", "\\\\").replace("\"", "\\\""), payload, events.size() + 1);
        events.add(event);
        index = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        answer(exchange, event);
    }

    /** All events, oldest first; queries are answered at once, without blocking. */
    private synchronized void list(HttpExchange exchange) throws IOException {
        // Query parameters such as name are ignored, so every event is returned; a Consul agent
        // returns only events with that name.
        answer(exchange, "[" + String.join(",", events) + "]");
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("X-Consul-Index", Long.toUnsignedString(index));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
