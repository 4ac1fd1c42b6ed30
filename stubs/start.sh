#!/usr/bin/env bash
# Starts the local stand-in for Supabase (PostgREST + GoTrue + Storage + Functions gateway) on
# http://127.0.0.1:54321, backed by Debian's PostgreSQL:
#  1. starts the PostgreSQL cluster if it is down (creating one if the package made none);
#  2. creates Supabase's roles (anon, authenticated, service_role, and the login role authenticator
#     the stand-in connects as over TCP), drops and recreates the database `seltatra` (every run
#     starts empty) and loads stubs/auth.sql, stubs/storage.sql and supabase/schema.sql
#     (another schema file: SCHEMA=path stubs/start.sh);
#  3. builds stubs/target/supabase-stub.jar when missing or older than its sources and starts it in
#     the background (log: stubs/target/stub.log, pid: stubs/target/stub.pid), then waits for it.
# The anon key is not checked: the app's setting uses the key string `seltatra-local-anon-key`.
# Sign-in codes are not mailed: GET http://127.0.0.1:54321/mail?email=<address> returns the last one.
# Run as root (or as a user that may sudo to postgres). Stop with stubs/stop.sh.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(dirname "$STUBS")"
SCHEMA="$(cd "$ROOT" && realpath -m "${SCHEMA:-supabase/schema.sql}")"
DB=seltatra
DB_PASSWORD=seltatra-stub-password
PORT=54321
TARGET="$STUBS/target"
JAR="$TARGET/supabase-stub.jar"
mkdir -p "$TARGET"

as_postgres() {
  if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else (cd / && sudo -u postgres "$@"); fi
}
psql_db() { as_postgres psql -X -q -v ON_ERROR_STOP=1 -p "$PG_PORT" "$@"; }

[ -f "$SCHEMA" ] || { echo "start.sh: schema file $SCHEMA not found" >&2; exit 1; }

# 1. PostgreSQL
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
  PG_VERSION="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
  [ -n "$PG_VERSION" ] || { echo "start.sh: PostgreSQL is not installed (apt-get install postgresql)" >&2; exit 1; }
  pg_createcluster "$PG_VERSION" main >/dev/null
fi
read -r PG_VERSION PG_CLUSTER PG_PORT PG_STATUS _ < <(pg_lsclusters -h | sort -V | tail -n 1)
if [ "$PG_STATUS" != online ]; then
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
  touch "$TARGET/postgres-started-by-stub"
fi
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p "$PG_PORT" && break; sleep 1; done

# 2. Roles, database, schema
psql_db -d postgres -v pw="$DB_PASSWORD" <<'SQL'
set client_min_messages = warning;
do $$ begin
  if not exists (select from pg_roles where rolname = 'anon') then create role anon nologin noinherit; end if;
  if not exists (select from pg_roles where rolname = 'authenticated') then create role authenticated nologin noinherit; end if;
  if not exists (select from pg_roles where rolname = 'service_role') then create role service_role nologin noinherit bypassrls; end if;
  if not exists (select from pg_roles where rolname = 'authenticator') then create role authenticator login noinherit; end if;
end $$;
alter role authenticator with login noinherit password :'pw';
grant anon, authenticated, service_role to authenticator;
SQL
"$STUBS/stop.sh" --keep-postgres >/dev/null 2>&1 || true
psql_db -d postgres -c "set client_min_messages = warning" -c "drop database if exists $DB with (force)" -c "create database $DB"
# Supabase's privileges: the API roles use schema public and get every table, sequence and function
# the schema creates (row-level security, where the schema enables it, then decides); authenticator
# also stands for GoTrue's own role on auth.users.
psql_db -d "$DB" <<'SQL'
grant usage on schema public to anon, authenticated, service_role;
alter default privileges in schema public grant all on tables to anon, authenticated, service_role;
alter default privileges in schema public grant all on sequences to anon, authenticated, service_role;
alter default privileges in schema public grant all on functions to anon, authenticated, service_role;
SQL
psql_db -d "$DB" < "$STUBS/auth.sql"
psql_db -d "$DB" <<'SQL'
grant usage on schema auth to anon, authenticated, service_role, authenticator;
grant select, insert, update, delete on auth.users to authenticator;
-- Unlike Supabase, the API roles may read auth.users and delete from it, so the schema's functions
-- (e.g. delete_account) need no security definer for that; schema auth is not served over REST.
grant select on auth.users to anon, authenticated;
grant delete on auth.users to authenticated;
SQL
psql_db -d "$DB" < "$STUBS/storage.sql"
psql_db -d "$DB" < "$SCHEMA" || { echo "start.sh: loading $SCHEMA failed (psql's <stdin> line numbers are its lines)" >&2; exit 1; }

# 3. The server
if [ ! -f "$JAR" ] || [ -n "$(find "$STUBS/src" "$STUBS/pom.xml" -newer "$JAR" -print -quit)" ]; then
  mvn -B -q -f "$STUBS/pom.xml" package >"$TARGET/build.log" 2>&1 || { cat "$TARGET/build.log" >&2; exit 1; }
fi
STUB_DB_URL="jdbc:postgresql://127.0.0.1:$PG_PORT/$DB" STUB_DB_USER=authenticator STUB_DB_PASSWORD="$DB_PASSWORD" \
  STUB_PORT="$PORT" setsid nohup java -jar "$JAR" >"$TARGET/stub.log" 2>&1 < /dev/null &
echo $! > "$TARGET/stub.pid"
up() {
  if command -v curl >/dev/null; then curl -sf "http://127.0.0.1:$PORT/auth/v1/health" >/dev/null 2>&1
  else (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; fi
}
for _ in $(seq 1 60); do
  if up; then
    echo "Supabase stand-in on http://127.0.0.1:$PORT (database $DB, log $TARGET/stub.log)"
    exit 0
  fi
  kill -0 "$(cat "$TARGET/stub.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "start.sh: the stand-in did not start; see $TARGET/stub.log" >&2
tail -n 20 "$TARGET/stub.log" >&2 || true
exit 1
