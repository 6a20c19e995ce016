#!/usr/bin/env bash
# Starts the REAL Apache Kafka broker (org.apache.kafka:kafka_2.13 3.9.1 from Maven Central; not a stand-in):
# one node in KRaft mode on 127.0.0.1:9092 (controller on 127.0.0.1:9093), for the gateway 001_bi.
# Idempotent: does nothing when the broker already listens. Jars are fetched with Maven into lib/ on first use,
# the storage is formatted into data/ on first start; broker log: logs/server.log.
#   stubs/kafka/start-kafka.sh          start (waits until the port answers)
#   stubs/kafka/start-kafka.sh stop     stop the broker this script started
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
LIB="$HERE/lib"; DATA="$HERE/data"; LOGS="$HERE/logs"; PIDFILE="$HERE/data/kafka.pid"
PORT=9092

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ "${1:-}" = "stop" ]; then
    if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        kill "$(cat "$PIDFILE")"
        for _ in $(seq 1 60); do kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break; sleep 1; done
        echo "kafka stopped"
    fi
    rm -f "$PIDFILE"
    exit 0
fi

if port_open "$PORT"; then
    echo "kafka already listening on 127.0.0.1:$PORT"
    exit 0
fi

if [ ! -f "$LIB/kafka_2.13-3.9.1.jar" ]; then
    echo "fetching the Kafka broker jars with Maven into $LIB"
    mvn -B -q -f "$HERE/pom.xml" dependency:copy-dependencies -DoutputDirectory="$LIB"
fi

mkdir -p "$DATA" "$LOGS"
CONF="$DATA/server.properties"
{ cat "$HERE/server.properties"; echo "log.dirs=$DATA/kraft-logs"; } > "$CONF"
JAVA_OPTS=(-Xms256m -Xmx512m -Dlog4j.configuration="file:$HERE/log4j.properties" -Dkafka.logs.dir="$LOGS")

if [ ! -f "$DATA/kraft-logs/meta.properties" ]; then
    CLUSTER_ID="$(java "${JAVA_OPTS[@]}" -cp "$LIB/*" kafka.tools.StorageTool random-uuid)"
    java "${JAVA_OPTS[@]}" -cp "$LIB/*" kafka.tools.StorageTool format -t "$CLUSTER_ID" -c "$CONF"
fi

nohup java "${JAVA_OPTS[@]}" -cp "$LIB/*" kafka.Kafka "$CONF" > "$LOGS/stdout.log" 2>&1 &
echo $! > "$PIDFILE"
for _ in $(seq 1 90); do
    if port_open "$PORT"; then
        echo "kafka started on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        echo "kafka exited; see $LOGS/server.log and $LOGS/stdout.log" >&2
        exit 1
    fi
    sleep 1
done
echo "kafka did not open 127.0.0.1:$PORT in 90 s; see $LOGS/server.log" >&2
exit 1
