// Stand-in for the Supabase API gateway (Kong) on http://127.0.0.1:54321: it routes /auth/v1 (GoTrue),
// /rest/v1 (PostgREST), /storage/v1 (Storage) and /functions/v1 (Edge Functions) to the stand-ins in
// this package, and serves the test mailbox GET /mail?email=… where the sign-in codes land.
// Also holds what they share: the request/response types and the database transaction helper.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public final class Main {
    static final String DB_URL = env("STUB_DB_URL", "jdbc:postgresql://127.0.0.1:5432/seltatra");
    static final String DB_USER = env("STUB_DB_USER", "authenticator");
    static final String DB_PASSWORD = env("STUB_DB_PASSWORD", "");
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();

    public static void main(String[] args) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        int port = Integer.parseInt(env("STUB_PORT", "54321"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", Main::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        log("listening on http://127.0.0.1:" + port + " (database " + DB_URL + ")");
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    static void log(String line) {
        System.out.println(Instant.now() + " " + line);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) {
        long t0 = System.nanoTime();
        int status = 500;
        try {
            Req req = new Req(ex);
            Res res;
            try {
                res = route(req);
            } catch (Exception e) {
                e.printStackTrace();
                JsonObject o = new JsonObject();
                o.addProperty("message", String.valueOf(e.getMessage()));
                res = Res.json(500, o.toString());
            }
            status = res.status;
            res.send(ex, req.method.equals("HEAD"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " ("
                    + (System.nanoTime() - t0) / 1_000_000 + " ms)");
        }
    }

    private static Res route(Req r) throws Exception {
        String p = r.path;
        // Nothing here checks the apikey header, whereas the Supabase Kong gateway rejects
        // /rest/v1 requests that come without one.
        if (p.startsWith("/rest/v1/")) return Rest.handle(r, p.substring("/rest/v1/".length()));
        if (p.startsWith("/auth/v1/")) return Auth.handle(r, p.substring("/auth/v1/".length()));
        if (p.startsWith("/storage/v1/")) return Storage.handle(r, p.substring("/storage/v1/".length()));
        if (p.startsWith("/functions/v1/")) return Functions.handle(r, p.substring("/functions/v1/".length()));
        if (p.equals("/mail")) return Auth.mail(r);
        return Res.json(404, "{\"message\":\"no Route matched with those values\"}");
    }

    /** One HTTP request: method, decoded path, decoded query pairs in order, headers and body. */
    static final class Req {
        final String method, path;
        final List<String[]> query = new ArrayList<>();
        final Headers headers;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String part : raw.split("&")) {
                    if (part.isEmpty()) continue;
                    int eq = part.indexOf('=');
                    query.add(new String[] {dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : dec(part.substring(eq + 1))});
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** A header's values joined with commas (curl and OkHttp may repeat Accept or Prefer); null if absent. */
        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : String.join(",", values);
        }

        String param(String name) {
            for (String[] kv : query) if (kv[0].equals(name)) return kv[1];
            return null;
        }

        /** The body as a JSON object (empty body: {}), whatever the Content-Type says. */
        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(s);
            if (!e.isJsonObject()) throw new IllegalArgumentException("the body must be a JSON object");
            return e.getAsJsonObject();
        }
    }

    /** One HTTP response. */
    static final class Res {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Res(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        static Res json(int status, String json) {
            return new Res(status, json.getBytes(StandardCharsets.UTF_8))
                    .header("Content-Type", "application/json; charset=utf-8");
        }

        static Res empty(int status) {
            return new Res(status, null);
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange ex, boolean head) throws IOException {
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (body == null || body.length == 0 || head || status == 204) {
                ex.sendResponseHeaders(status, -1);
            } else {
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
            }
        }
    }

    interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /**
     * Runs work in one transaction of this worker thread's connection, with request.jwt.claims set
     * to claims and, like PostgREST, the role switched to role (anon, authenticated, service_role;
     * null keeps the stand-in's own login role, as GoTrue and Storage use their own roles).
     */
    static <T> T tx(String role, String claims, Work<T> work) throws Exception {
        Connection c = CONN.get();
        if (c == null || c.isClosed()) {
            c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
            c.setAutoCommit(false);
            CONN.set(c);
        }
        try {
            try (PreparedStatement ps = c.prepareStatement(role == null
                    ? "select set_config('request.jwt.claims', ?, true)"
                    : "select set_config('request.jwt.claims', ?, true), set_config('role', ?, true)")) {
                ps.setString(1, claims);
                if (role != null) ps.setString(2, role);
                ps.execute();
            }
            T result = work.run(c);
            c.commit();
            return result;
        } catch (Exception e) {
            try {
                c.rollback();
            } catch (SQLException gone) {
                CONN.remove();
                try { c.close(); } catch (SQLException ignored) { }
            }
            throw e;
        }
    }
}
