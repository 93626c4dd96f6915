#!/usr/bin/env bash
# Installs PostgreSQL where it is missing, starts it, and creates the role and database talnevo.
set -eu
if ! command -v pg_lsclusters >/dev/null; then
    apt-get update && apt-get install -y postgresql
fi
version=$(pg_lsclusters -h | awk 'NR == 1 { print $1 }')
pg_ctlcluster --skip-systemctl-redirect "$version" main status >/dev/null || pg_ctlcluster --skip-systemctl-redirect "$version" main start
sql() { su postgres -c "psql -tAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'talnevo'")" = 1 ] || sql "CREATE ROLE talnevo LOGIN PASSWORD 'talnevo'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'talnevo'")" = 1 ] || sql "CREATE DATABASE talnevo OWNER talnevo"
