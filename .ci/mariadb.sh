#!/usr/bin/env bash
# Installs (when missing) and starts a local MariaDB server for the MySQL storage test, then makes
# the database craftersban and the user craftersban (password craftersban) on localhost and
# 127.0.0.1. Runs as root without systemd; safe to run again.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  apt-get update
  apt-get install -y --no-install-recommends mariadb-server mariadb-client
fi
alive() { mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; }
if ! alive; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  setsid mysqld_safe --user=mysql </dev/null >/dev/null 2>&1 &
  for _ in $(seq 1 60); do alive && break; sleep 1; done
  alive || { echo "MariaDB did not start" >&2; exit 1; }
fi
mariadb --protocol=socket -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS craftersban;
CREATE USER IF NOT EXISTS 'craftersban'@'localhost' IDENTIFIED BY 'craftersban';
CREATE USER IF NOT EXISTS 'craftersban'@'127.0.0.1' IDENTIFIED BY 'craftersban';
GRANT ALL PRIVILEGES ON craftersban.* TO 'craftersban'@'localhost', 'craftersban'@'127.0.0.1';
SQL
echo "MariaDB ready: database craftersban, user craftersban"
