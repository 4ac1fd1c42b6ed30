// Stand-in for Supabase Edge Functions under /functions/v1: the one function the app calls,
// delete-account. Its logic lives in the database: it runs `select public.delete_account()` as the
// caller (role authenticated, request.jwt.claims set), then forgets the caller's tokens.
package stub;

import com.google.gson.JsonObject;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import stub.Main.Req;
import stub.Main.Res;

final class Functions {
    static Res handle(Req r, String name) throws Exception {
        // Only delete-account is served here; the Supabase Edge Functions gateway would run
        // whatever functions are deployed under their own names.
        if (!name.equals("delete-account")) {
            return Res.json(404, "{\"code\":\"NOT_FOUND\",\"message\":\"Requested function was not found\"}");
        }
        if (!r.method.equals("POST")) return Res.json(405, "{\"error\":\"method_not_allowed\"}");
        Auth.Session s;
        try {
            s = Auth.session(r);
        } catch (Auth.BadToken e) {
            return Res.json(401, "{\"code\":401,\"message\":\"Invalid JWT\"}");
        }
        if (s == null) return reply(401, "not_signed_in");
        boolean confirmed;
        try {
            JsonObject body = r.json();    // sent as text/plain by supabase-kt: parsed whatever the Content-Type
            confirmed = body.has("confirm") && body.get("confirm").isJsonPrimitive() && "delete".equals(body.get("confirm").getAsString());
        } catch (RuntimeException e) {
            return reply(400, "invalid_body");
        }
        if (!confirmed) return reply(400, "confirm_required");
        try {
            Main.tx(Auth.role(s), Auth.claims(s), c -> {
                try (PreparedStatement ps = c.prepareStatement("select public.delete_account()")) {
                    ps.execute();
                }
                return null;
            });
        } catch (SQLException e) {
            Main.log("delete-account failed for " + s.userId() + ": " + e.getMessage());
            return reply(400, String.valueOf(e.getMessage()));
        }
        Auth.forgetUser(s.userId());
        return Res.json(200, "{\"deleted\":true}");
    }

    private static Res reply(int status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return Res.json(status, o.toString());
    }
}
