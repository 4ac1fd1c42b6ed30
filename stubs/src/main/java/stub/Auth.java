// Stand-in for GoTrue (Supabase Auth) under /auth/v1: e-mail OTP sign-in (POST /otp, POST /verify),
// POST /token (grant_type=refresh_token; grant_type=password answers "invalid credentials", since no
// user here has a password), GET /user and POST /logout. Codes are not mailed: they go into a mailbox
// that GET /mail?email=… serves, and into the log. Users are rows of auth.users (auth.sql); sessions
// are opaque random tokens kept in memory (supabase-kt never decodes the access token).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import stub.Main.Req;
import stub.Main.Res;

final class Auth {
    static final long TOKEN_TTL = Long.parseLong(Main.env("STUB_TOKEN_TTL", "3600"));
    static final long CODE_TTL = 3600;
    private static final String AT = "sb_at_", RT = "sb_rt_";
    private static final SecureRandom RANDOM = new SecureRandom();

    record Session(String sid, String userId, String email, String access, String refresh, long expiresAt) { }
    record User(String id, String email, Instant createdAt) { }
    record Mail(String email, String code, Instant sentAt, boolean used) { }

    private static final Map<String, Session> BY_ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, Session> BY_REFRESH = new ConcurrentHashMap<>();
    private static final Map<String, Mail> MAILBOX = new ConcurrentHashMap<>();

    static final class BadToken extends Exception {
        BadToken(String message) { super(message); }
    }

    /**
     * The caller's session from "Authorization: Bearer …": null for the anon key (any token that is
     * not one of ours, or no header); BadToken for one of ours that expired or was revoked.
     */
    static Session session(Req r) throws BadToken {
        String token = bearer(r);
        if (token == null) return null;
        Session s = BY_ACCESS.get(token);
        if (s == null) {
            // Unlike PostgREST, which checks every bearer token as a signed JWT and refuses one
            // that does not verify, this stub lets any value it did not issue and that lacks the
            // sb_at_ prefix through as the anon key.
            if (token.startsWith(AT)) throw new BadToken("JWT invalid");
            return null;
        }
        if (s.expiresAt < now()) throw new BadToken("JWT expired");
        return s;
    }

    static String role(Session s) {
        return s == null ? "anon" : "authenticated";
    }

    /** request.jwt.claims as PostgREST sets them: {"role":"anon"} for the anon key. */
    static String claims(Session s) {
        // GoTrue's access token also carries claims such as iat, iss, aal, amr, app_metadata and
        // user_metadata; here the claims hold only these few, so SQL that reads the others gets
        // null.
        JsonObject o = new JsonObject();
        if (s != null) {
            o.addProperty("sub", s.userId);
            o.addProperty("email", s.email);
            o.addProperty("aud", "authenticated");
            o.addProperty("exp", s.expiresAt);
            o.addProperty("session_id", s.sid);
        }
        o.addProperty("role", role(s));
        return o.toString();
    }

    /** Forgets every token of a user (after the account is deleted). */
    static void forgetUser(String userId) {
        BY_ACCESS.values().removeIf(s -> s.userId.equals(userId));
        BY_REFRESH.values().removeIf(s -> s.userId.equals(userId));
    }

    static Res handle(Req r, String path) throws Exception {
        try {
            return route(r, path);
        } catch (IllegalArgumentException | IllegalStateException | com.google.gson.JsonParseException e) {
            return error(400, "bad_json", "Could not parse request body as JSON: " + e.getMessage());
        }
    }

    private static Res route(Req r, String path) throws Exception {
        String m = r.method;
        switch (path) {
            case "health": return Res.json(200, "{\"name\":\"GoTrue\",\"description\":\"stand-in\"}");
            case "otp": if (m.equals("POST")) return otp(r); break;
            case "verify": if (m.equals("POST")) return verify(r); break;
            case "token": if (m.equals("POST")) return token(r); break;
            case "user": if (m.equals("GET")) return user(r); break;
            case "logout": if (m.equals("POST")) return logout(r); break;
            default: return error(404, "not_found", "Not found: /auth/v1/" + path);
        }
        return error(405, "method_not_allowed", "Method not allowed");
    }

