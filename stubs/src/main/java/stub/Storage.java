// Stand-in for Supabase Storage under /storage/v1: upload (POST /object/<bucket>/<path>, x-upsert),
// signed URLs (POST /object/sign/<bucket>/<path> {"expiresIn":n}) and the signed download
// (GET /object/sign/<bucket>/<path>?token=…, no key needed). Objects and their bytes are rows of
// storage.objects (storage.sql); uploads and signing run as the caller (role authenticated or anon,
// request.jwt.claims set) so the row-level security policies of storage.objects decide, the bucket's
// size limit and MIME types are checked as Storage does, and errors use Storage's body
// {"statusCode":"<code>","error":…,"message":…} with HTTP 400.
package stub;

import com.google.gson.JsonObject;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import stub.Main.Req;
import stub.Main.Res;

final class Storage {
    private record Signed(String bucket, String name, long expiresAt) { }

    private static final Map<String, Signed> SIGNED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A Storage error answer. */
    private static final class Fail extends Exception {
        final Res res;

        Fail(String statusCode, String error, String message) {
            super(message);
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", statusCode);
            o.addProperty("error", error);
            o.addProperty("message", message);
            res = Res.json(400, o.toString());
        }
    }

    static Res handle(Req r, String path) throws Exception {
        try {
            boolean sign = path.startsWith("object/sign/");
            String rest = path.substring(sign ? "object/sign/".length() : path.startsWith("object/") ? "object/".length() : 0);
            int slash = rest.indexOf('/');
            if (!path.startsWith("object/") || slash <= 0 || slash == rest.length() - 1) {
                throw new Fail("404", "not_found", "Route " + r.method + ":/" + path + " not found");
            }
            String bucket = rest.substring(0, slash), name = rest.substring(slash + 1);
            if (sign && r.method.equals("POST")) return sign(r, bucket, name);
            if (sign && (r.method.equals("GET") || r.method.equals("HEAD"))) return download(r, bucket, name);
            if (!sign && (r.method.equals("POST") || r.method.equals("PUT"))) return upload(r, bucket, name);
            throw new Fail("404", "not_found", "Route " + r.method + ":/" + path + " not found");
        } catch (Fail f) {
            return f.res;
        } catch (IllegalArgumentException | IllegalStateException | com.google.gson.JsonParseException e) {
            return new Fail("400", "Bad Request", "Invalid body: " + e.getMessage()).res;
        } catch (SQLException e) {
            String state = String.valueOf(e.getSQLState());
            if (state.equals("23505")) return new Fail("409", "Duplicate", "The resource already exists").res;
            if (state.equals("42501")) return new Fail("403", "Unauthorized", "new row violates row-level security policy").res;
            return new Fail("500", "internal", String.valueOf(e.getMessage())).res;
        }
    }

    private static Auth.Session caller(Req r) throws Fail {
        try {
            return Auth.session(r);
        } catch (Auth.BadToken e) {
            throw new Fail("403", "Unauthorized", e.getMessage());
        }
    }

