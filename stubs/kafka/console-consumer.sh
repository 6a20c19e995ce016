#!/usr/bin/env bash
# Reads a topic of the local Kafka broker (the real kafka-console-consumer class from the broker jars in lib/).
#   stubs/kafka/console-consumer.sh TOPIC [more kafka-console-consumer options]
# e.g. stubs/kafka/console-consumer.sh bilog_default --from-beginning --timeout-ms 5000
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TOPIC="$1"; shift
exec java -Dlog4j.configuration="file:$HERE/tools-log4j.properties" -cp "$HERE/lib/*" \
    org.apache.kafka.tools.consumer.ConsoleConsumer --bootstrap-server 127.0.0.1:9092 --topic "$TOPIC" "$@"
