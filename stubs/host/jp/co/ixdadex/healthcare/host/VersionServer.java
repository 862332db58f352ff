/*
 * Stands in for the version config server (https://config.example/app-version.json) that
 * RootActivity asks through HttpFetcher at start, e.g.
 * {"android":[{"version":[{"code":"120","min":"26"}]}]}.
 * Point the app at it with the system property "tensohj.config.base" = baseUrl().
 */
package jp.co.ixdadex.healthcare.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Answers GET /app-version.json with the given file, read anew at each request (a test may rewrite
 * it); a missing file or any other path answers 404, which the app takes as no answer.
 */
public final class VersionServer extends LoopbackServer {
    private final Path document;

    public VersionServer(Path document) {
        this.document = document;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        readBody(exchange);
        if ("GET".equals(exchange.getRequestMethod())
                && "/app-version.json".equals(exchange.getRequestURI().getPath()) && Files.isRegularFile(document)) {
            answer(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(document));
        } else {
            answer(exchange, 404, null, null);
        }
    }
}
