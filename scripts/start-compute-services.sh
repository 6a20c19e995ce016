#!/usr/bin/env bash
# Starts the local services the compute jobs (002_bi) run against and loads their schema and sample data:
#   - MariaDB (Debian's mariadb-server) on 127.0.0.1:3306, databases bi, hive, ammp, user bi/bi;
#   - the Impala stand-in (stubs/impala: Spark's Thrift Server) on jdbc:hive2://127.0.0.1:10000/default,
#     its Hive metastore in the MariaDB database hive;
#   - the project of the no-timezone compute family (sqlbase-compute.properties): MariaDB bi_compute and Impala
#     database compute, each loaded as bi/default and then given that family's layout (schema/*/bi_compute|compute);
#   - the Adjust KPI stand-in (stubs/adjust) on http://127.0.0.1:18090/kpis/v1/;
#   - likewise the projects of the older computev2 and computev3 offline layouts (sqlbase-computev2-offline.properties,
#     sqlbase-computev3-offline.properties): bi_computev2_offline/computev2_offline, bi_computev3_offline/computev3_offline,
#     and special_handle.CleanAdevent's (sqlbase-special-handle.properties): bi_special_handle/special_handle.
# Re-runnable: the databases, the stand-in's warehouse and the stand-in itself are dropped and started afresh.
# Runs as root (installs mariadb-server with apt-get when missing).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUB=$ROOT/stubs/impala
WORK=$STUB/work
SCHEMA=$ROOT/002_bi/src/main/resources/schema
# SAMPLE_DIR=/some/empty/dir loads the schema only
SAMPLE=${SAMPLE_DIR:-$ROOT/002_bi/src/test/resources/sample}
DATABASES="bi hive ammp bi_compute bi_computev2_offline bi_computev3_offline bi_special_handle"
IMPALA_URL=jdbc:hive2://127.0.0.1:10000/default

log() { echo "[services] $*"; }

# ---- MariaDB ------------------------------------------------------------------------------------------
if ! command -v mariadbd >/dev/null 2>&1; then
    log "installing mariadb-server"
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    log "starting MariaDB"
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    # no systemd here: mysqld_safe in the background, its log in /var/log/mysql/
    nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &
    for _ in $(seq 1 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin ping >/dev/null
fi
log "MariaDB is up"

# ---- stop a running stand-in before its metastore database is dropped ---------------------------------
mkdir -p "$WORK"
if [ -f "$WORK/impala.pid" ] && kill -0 "$(cat "$WORK/impala.pid")" 2>/dev/null; then
    log "stopping the running Impala stand-in (pid $(cat "$WORK/impala.pid"))"
    kill "$(cat "$WORK/impala.pid")"
    for _ in $(seq 1 30); do
        kill -0 "$(cat "$WORK/impala.pid")" 2>/dev/null || break
        sleep 1
    done
fi
rm -f "$WORK/impala.pid"
rm -rf "$WORK/warehouse"

# ---- databases, user, MySQL schema and sample data ---------------------------------------------------
{
    for db in $DATABASES; do
        echo "DROP DATABASE IF EXISTS \`$db\`;"
    done
    echo "CREATE DATABASE bi DEFAULT CHARACTER SET utf8mb4;"
    echo "CREATE DATABASE bi_compute DEFAULT CHARACTER SET utf8mb4;"
    echo "CREATE DATABASE bi_computev2_offline DEFAULT CHARACTER SET utf8mb4;"
    echo "CREATE DATABASE bi_computev3_offline DEFAULT CHARACTER SET utf8mb4;"
    echo "CREATE DATABASE bi_special_handle DEFAULT CHARACTER SET utf8mb4;"
    echo "CREATE DATABASE ammp DEFAULT CHARACTER SET utf8mb4;"
    # the metastore's keys are long varchars: latin1 keeps them under the index size limit
    echo "CREATE DATABASE hive DEFAULT CHARACTER SET latin1;"
    echo "CREATE USER IF NOT EXISTS 'bi'@'localhost' IDENTIFIED BY 'bi';"
    echo "CREATE USER IF NOT EXISTS 'bi'@'127.0.0.1' IDENTIFIED BY 'bi';"
    for db in $DATABASES; do
        echo "GRANT ALL PRIVILEGES ON \`$db\`.* TO 'bi'@'localhost';"
        echo "GRANT ALL PRIVILEGES ON \`$db\`.* TO 'bi'@'127.0.0.1';"
    done
    echo "FLUSH PRIVILEGES;"
} | mariadb

sql_files() {  # <folder>: its *.sql in name order
    [ -d "$1" ] && find "$1" -maxdepth 1 -name '*.sql' | LC_ALL=C sort
    return 0
}
load_mysql() {  # <db> <folder>
    local f
    for f in $(sql_files "$2"); do
        mariadb --default-character-set=utf8mb4 "$1" < "$f" || { log "loading $f into $1 failed"; exit 1; }
        log "loaded $f into $1"
    done
}
folders() {  # <db>: a project's bi_<name> takes bi's files, then its own
    case "$1" in bi_*) echo "bi $1" ;; *) echo "$1" ;; esac
}
for db in $DATABASES; do
    for f in $(folders "$db"); do load_mysql "$db" "$SCHEMA/mysql/$f"; done
done
for db in $DATABASES; do
    for f in $(folders "$db"); do load_mysql "$db" "$SAMPLE/mysql/$f"; done
done

# ---- the Impala stand-in -----------------------------------------------------------------------------
STAMP=$STUB/target/.built
if [ ! -f "$STAMP" ] || [ -n "$(find "$STUB/src" "$STUB/pom.xml" -newer "$STAMP" -type f)" ]; then
    log "building the Impala stand-in (stubs/impala; the first time Maven fetches Spark, ~250 MB)"
    rm -rf "$STUB/lib"
    (cd "$STUB" && mvn -q -B compile dependency:copy-dependencies -DoutputDirectory=lib -DincludeScope=runtime)
    touch "$STAMP"
