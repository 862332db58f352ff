/*
 * Stands in for the BigQuery insert endpoint (https://<project>.firebaseapp.com/bqInsert/<dataset>/<table>)
 * that HttpUploader POSTs each queued JSON row to, with Basic authorization.
 * Point the app at it with the system property "tensohj.bigquery.base" = baseUrl().
 */
package jp.co.ixdadex.healthcare.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to /bqInsert/dataset/table without "Authorization: Basic ..." answers 401; while refusing
 * (see {@link #refuse}) it answers that status; a body that is not a JSON object answers 400;
 * otherwise the row is kept in {@link #inserts} and the answer is 200.
 */
public final class BigQueryServer extends LoopbackServer {
    /** One stored row with its "dataset/table" and its decoded "user:password". */
    public static final class Insert {
        public final String table;
        public final String credentials;
        public final JSONObject row;

        Insert(String table, String credentials, JSONObject row) {
            this.table = table;
            this.credentials = credentials;
            this.row = row;
        }
    }

    public final List<Insert> inserts = new CopyOnWriteArrayList<>();
    /** Every POST to /bqInsert/ received, refused ones included. */
    public final AtomicInteger attempts = new AtomicInteger();
    private volatile int refusal;

    /** From now on answers every insert with this status (e.g. 500); 0 accepts again. */
    public void refuse(int status) {
        refusal = status;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/bqInsert/")) {
            answer(exchange, 404, null, null);
            return;
        }
        attempts.incrementAndGet();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // not base64: refused below
            }
        }
        if (credentials == null) {
            answer(exchange, 401, null, null);
        } else if (refusal != 0) {
            answer(exchange, refusal, null, null);
        } else {
            try {
                inserts.add(new Insert(path.substring("/bqInsert/".length()), credentials,
                        new JSONObject(new String(body, StandardCharsets.UTF_8))));
                answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                answer(exchange, 400, null, null);
            }
        }
    }
}
