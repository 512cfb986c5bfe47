// A plain stand-in for the install-tracking service that com.dalrira.myroitracking talks to; the
// real service can't be reached here. JDK only: run as `java stubs/TrackerServer.java PORT`, then
// point the app at it with -Dmyroitracking.server=http://127.0.0.1:PORT.
//   GET  /newServing/tracking_id.php  answers {"truid":"<a new random id>"}
//   POST /appMon/install.php          prints each body on one line; answers {"done":true,...} for a
//                                     JSON object, {"done":false,"msg":...} otherwise
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TrackerServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/newServing/tracking_id.php",
                exchange -> answer(exchange, "{\"truid\":\"" + UUID.randomUUID() + "\"}"));
        server.createContext("/appMon/install.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("\\s*\\R\\s*", " ").trim();
            System.out.println(body);
            answer(exchange, body.startsWith("{") && body.endsWith("}")
                    ? "{\"done\":true,\"msg\":\"tracked\"}"
                    : "{\"done\":false,\"msg\":\"not a JSON object\"}");
        });
        server.start();
        System.out.println("TrackerServer listening on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
