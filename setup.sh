#!/usr/bin/env bash
# Installs and starts MariaDB where it is missing, then creates the server's database (fleet_db,
# kept if it exists), the tests' own database (fleet_test, made anew), their user and the schema.
# Run as root on Debian.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb -e "SELECT 1" >/dev/null 2>&1 || service mariadb start

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS fleet_db;
DROP DATABASE IF EXISTS fleet_test;
CREATE DATABASE fleet_test;
CREATE USER IF NOT EXISTS 'fleetUser'@'localhost' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL PRIVILEGES ON fleet_db.* TO 'fleetUser'@'localhost';
GRANT ALL PRIVILEGES ON fleet_test.* TO 'fleetUser'@'localhost';
SQL
mariadb fleet_db < src/main/resources/schema.sql
mariadb fleet_test < src/main/resources/schema.sql