    private static Res upload(Req r, String bucket, String name) throws Exception {
        Auth.Session s = caller(r);
        boolean upsert = r.method.equals("PUT") || "true".equalsIgnoreCase(r.header("x-upsert"));
        String type = r.header("Content-Type") == null ? "application/octet-stream" : r.header("Content-Type");
        String mime = type.split(";")[0].trim().toLowerCase();
        byte[] data = r.body;
        String id = Main.tx(Auth.role(s), Auth.claims(s), c -> {
            try (PreparedStatement ps = c.prepareStatement("select file_size_limit, allowed_mime_types from storage.buckets where id = ?")) {
                ps.setString(1, bucket);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new Fail("404", "Bucket not found", "Bucket not found");
                    long limit = rs.getLong(1);
                    if (!rs.wasNull() && data.length > limit) {
                        throw new Fail("413", "Payload too large", "receipt_too_large: The object exceeded the maximum allowed size");
                    }
                    Array allowed = rs.getArray(2);
                    if (allowed != null && !allowedMime(mime, (String[]) allowed.getArray())) {
                        throw new Fail("415", "invalid_mime_type", "receipt_type: mime type " + mime + " is not supported");
                    }
                }
            }
            String sql = "insert into storage.objects (bucket_id, name, owner, content_type, size, data) values (?, ?, auth.uid(), ?, ?, ?)"
                    + (upsert ? " on conflict (bucket_id, name) do update set owner = excluded.owner, content_type = excluded.content_type,"
                            + " size = excluded.size, data = excluded.data, updated_at = now()" : "")
                    + " returning id::text";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, bucket);
                ps.setString(2, name);
                ps.setString(3, type);
                ps.setLong(4, data.length);
                ps.setBytes(5, data);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getString(1);
                }
            }
        });
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        o.addProperty("Key", bucket + "/" + name);
        return Res.json(200, o.toString());
    }

    private static boolean allowedMime(String mime, String[] allowed) {
        for (String a : allowed) {
            String p = a.toLowerCase();
            if (p.equals(mime) || p.endsWith("/*") && mime.startsWith(p.substring(0, p.length() - 1))) return true;
        }
        return false;
    }

    private static Res sign(Req r, String bucket, String name) throws Exception {
        Auth.Session s = caller(r);
        JsonObject b = r.json();
        if (!b.has("expiresIn") || !b.get("expiresIn").isJsonPrimitive()) {
            throw new Fail("400", "Bad Request", "body must have required property 'expiresIn'");
        }
        long seconds = b.get("expiresIn").getAsLong();
        boolean found = Main.tx(Auth.role(s), Auth.claims(s), c -> {
            try (PreparedStatement ps = c.prepareStatement("select 1 from storage.objects where bucket_id = ? and name = ?")) {
                ps.setString(1, bucket);
                ps.setString(2, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
        if (!found) throw new Fail("404", "not_found", "Object not found");
        byte[] t = new byte[24];
        RANDOM.nextBytes(t);
        // The token is 24 random bytes in hex, remembered only in the in-process SIGNED map,
        // unlike Supabase Storage, where the token is a signed JWT that itself carries the object
        // path and expiry. Here a signed URL stops working once the process restarts, and map
        // entries are never removed, even after they expire.
        String token = HexFormat.of().formatHex(t);
        SIGNED.put(token, new Signed(bucket, name, Instant.now().getEpochSecond() + seconds));
        StringBuilder url = new StringBuilder("/object/sign/").append(encode(bucket));
        for (String segment : name.split("/", -1)) url.append('/').append(encode(segment));
        JsonObject o = new JsonObject();
        o.addProperty("signedURL", url + "?token=" + token);
        return Res.json(200, o.toString());
    }

    private static Res download(Req r, String bucket, String name) throws Exception {
        String token = r.param("token");
        if (token == null) throw new Fail("400", "InvalidJWT", "Missing token");
        Signed sg = SIGNED.get(token);
        if (sg == null || !sg.bucket.equals(bucket) || !sg.name.equals(name)) throw new Fail("400", "InvalidJWT", "invalid signature");
        if (sg.expiresAt < Instant.now().getEpochSecond()) throw new Fail("400", "InvalidJWT", "\"exp\" claim timestamp check failed");
        Object[] object = Main.tx("service_role", "{\"role\":\"service_role\"}", c -> {
            try (PreparedStatement ps = c.prepareStatement("select content_type, data from storage.objects where bucket_id = ? and name = ?")) {
                ps.setString(1, bucket);
                ps.setString(2, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new Object[] {rs.getString(1), rs.getBytes(2)} : null;
                }
            }
        });
        if (object == null) throw new Fail("404", "not_found", "Object not found");
        return new Res(200, (byte[]) object[1]).header("Content-Type", (String) object[0]).header("Cache-Control", "no-cache");
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
