#!/bin/bash
# Starts the project's own MariaDB on 127.0.0.1:3307 (lower_case_table_names=1, non-strict
# sql_mode), creates the database and user that WEB-INF/configuration.xml names, and loads
# WEB-INF/sql/schema.sql and seed.sql once. Running it again is harmless.
set -e
cd "$(dirname "$0")/.."
DB_DIR=${DB_DIR:-/tmp/backoffice-mariadb}
PORT=3307
SOCK=$DB_DIR/mysqld.sock
SQL=src/main/webapp/WEB-INF/sql

if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

client() { mariadb --protocol=socket -S "$SOCK" -uroot "$@"; }

if ! mariadb-admin --protocol=socket -S "$SOCK" -uroot ping >/dev/null 2>&1; then
	if [ ! -d "$DB_DIR/data/mysql" ]; then
		mkdir -p "$DB_DIR/data"
		mariadb-install-db --user=root --datadir="$DB_DIR/data" --auth-root-authentication-method=socket \
			--lower-case-table-names=1 >"$DB_DIR/install.log" 2>&1
	fi
	mariadbd --user=root --datadir="$DB_DIR/data" --socket="$SOCK" --port=$PORT \
		--bind-address=127.0.0.1 --pid-file="$DB_DIR/mysqld.pid" --lower-case-table-names=1 \
		--sql-mode=NO_ENGINE_SUBSTITUTION --character-set-server=utf8mb4 \
		--collation-server=utf8mb4_general_ci --skip-log-bin >"$DB_DIR/mysqld.log" 2>&1 &
	for i in $(seq 1 60); do
		mariadb-admin --protocol=socket -S "$SOCK" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

client -e "CREATE DATABASE IF NOT EXISTS backoffice;
	CREATE DATABASE IF NOT EXISTS backoffice_copy;
	CREATE USER IF NOT EXISTS 'backoffice'@'127.0.0.1' IDENTIFIED BY 'backoffice';
	CREATE USER IF NOT EXISTS 'backoffice'@'localhost' IDENTIFIED BY 'backoffice';
	GRANT ALL ON backoffice.* TO 'backoffice'@'127.0.0.1';
	GRANT ALL ON backoffice.* TO 'backoffice'@'localhost';
	GRANT ALL ON backoffice_copy.* TO 'backoffice'@'127.0.0.1';
	GRANT ALL ON backoffice_copy.* TO 'backoffice'@'localhost';"
if [ -z "$(client -N backoffice -e "SHOW TABLES LIKE 'systemuser'")" ]; then
	client backoffice < $SQL/schema.sql
	client backoffice < $SQL/seed.sql
fi
echo "MariaDB ready on 127.0.0.1:$PORT, database backoffice"
