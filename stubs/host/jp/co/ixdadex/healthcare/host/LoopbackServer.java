/*
 * Common part of the stand-ins for the app's outside servers (VersionServer, BigQueryServer,
 * DriveServer): a plain-http com.sun.net.httpserver server on the loopback address and an ephemeral
 * port, started and stopped by the test.
 */
package jp.co.ixdadex.healthcare.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;

public abstract class LoopbackServer implements HttpHandler {
    private HttpServer server;

    /** Starts answering on the loopback address and a free port; every path goes to handle. */
    public final void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public final void stop() {
        server.stop(0);
    }

    /** Scheme, host and port, without a trailing slash, e.g. "http://127.0.0.1:40123". */
    public final String baseUrl() {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
    }

    /** The request body, unzipped when sent gzip-encoded (as the Google HTTP client does). */
    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Sends the status and body (null: none) and ends the exchange. */
    static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
