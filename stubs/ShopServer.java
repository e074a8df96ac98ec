/*
 * Stand-in for the shop's web server, which can't be had here. It serves the one call the app
 * makes: GET /api_notifications.php, answering {"success":true,"notifications":[...]} with the
 * notifications of its data file (a JSON array, newest first), read anew on each request. Any
 * other path answers 404. JDK only:
 *
 *     java stubs/ShopServer.java [port, default 8080] [data file, default stubs/notifications.json]
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ShopServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/notifications.json");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if (exchange.getRequestURI().getPath().equals("/api_notifications.php")) {
                String notifications = Files.readString(data, StandardCharsets.UTF_8).trim();
                body = ("{\"success\":true,\"notifications\":" + notifications + "}").getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Shop stand-in on http://127.0.0.1:" + port + "/ serving " + data);
    }
}
