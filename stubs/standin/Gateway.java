// Stand-in for the app's version gateway (VersionCheckTask asks it for the lowest build allowed): a
// small HTTP server on 127.0.0.1 that answers GET /api/app/min-version with the text it was started
// with and 404 elsewhere. Run: standin.Gateway PORT MINIMUM (port 0 picks a free one).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Gateway implements AutoCloseable {
    private final HttpServer server;

    public Gateway(int port, String minVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean known = "GET".equals(exchange.getRequestMethod())
                    && "/api/app/min-version".equals(exchange.getRequestURI().getPath());
            byte[] body = (known ? minVersion : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base URL to put into the setting voice_order.gateway. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] a = String.join(" ", args).trim().split("\\s+");
        Gateway gateway = new Gateway(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "0");
        System.out.println("gateway " + gateway.url() + " answers minimum " + (a.length > 1 ? a[1] : "0")
                + " (stop with Ctrl-C)");
    }
}