    /** GET /mail?email=… : the last code sent to that address; without email, every address's. */
    static Res mail(Req r) {
        String email = r.param("email");
        if (email == null) {
            JsonArray all = new JsonArray();
            MAILBOX.values().forEach(x -> all.add(mailJson(x)));
            return Res.json(200, all.toString());
        }
        Mail x = MAILBOX.get(email.trim().toLowerCase(Locale.ROOT));
        if (x == null) return Res.json(404, "{\"email\":" + new com.google.gson.JsonPrimitive(email) + ",\"code\":null}");
        return Res.json(200, mailJson(x).toString());
    }

    private static JsonObject mailJson(Mail x) {
        JsonObject o = new JsonObject();
        o.addProperty("email", x.email);
        o.addProperty("code", x.code);
        o.addProperty("sent_at", x.sentAt.toString());
        o.addProperty("used", x.used);
        return o;
    }

    // POST /otp {"create_user":true,"email":"a@b.c"}: creates the user if new, mails a 6-digit code.
    private static Res otp(Req r) throws Exception {
        JsonObject b = r.json();
        String email = normalize(str(b, "email"));
        if (email == null) return error(422, "validation_failed", "Only an email address is supported by this stand-in");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(400, "validation_failed", "Unable to validate email address: invalid format");
        }
        boolean create = !b.has("create_user") || b.get("create_user").getAsBoolean();
        boolean known = Main.tx(null, "{}", c -> {
            if (findUser(c, "email", email) != null) return true;
            if (!create) return false;
            try (PreparedStatement ps = c.prepareStatement("insert into auth.users (email) values (?) on conflict (email) do nothing")) {
                ps.setString(1, email);
                ps.executeUpdate();
            }
            return true;
        });
        if (!known) return error(422, "otp_disabled", "Signups not allowed for otp");
        // GoTrue refuses a new code for the same address until a minimum interval has passed; this
        // stub issues one on every request, and the new code replaces the old one at once.
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        MAILBOX.put(email, new Mail(email, code, Instant.now().truncatedTo(ChronoUnit.MICROS), false));
        Main.log("MAIL to " + email + ": your sign-in code is " + code);
        return Res.json(200, "{}");
    }

    // POST /verify {"type":"email","token":"123456","email":"a@b.c"} -> a session.
    private static Res verify(Req r) throws Exception {
        JsonObject b = r.json();
        String email = normalize(str(b, "email")), token = str(b, "token");
        Mail x = email == null ? null : MAILBOX.get(email);
        if (x == null || x.used || token == null || !x.code.equals(token.trim())
                || x.sentAt.plusSeconds(CODE_TTL).isBefore(Instant.now())
                || !MAILBOX.replace(email, x, new Mail(x.email, x.code, x.sentAt, true))) {
            return error(403, "otp_expired", "Token has expired or is invalid");
        }
        User u = Main.tx(null, "{}", c -> findUser(c, "email", email));
        if (u == null) return error(403, "otp_expired", "Token has expired or is invalid");
        return issue(u, newToken(""));
    }

    // POST /token?grant_type=refresh_token {"refresh_token":"…"} (rotates the pair) or grant_type=password.
    private static Res token(Req r) throws Exception {
        String grant = String.valueOf(r.param("grant_type"));
        JsonObject b = r.json();
        if (grant.equals("password")) return error(400, "invalid_credentials", "Invalid login credentials");
        if (!grant.equals("refresh_token")) return error(400, "validation_failed", "Unsupported grant type: " + grant);
        String rt = str(b, "refresh_token");
        // Removing the token makes each refresh token single-use; GoTrue instead accepts a
        // just-rotated refresh token again within a short reuse interval.
        Session old = rt == null ? null : BY_REFRESH.remove(rt);
        if (old == null) return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
        User u = Main.tx(null, "{}", c -> findUser(c, "id", old.userId));
        if (u == null) return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
        return issue(u, old.sid);
    }

    private static Res user(Req r) throws Exception {
        Session s;
        try {
            s = session(r);
        } catch (BadToken e) {
            return error(403, "bad_jwt", "invalid JWT: " + e.getMessage());
        }
        if (s == null) return error(403, "bad_jwt", "invalid claim: missing sub claim");
        User u = Main.tx(null, "{}", c -> findUser(c, "id", s.userId));
        if (u == null) return error(403, "user_not_found", "User from sub claim in JWT does not exist");
        return Res.json(200, userJson(u).toString());
    }

    // POST /logout?scope=local|global|others: revokes the session's tokens; always 204.
    private static Res logout(Req r) {
        // GoTrue requires a valid access token for logout and answers an error without one; here a
        // missing or unknown token still gives 204.
        String token = bearer(r);
        Session s = token == null ? null : BY_ACCESS.get(token);
        if (s != null) {
            String scope = String.valueOf(r.param("scope"));
            java.util.function.Predicate<Session> gone = scope.equals("global") ? x -> x.userId.equals(s.userId)
                    : scope.equals("others") ? x -> x.userId.equals(s.userId) && !x.sid.equals(s.sid)
                    : x -> x.sid.equals(s.sid);
            BY_ACCESS.values().removeIf(gone);
            BY_REFRESH.values().removeIf(gone);
        }
        return Res.empty(204);
    }

    private static Res issue(User u, String sid) {
        Session s = new Session(sid, u.id, u.email, newToken(AT), newToken(RT), now() + TOKEN_TTL);
        BY_ACCESS.put(s.access, s);
        BY_REFRESH.put(s.refresh, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_TTL);
        o.addProperty("expires_at", s.expiresAt);
        o.addProperty("refresh_token", s.refresh);
        o.add("user", userJson(u));
        return Res.json(200, o.toString());
    }

    private static JsonObject userJson(User u) {
        String created = u.createdAt.toString(), now = Instant.now().truncatedTo(ChronoUnit.MICROS).toString();
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("aud", "authenticated");
        o.addProperty("role", "authenticated");
        o.addProperty("email", u.email);
        o.addProperty("email_confirmed_at", created);
        o.addProperty("phone", "");
        o.addProperty("confirmed_at", created);
        // Set to the current time on every response, whereas GoTrue reports the stored time of the
        // last sign-in.
        o.addProperty("last_sign_in_at", now);
        JsonObject app = new JsonObject();
        app.addProperty("provider", "email");
        JsonArray providers = new JsonArray();
        providers.add("email");
        app.add("providers", providers);
        o.add("app_metadata", app);
        o.add("user_metadata", new JsonObject());
        // Always empty in this stub, whereas GoTrue lists the user's email identity.
        o.add("identities", new JsonArray());
        o.addProperty("created_at", created);
        o.addProperty("updated_at", now);
        o.addProperty("is_anonymous", false);
        return o;
    }

    private static User findUser(java.sql.Connection c, String by, String value) throws Exception {
        String sql = "select id::text, email, created_at from auth.users where "
                + (by.equals("id") ? "id = ?::uuid" : "email = ?");
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new User(rs.getString(1), rs.getString(2), rs.getObject(3, OffsetDateTime.class).toInstant());
            }
        }
    }

    /** GoTrue's error body: {"code":status,"error_code":…,"msg":…}. */
    static Res error(int status, String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("error_code", code);
        o.addProperty("msg", msg);
        return Res.json(status, o.toString());
    }

    private static String bearer(Req r) {
        String a = r.header("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return a.substring(7).trim();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String normalize(String email) {
        return email == null || email.isBlank() ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newToken(String prefix) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }
}
