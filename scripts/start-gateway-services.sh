#!/usr/bin/env bash
# Installs (when missing) and starts what the gateway 001_bi needs, all on 127.0.0.1:
#   - Redis from Debian's redis-server package, port 6379 (the TalkingData id-mac map)
#   - the real Apache Kafka broker (stubs/kafka/start-kafka.sh: kafka_2.13 3.9.1 from Maven Central, KRaft), port 9092
# Idempotent: a service that already listens is left as it is. Used by run-gateway.sh and by CI before `mvn -B verify`.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! command -v redis-server >/dev/null 2>&1; then
    echo "installing redis-server from Debian"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq redis-server >/dev/null
fi

if port_open 6379; then
    echo "redis already listening on 127.0.0.1:6379"
else
    mkdir -p /tmp/bi-redis
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir /tmp/bi-redis \
        --logfile /tmp/bi-redis/redis.log --save "" --appendonly no
    for _ in $(seq 1 30); do port_open 6379 && break; sleep 1; done
    port_open 6379 || { echo "redis did not start; see /tmp/bi-redis/redis.log" >&2; exit 1; }
    echo "redis started on 127.0.0.1:6379"
fi

"$ROOT/stubs/kafka/start-kafka.sh"