fi
CP="$STUB/target/classes:$STUB/lib/*"
JAVA_OPENS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED
 --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED
 --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED
 --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED
 --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED
 --add-opens=java.base/sun.nio.cs=ALL-UNNAMED --add-opens=java.base/sun.security.action=ALL-UNNAMED
 --add-opens=java.base/sun.util.calendar=ALL-UNNAMED -Djdk.reflect.useDirectMethodHandle=false"

# Settings: one shared session (functions registered at start are seen by every connection); UTC timestamps
# as Impala's from_unixtime; the metastore in MariaDB `hive`, loaded in its own class loader (metastore.jars=path)
# so that it does not share DataNucleus' static state with the Thrift server's in-memory Derby execution
# metastore (they would re-create each other's store on every session); tables/columns auto-created without
# foreign keys (DataNucleus' ALTER TABLE ... ADD FOREIGN KEY deadlocks on MariaDB's metadata locks); inserts
# through the Hive writer, which allows `insert overwrite` of a table the query reads, as Impala does; a small
# reusable pool of statement threads; no file listing cache (a partition rewritten by one job is read afresh).
log "starting the Impala stand-in (log: $WORK/impala.log)"
cd "$WORK"
# shellcheck disable=SC2086
nohup java -Xmx2g $JAVA_OPENS -Duser.timezone=UTC -Dderby.system.home="$WORK" \
    -Dspark.master='local[4]' \
    -Dspark.ui.enabled=false \
    -Dspark.sql.shuffle.partitions=4 \
    -Dspark.sql.session.timeZone=UTC \
    -Dspark.sql.warehouse.dir="$WORK/warehouse" \
    -Dspark.sql.hive.thriftServer.singleSession=true \
    -Dspark.hadoop.hive.server2.thrift.bind.host=127.0.0.1 \
    -Dspark.hadoop.hive.server2.thrift.port=10000 \
    -Dspark.hadoop.hive.server2.async.exec.threads=16 \
    -Dspark.hadoop.hive.server2.async.exec.keepalive.time=86400 \
    -Dspark.sql.hive.metastore.version=2.3.9 \
    -Dspark.sql.hive.metastore.jars=path \
    -Dspark.sql.hive.metastore.jars.path="file://$STUB/lib/*.jar" \
    -Dspark.hadoop.hive.exec.dynamic.partition.mode=nonstrict \
    -Dspark.sql.hive.convertInsertingPartitionedTable=false \
    -Dspark.sql.hive.convertInsertingUnpartitionedTable=false \
    -Dspark.sql.hive.filesourcePartitionFileCacheSize=0 \
    -Dspark.hadoop.javax.jdo.option.ConnectionURL='jdbc:mysql://127.0.0.1:3306/hive?useSSL=false' \
    -Dspark.hadoop.javax.jdo.option.ConnectionDriverName=com.mysql.jdbc.Driver \
    -Dspark.hadoop.javax.jdo.option.ConnectionUserName=bi \
    -Dspark.hadoop.javax.jdo.option.ConnectionPassword=bi \
    -Dspark.hadoop.datanucleus.schema.autoCreateTables=true \
    -Dspark.hadoop.datanucleus.schema.autoCreateColumns=true \
    -Dspark.hadoop.datanucleus.schema.autoCreateConstraints=false \
    -Dspark.hadoop.hive.metastore.schema.verification=false \
    -cp "$CP" stubs.impala.ImpalaStandIn > "$WORK/impala.log" 2>&1 &
echo $! > "$WORK/impala.pid"
cd "$ROOT"

for _ in $(seq 1 180); do
    grep -q "impala stand-in ready" "$WORK/impala.log" 2>/dev/null && break
    kill -0 "$(cat "$WORK/impala.pid")" 2>/dev/null || { tail -50 "$WORK/impala.log"; log "the Impala stand-in died"; exit 1; }
    sleep 1
done
grep -q "impala stand-in ready" "$WORK/impala.log" || { tail -50 "$WORK/impala.log"; log "the Impala stand-in did not start"; exit 1; }
log "Impala stand-in listens at $IMPALA_URL"

# ---- Impala schema and sample data, loaded through the stand-in over JDBC -----------------------------
# default, then each project's database (compute, computev2_offline, computev3_offline, special_handle): created
# and used by its 000_database.sql, loaded alike, then laid out
BASE="$(sql_files "$SCHEMA/impala") $(sql_files "$SAMPLE/impala")"
FILES=$BASE
for p in compute computev2_offline computev3_offline special_handle; do
    FILES="$FILES $SCHEMA/impala/$p/000_database.sql $BASE $(sql_files "$SCHEMA/impala/$p" | grep -v /000_database.sql)"
done
if [ -n "${FILES// /}" ]; then
    # shellcheck disable=SC2086
    if ! java -Xmx512m -cp "$CP" stubs.impala.LoadSql "$IMPALA_URL" $FILES > "$WORK/load.log" 2>&1; then
        grep -vE '^\s+(at |\.\.\. )' "$WORK/load.log" | tail -30
        log "loading the Impala schema/sample failed (log: $WORK/load.log)"
        exit 1
    fi
    grep '^loaded' "$WORK/load.log" | sed 's/^/[services] /'
fi
# ---- the Adjust KPI stand-in (stubs/adjust) for the Adjust jobs; idempotent --------------------------
bash "$ROOT/stubs/adjust/start-adjust.sh"
log "services ready"
