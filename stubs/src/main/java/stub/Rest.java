// Stand-in for PostgREST 12 under /rest/v1 (schema public only):
//  GET/HEAD /<table or view>: select= with columns, *, alias:col and FK embeds alias:table!hint(cols)
//    (nested; many-to-one → object or null, one-to-many → array), filters eq/neq/gt/gte/lt/lte/
//    like/ilike/is/in (and not.), order=col.asc|desc[.nullsfirst|.nullslast], limit, offset,
//    Prefer: count=exact → Content-Range, Accept: application/vnd.pgrst.object+json → one object;
//  POST /rpc/<fn>: named JSON arguments cast to the declared argument types; scalar → JSON scalar,
//    composite → object, setof → array, void → 204.
// Each request runs as anon or authenticated with request.jwt.claims set (RLS applies), the JSON
// is built by PostgreSQL, request identifiers are checked against the catalog and quoted, values
// are bind parameters, and errors come back as {"code","message","details","hint"}.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;
import stub.Main.Req;
import stub.Main.Res;

final class Rest {
    /** A PostgREST error answer. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code, details, hint;

        ApiError(int status, String code, String message, String details, String hint) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
            this.hint = hint;
        }
    }

    static Res handle(Req r, String path) {
        boolean read = r.method.equals("GET") || r.method.equals("HEAD");
        String profile = r.header(read ? "Accept-Profile" : "Content-Profile");
        Auth.Session s = null;
        try {
            if (profile != null && !profile.isEmpty() && !profile.equals("public")) {
                throw new ApiError(406, "PGRST106", "The schema must be one of the following: public", null, null);
            }
            try {
                s = Auth.session(r);
            } catch (Auth.BadToken e) {
                throw new ApiError(401, "PGRST301", e.getMessage(), null, null);
            }
            if (path.startsWith("rpc/")) {
                // PostgREST also accepts GET for stable or immutable functions, with arguments in
                // the query string; this stub answers 405 to anything but POST.
                if (!r.method.equals("POST")) throw new ApiError(405, "PGRST101", "Only POST is supported by this stand-in for rpc", null, null);
                return rpc(r, s, path.substring(4));
            }
            // Writes to tables (POST, PATCH, PUT, DELETE) always get 405 here, while PostgREST
            // inserts, updates and deletes rows.
            if (!read) throw new ApiError(405, "PGRST000", "Table writes are not part of this stand-in: the app writes through rpc", null, null);
            return select(r, s, path);
        } catch (ApiError e) {
            return error(e.status, e.code, e.getMessage(), e.details, e.hint);
        } catch (SQLException e) {
            return pgError(e, s == null);
        } catch (IllegalArgumentException | IllegalStateException | com.google.gson.JsonParseException e) {
            return error(400, "PGRST102", "Invalid body: " + e.getMessage(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, "PGRST000", String.valueOf(e.getMessage()), null, null);
        }
    }

    // ---------------------------------------------------------------- reads

    private static Res select(Req r, Auth.Session s, String table) throws Exception {
        String prefer = String.valueOf(r.header("Prefer"));
        // planned and estimated are treated like exact: the total below is always a full count(*),
        // whereas PostgREST may answer those two with a planner estimate.
        boolean count = prefer.matches(".*count=(exact|planned|estimated).*");
        String accept = String.valueOf(r.header("Accept"));
        // Any other Accept value is answered with JSON; PostgREST also serves text/csv and answers
        // 406 to media types it cannot produce.
        boolean single = accept.contains("application/vnd.pgrst.object+json");
        return Main.tx(Auth.role(s), Auth.claims(s), c -> {
            // The catalog is read afresh inside every request, so schema changes show at once;
            // PostgREST works from a cached schema that must be reloaded to see them.
            Catalog k = Catalog.load(c);
            if (!k.cols.containsKey(table)) {
                throw new ApiError(404, "PGRST205", "Could not find the table 'public." + table + "' in the schema cache", null, null);
            }
            String sel = r.param("select");
            String columns = columns(k, table, "t0", parseSelect(sel == null || sel.isEmpty() ? "*" : sel), new int[] {0});
            List<Object> params = new ArrayList<>();
            String from = " from public." + q(table) + " t0" + where(k, table, r, params);
            String sql = "select " + columns + from + order(k, table, r.param("order"));
            // Only the limit and offset parameters page the result; a Range request header, which
            // PostgREST also honours, is ignored.
            long offset = number(r, "offset", 0);
            long limit = number(r, "limit", -1);
            if (limit >= 0) sql += " limit " + limit;
            if (offset > 0) sql += " offset " + offset;
            String body, first;
            long n;
            try (PreparedStatement ps = c.prepareStatement("select coalesce(json_agg(_stub_t), '[]')::text, count(*), (json_agg(_stub_t) -> 0)::text from (" + sql + ") _stub_t")) {
                bind(c, ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    body = rs.getString(1);
                    n = rs.getLong(2);
                    first = rs.getString(3);
                }
            }
            String total = "*";
            if (count) {
                try (PreparedStatement ps = c.prepareStatement("select count(*)" + from)) {
                    bind(c, ps, params);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        total = String.valueOf(rs.getLong(1));
                    }
                }
            }
            if (single && n != 1) {
                throw new ApiError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned", "The result contains " + n + " rows", null);
            }
            String range = n == 0 ? "*/" + total : offset + "-" + (offset + n - 1) + "/" + total;
            Res res = Res.json(200, single ? first : body).header("Content-Range", range);
            if (single) res.header("Content-Type", "application/vnd.pgrst.object+json; charset=utf-8");
            return res;
        });
    }

    private static long number(Req r, String name, long fallback) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            long n = Long.parseLong(v);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) { }
        throw new ApiError(400, "PGRST100", "\"failed to parse " + name + " parameter (" + v + ")\"", null, null);
    }

    /** One item of select=: a column (kids == null) or an embed. */
    record Item(String alias, String name, String hint, List<Item> kids) { }

    static List<Item> parseSelect(String text) {
        String s = text.replaceAll("\\s+", "");
        int[] at = {0};
        List<Item> items = parseList(s, at);
        if (at[0] != s.length()) throw badSelect(s);
        return items;
    }

    private static List<Item> parseList(String s, int[] at) {
        List<Item> out = new ArrayList<>();
        while (true) {
            int start = at[0];
            while (at[0] < s.length() && ",()".indexOf(s.charAt(at[0])) < 0) at[0]++;
            String token = s.substring(start, at[0]);
            List<Item> kids = null;
            if (at[0] < s.length() && s.charAt(at[0]) == '(') {
                at[0]++;
                kids = parseList(s, at);
                if (at[0] >= s.length() || s.charAt(at[0]) != ')') throw badSelect(s);
                at[0]++;
            }
            out.add(item(token, kids, s));
            if (at[0] < s.length() && s.charAt(at[0]) == ',') {
                at[0]++;
                continue;
            }
            return out;
        }
    }

    private static Item item(String token, List<Item> kids, String s) {
        // Casts, JSON paths and spread embeds, all accepted by PostgREST, are refused with 400
        // here.
        if (token.isEmpty() || token.contains("::") || token.contains("->") || token.startsWith("...")) {
            throw token.isEmpty() ? badSelect(s)
                    : new ApiError(400, "PGRST100", "\"" + token + "\" in select is not supported by this stand-in (no casts, JSON paths or spreads)", null, null);
        }
        String alias = null, name = token, hint = null;
        int colon = token.indexOf(':');
        if (colon >= 0) {
            alias = token.substring(0, colon);
            name = token.substring(colon + 1);
        }
        String[] parts = name.split("!");
        name = parts[0];
        for (int i = 1; i < parts.length; i++) {
            // !inner, which PostgREST uses to keep only parents that have a matching embedded row,
            // is refused; !left is accepted and acts like no modifier.
            if (kids == null || parts[i].equals("inner")) {
                throw new ApiError(400, "PGRST100", "\"" + token + "\" in select is not supported by this stand-in", null, null);
            }
            if (!parts[i].equals("left")) hint = parts[i];
        }
        if (name.equals("*") && (alias != null || kids != null)) throw badSelect(s);
        return new Item(alias, name, hint, kids);
    }

    private static ApiError badSelect(String s) {
        return new ApiError(400, "PGRST100", "\"failed to parse select parameter (" + s + ")\"", null, null);
    }

    /** The select list for items of table, read under alias a; embeds become correlated subqueries. */
    private static String columns(Catalog k, String table, String a, List<Item> items, int[] n) {
        StringBuilder sb = new StringBuilder();
        for (Item it : items) {
            if (sb.length() > 0) sb.append(", ");
            if (it.name.equals("*")) {
                sb.append(a).append(".*");
            } else if (it.kids == null) {
                k.type(table, it.name);
                sb.append(a).append('.').append(q(it.name)).append(" as ").append(q(it.alias != null ? it.alias : it.name));
            } else {
                sb.append(embed(k, table, a, it, n)).append(" as ").append(q(it.alias != null ? it.alias : it.name));
            }
        }
        return sb.toString();
    }

    private static String embed(Catalog k, String table, String a, Item it, int[] n) {
        List<Fk> fwd = new ArrayList<>(), rev = new ArrayList<>();
        // Only foreign-key constraints between tables of public are searched, so embeds through
        // views or many-to-many embeds through a junction table, both of which PostgREST resolves,
        // end in PGRST200 here.
        for (Fk f : k.fks) {
            if (it.hint != null && !f.name.equals(it.hint) && !f.srcCols.equals(List.of(it.hint)) && !f.dstCols.equals(List.of(it.hint))) continue;
            if (f.src.equals(table) && f.dst.equals(it.name)) fwd.add(f);
            if (f.dst.equals(table) && f.src.equals(it.name)) rev.add(f);
        }
        if (fwd.size() + rev.size() == 0) {
            throw new ApiError(400, "PGRST200", "Could not find a relationship between '" + table + "' and '" + it.name + "' in the schema cache",
                    "Searched for a foreign key relationship between '" + table + "' and '" + it.name + "'"
                            + (it.hint != null ? " using the hint '" + it.hint + "'" : "") + " in the schema 'public', but no matches were found.", null);
        }
        if (fwd.size() + rev.size() > 1) {
            List<String> names = new ArrayList<>();
            fwd.forEach(f -> names.add(it.name + "!" + f.name));
            rev.forEach(f -> names.add(it.name + "!" + f.name));
            throw new ApiError(300, "PGRST201", "Could not embed because more than one relationship was found for '" + table + "' and '" + it.name + "'",
                    null, "Try changing '" + it.name + "' to one of the following: " + String.join(", ", names) + ". Find the desired relationship in the 'details' key.");
        }
        boolean manyToOne = !fwd.isEmpty();
        Fk f = manyToOne ? fwd.get(0) : rev.get(0);
        String b = "t" + (++n[0]), x = "_stub_j" + n[0];
        StringBuilder on = new StringBuilder();
        for (int i = 0; i < f.srcCols.size(); i++) {
            if (i > 0) on.append(" and ");
            String src = q(f.srcCols.get(i)), dst = q(f.dstCols.get(i));
            on.append(manyToOne ? b + "." + dst + " = " + a + "." + src : b + "." + src + " = " + a + "." + dst);
        }
        String inner = "select " + columns(k, it.name, b, it.kids, n) + " from public." + q(it.name) + " " + b + " where " + on;
        boolean toOne = manyToOne || k.unique(f.src, f.srcCols);
        return toOne ? "(select to_json(" + x + ") from (" + inner + " limit 1) " + x + ")"
                : "(select coalesce(json_agg(" + x + "), '[]') from (" + inner + ") " + x + ")";
    }

    private static final Set<String> RESERVED = Set.of("select", "order", "limit", "offset", "columns", "on_conflict");
    private static final Map<String, String> OPS = Map.of("eq", "=", "neq", "<>", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=");

    private static String where(Catalog k, String table, Req r, List<Object> params) {
        List<String> conds = new ArrayList<>();
        for (String[] kv : r.query) {
            String key = kv[0], v = kv[1];
            if (RESERVED.contains(key)) continue;
            // Logical trees (or, and) and filters on embedded columns (keys with a dot) are
            // supported by PostgREST but rejected here.
            if (key.equals("or") || key.equals("and") || key.contains(".")) {
                throw new ApiError(400, "PGRST100", "\"" + key + "\" filters are not supported by this stand-in", null, null);
            }
            String type = k.type(table, key), col = "t0." + q(key), cond;
            boolean not = v.startsWith("not.");
            if (not) v = v.substring(4);
            int dot = v.indexOf('.');
            String op = dot < 0 ? v : v.substring(0, dot), val = dot < 0 ? "" : v.substring(dot + 1);
            if (dot < 0) op = "?";
            if (OPS.containsKey(op)) {
                cond = col + " " + OPS.get(op) + " ?::" + type;
                params.add(val);
            } else if (op.equals("like") || op.equals("ilike")) {
                cond = col + "::text " + op + " ?";
                params.add(val.replace('*', '%'));
            } else if (op.equals("is")) {
                String what = Map.of("null", "null", "not_null", "not null", "true", "true", "false", "false", "unknown", "unknown").get(val.toLowerCase());
                if (what == null) throw badFilter(kv);
                cond = col + " is " + what;
            } else if (op.equals("in")) {
                if (!val.startsWith("(") || !val.endsWith(")")) throw badFilter(kv);
                cond = col + " = any(?::text[]::" + type + "[])";
                params.add(inList(val.substring(1, val.length() - 1)).toArray(new String[0]));
            } else {
                throw badFilter(kv);
            }
            conds.add(not ? "not (" + cond + ")" : cond);
        }
        return conds.isEmpty() ? "" : " where " + String.join(" and ", conds);
    }

    /** The values of in.(a,b c,"d,e"): double quotes keep commas, backslash escapes. */
    private static List<String> inList(String s) {
        List<String> out = new ArrayList<>();
        if (s.isEmpty()) return out;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) cur.append(s.charAt(++i));
            else if (ch == '"') quoted = !quoted;
            else if (ch == ',' && !quoted) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    private static ApiError badFilter(String[] kv) {
        return new ApiError(400, "PGRST100", "\"failed to parse filter (" + kv[1] + ")\" (" + kv[0] + ")", null, null);
    }

    private static String order(Catalog k, String table, String order) {
        if (order == null || order.isEmpty()) return "";
        List<String> terms = new ArrayList<>();
        for (String term : order.split(",")) {
            String[] p = term.split("\\.");
            k.type(table, p[0]);
            StringBuilder t = new StringBuilder("t0.").append(q(p[0]));
            for (int i = 1; i < p.length; i++) {
                switch (p[i]) {
                    case "asc", "desc" -> t.append(' ').append(p[i]);
                    case "nullsfirst" -> t.append(" nulls first");
                    case "nullslast" -> t.append(" nulls last");
                    default -> throw new ApiError(400, "PGRST100", "\"failed to parse order (" + order + ")\"", null, null);
                }
            }
            terms.add(t.toString());
        }
        return " order by " + String.join(", ", terms);
    }

    // ---------------------------------------------------------------- rpc

    private static Res rpc(Req r, Auth.Session s, String fn) throws Exception {
        JsonObject args = r.json();
        return Main.tx(Auth.role(s), Auth.claims(s), c -> {
            Fn f = Fn.find(c, fn, args.keySet());
            List<Object> params = new ArrayList<>();
            StringBuilder call = new StringBuilder("public.").append(q(fn)).append('(');
            for (Map.Entry<String, JsonElement> e : args.entrySet()) {
                if (params.size() > 0) call.append(", ");
                call.append(q(e.getKey())).append(" => ").append(argument(f.args.get(e.getKey()), e.getValue(), params));
            }
            call.append(')');
            String sql = f.isVoid ? "select " + call
                    : f.setof ? "select coalesce(json_agg(_stub_f), '[]')::text from " + call + " _stub_f"
                    : "select to_json(_stub_f)::text from " + call + " _stub_f";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(c, ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    if (f.isVoid) return Res.empty(204);
                    String body = rs.next() ? rs.getString(1) : null;
                    return Res.json(200, body == null ? "null" : body);
                }
            }
        });
    }

    /** The SQL for one named argument: its JSON value cast to the declared type. */
    private static String argument(String type, JsonElement v, List<Object> params) {
        if (v.isJsonNull()) {
            params.add(null);
            return "?::" + type;
        }
        if (type.equals("json") || type.equals("jsonb")) {
            params.add(v.toString());
            return "?::json::" + type;
        }
        if (v.isJsonArray() && type.endsWith("[]")) {
            params.add(v.toString());
            return "array(select json_array_elements_text(?::json))::" + type;
        }
        params.add(v.isJsonPrimitive() ? v.getAsString() : v.toString());
        return "?::" + type;
    }

    /** A function of schema public: its input arguments (name → type), in order. */
    private record Fn(boolean setof, boolean isVoid, Map<String, String> args) {
        static Fn find(Connection c, String name, Set<String> keys) throws SQLException {
            List<Fn> all = new ArrayList<>(), fits = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("""
                    select p.proretset, t.typname = 'void', p.pronargdefaults,
                      coalesce((select json_agg(json_build_array(a.n, format_type(a.t, null)) order by a.o)
                        from unnest(coalesce(p.proallargtypes, p.proargtypes::oid[]), p.proargnames,
                                    coalesce(p.proargmodes, array_fill('i'::"char", array[p.pronargs::int])))
                             with ordinality a(t, n, m, o)
                        where a.m in ('i', 'b', 'v')), '[]')::text
                    from pg_proc p join pg_namespace ns on ns.oid = p.pronamespace join pg_type t on t.oid = p.prorettype
                    where ns.nspname = 'public' and p.proname = ? and p.prokind = 'f'""")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, String> args = new LinkedHashMap<>();
                        JsonArray list = JsonParser.parseString(rs.getString(4)).getAsJsonArray();
                        int required = list.size() - rs.getInt(3);
                        Set<String> need = new HashSet<>();
                        for (int i = 0; i < list.size(); i++) {
                            JsonArray a = list.get(i).getAsJsonArray();
                            String n = a.get(0).isJsonNull() ? "$" + (i + 1) : a.get(0).getAsString();
                            args.put(n, a.get(1).getAsString());
                            if (i < required) need.add(n);
                        }
                        Fn f = new Fn(rs.getBoolean(1), rs.getBoolean(2), args);
                        all.add(f);
                        if (args.keySet().containsAll(keys) && keys.containsAll(need)) fits.add(f);
                    }
                }
            }
            if (fits.size() == 1) return fits.get(0);
            String sig = "public." + name + (keys.isEmpty() ? " without parameters" : "(" + String.join(", ", keys) + ")");
            if (fits.isEmpty()) {
                throw new ApiError(404, "PGRST202", "Could not find the function " + sig + " in the schema cache",
                        "Searched for the function public." + name + (keys.isEmpty() ? " without parameters" : " with parameters " + String.join(", ", keys))
                                + ", but no matches were found in the schema cache.",
                        all.isEmpty() ? null : "Perhaps you meant to call the function public." + name + "(" + String.join(", ", all.get(0).args.keySet()) + ")");
            }
            throw new ApiError(300, "PGRST203", "Could not choose the best candidate function between overloads of " + sig, null,
                    "Try renaming the parameters or the function itself in the database so function overloading can be resolved");
        }
    }

    // ---------------------------------------------------------------- catalog, SQL and errors

    record Fk(String name, String src, List<String> srcCols, String dst, List<String> dstCols) { }

    /** The tables, views, columns, foreign keys and unique keys of schema public. */
    static final class Catalog {
        final Map<String, Map<String, String>> cols = new HashMap<>();
        final List<Fk> fks = new ArrayList<>();
        final Map<String, List<List<String>>> uniques = new HashMap<>();

        static Catalog load(Connection c) throws SQLException {
            Catalog k = new Catalog();
            try (Statement st = c.createStatement()) {
                try (ResultSet rs = st.executeQuery("""
                        select c.relname, a.attname, format_type(a.atttypid, null)
                        from pg_class c join pg_namespace n on n.oid = c.relnamespace
                          join pg_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped
                        where n.nspname = 'public' and c.relkind in ('r', 'v', 'm', 'f', 'p')""")) {
                    while (rs.next()) k.cols.computeIfAbsent(rs.getString(1), x -> new HashMap<>()).put(rs.getString(2), rs.getString(3));
                }
                try (ResultSet rs = st.executeQuery("""
                        select con.conname, sc.relname, dc.relname,
                          array(select a.attname::text from unnest(con.conkey) with ordinality k(n, o)
                                join pg_attribute a on a.attrelid = con.conrelid and a.attnum = k.n order by k.o),
                          array(select a.attname::text from unnest(con.confkey) with ordinality k(n, o)
                                join pg_attribute a on a.attrelid = con.confrelid and a.attnum = k.n order by k.o)
                        from pg_constraint con
                          join pg_class sc on sc.oid = con.conrelid join pg_namespace sn on sn.oid = sc.relnamespace
                          join pg_class dc on dc.oid = con.confrelid join pg_namespace dn on dn.oid = dc.relnamespace
                        where con.contype = 'f' and sn.nspname = 'public' and dn.nspname = 'public'""")) {
                    while (rs.next()) {
                        k.fks.add(new Fk(rs.getString(1), rs.getString(2), strings(rs, 4), rs.getString(3), strings(rs, 5)));
                    }
                }
                try (ResultSet rs = st.executeQuery("""
                        select c.relname, array(select a.attname::text from unnest(i.indkey::int2[]) k(n)
                                                join pg_attribute a on a.attrelid = c.oid and a.attnum = k.n)
                        from pg_index i join pg_class c on c.oid = i.indrelid join pg_namespace n on n.oid = c.relnamespace
                        where n.nspname = 'public' and i.indisunique and i.indpred is null""")) {
                    while (rs.next()) k.uniques.computeIfAbsent(rs.getString(1), x -> new ArrayList<>()).add(strings(rs, 2));
                }
            }
            return k;
        }

        private static List<String> strings(ResultSet rs, int i) throws SQLException {
            return Arrays.asList((String[]) rs.getArray(i).getArray());
        }

        /** The column's type; a PostgreSQL-like 42703 error when the column does not exist. */
        String type(String table, String column) {
            String t = cols.get(table).get(column);
            if (t == null) throw new ApiError(400, "42703", "column " + table + "." + column + " does not exist", null, null);
            return t;
        }

        boolean unique(String table, List<String> columns) {
            for (List<String> u : uniques.getOrDefault(table, List.of())) {
                if (new HashSet<>(u).equals(new HashSet<>(columns))) return true;
            }
            return false;
        }
    }

    static String q(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static void bind(Connection c, PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            if (p == null) ps.setNull(i + 1, Types.VARCHAR);
            else if (p instanceof String[] a) ps.setArray(i + 1, c.createArrayOf("text", a));
            else ps.setString(i + 1, (String) p);
        }
    }

    static Res error(int status, String code, String message, String details, String hint) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("details", details == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(details));
        o.add("hint", hint == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(hint));
        return Res.json(status, o.toString());
    }

    /** A PostgreSQL error as PostgREST answers it (its SQLSTATE → HTTP status table). */
    static Res pgError(SQLException e, boolean anon) {
        ServerErrorMessage m = e instanceof PSQLException p ? p.getServerErrorMessage() : null;
        String state = e.getSQLState() == null ? "XX000" : e.getSQLState();
        return error(httpStatus(state, anon), state, m != null ? m.getMessage() : e.getMessage(),
                m != null ? m.getDetail() : null, m != null ? m.getHint() : null);
    }

    static int httpStatus(String state, boolean anon) {
        if (state.startsWith("PT")) {
            try {
                return Integer.parseInt(state.substring(2));
            } catch (NumberFormatException ignored) { }
        }
        switch (state) {
            case "23503", "23505": return 409;
            case "25006": return 405;
            case "42883", "42P01": return 404;
            case "42501": return anon ? 401 : 403;
            case "P0001": return 400;
            default: break;
        }
        String cls = state.substring(0, 2);
        switch (cls) {
            case "08", "53": return 503;
            case "0L", "0P", "28": return 403;
            case "54": return 413;
            case "09", "25", "2D", "38", "39", "3B", "40", "55", "57", "58", "F0", "HV", "P0", "XX": return 500;
            default: return 400;
        }
    }
}
