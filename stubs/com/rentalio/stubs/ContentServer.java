// Stand-in for the reading app's content and cloud server, on the JDK's HttpServer at 127.0.0.1.
// Every request must carry the server's token in its "usertoken" header. GET /content/<bookID>/<file>
// answers the file from the content folder; every POST is printed, kept in posts and answered with the time.
package com.rentalio.stubs;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentServer {
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ContentServer(Path contentFolder, String token, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = contentFolder.resolve(path.replaceFirst("^/content/", ""));
            if (!token.equals(exchange.getRequestHeaders().getFirst("usertoken"))) {
                answer(exchange, 401, "{\"message\":\"Session expired\",\"invalidFields\":{\"usertoken\":103}}");
            } else if (exchange.getRequestMethod().equals("POST")) {
                posts.add("POST " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
                System.out.println(posts.get(posts.size() - 1));
                answer(exchange, 200, String.format(Locale.ROOT, "{\"serverTime\":\"%tF %<tT\"}", new Date()));
            } else if (path.startsWith("/content/") && Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readString(file));
            } else {
                answer(exchange, 404, "{\"message\":\"Not found\",\"invalidFields\":{\"" + path + "\":404}}");
            }
        });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        exchange.sendResponseHeaders(code, body.getBytes().length);
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }
}
