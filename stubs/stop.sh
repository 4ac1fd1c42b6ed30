#!/usr/bin/env bash
# Stops the Supabase stand-in started by stubs/start.sh (its pid is in stubs/target/stub.pid), and
# the PostgreSQL cluster too when start.sh was the one that started it (unless --keep-postgres).
set -uo pipefail

TARGET="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/target"
if [ -f "$TARGET/stub.pid" ]; then
  pid="$(cat "$TARGET/stub.pid")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$TARGET/stub.pid"
  echo "Supabase stand-in stopped"
fi
if [ "${1:-}" != --keep-postgres ] && [ -f "$TARGET/postgres-started-by-stub" ]; then
  read -r version cluster _ < <(pg_lsclusters -h | sort -V | tail -n 1)
  pg_ctlcluster "$version" "$cluster" stop && rm -f "$TARGET/postgres-started-by-stub"
fi
exit 0
