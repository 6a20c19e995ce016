#!/usr/bin/env bash
# Builds the gateway war (001_bi), starts Redis and the Kafka broker (start-gateway-services.sh), and starts
# Apache Tomcat 9 (org.apache.tomcat:tomcat zip from Maven Central) with the war as the root application on
# http://127.0.0.1:8080/ . Working directory: run/gateway/ (Tomcat = catalina.home, with loggate_config/ copied
# from 001_bi/loggate_config/ when missing, the written BI logs under bilog/, Tomcat's own logs under logs/).
#   scripts/run-gateway.sh          build, start services, (re)start Tomcat
#   scripts/run-gateway.sh stop     stop Tomcat (Redis and Kafka keep running; stubs/kafka/start-kafka.sh stop)
# Environment: BUILD_DIR (Maven output folder, default target), GATEWAY_HOME (default run/gateway).
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
TOMCAT_VERSION=9.0.98
BUILD_DIR="${BUILD_DIR:-target}"
WORK="${GATEWAY_HOME:-$ROOT/run/gateway}"
export CATALINA_HOME="$WORK/apache-tomcat-$TOMCAT_VERSION"
export CATALINA_BASE="$CATALINA_HOME"
export CATALINA_PID="$WORK/tomcat.pid"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

stop_tomcat() {
    if [ -f "$CATALINA_PID" ] && kill -0 "$(cat "$CATALINA_PID")" 2>/dev/null; then
        bash "$CATALINA_HOME/bin/catalina.sh" stop 30 -force >/dev/null 2>&1 || true
        echo "tomcat stopped"
    fi
    rm -f "$CATALINA_PID"
}

if [ "${1:-}" = "stop" ]; then
    stop_tomcat
    exit 0
fi

# 1. the war
echo "building 001_bi (BiLogGate.war)"
(cd "$ROOT" && mvn -B -q package -pl 001_bi -am -DskipTests -Dbuild.dir="$BUILD_DIR")
WAR="$ROOT/001_bi/$BUILD_DIR/BiLogGate.war"

# 2. Redis and Kafka
"$ROOT/scripts/start-gateway-services.sh"

# 3. Tomcat 9 from Maven Central
mkdir -p "$WORK"
if [ ! -f "$CATALINA_HOME/bin/catalina.sh" ]; then
    echo "unpacking Tomcat $TOMCAT_VERSION from Maven Central into $WORK"
    (cd "$ROOT" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack -N \
        -Dartifact="org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip" -DoutputDirectory="$WORK" \
        -Dmdep.markersDirectory="$WORK/.markers")
    rm -rf "$CATALINA_HOME"/webapps/*
    # HTTP connector on 127.0.0.1 only; query strings decoded as ISO-8859-1 (Tomcat 7's default), which the
    # Adjust callbacks assume (AdjustController re-decodes each line from ISO-8859-1 bytes to UTF-8)
    sed -i 's#<Connector port="8080" protocol="HTTP/1.1"#<Connector port="8080" address="127.0.0.1" URIEncoding="ISO-8859-1" protocol="HTTP/1.1"#' \
        "$CATALINA_HOME/conf/server.xml"
fi

# 4. the sample config into ${catalina.home}/loggate_config/ (kept when already there, so edits survive)
if [ ! -f "$CATALINA_HOME/loggate_config/loggate_config.xml" ]; then
    mkdir -p "$CATALINA_HOME/loggate_config"
    cp "$ROOT/001_bi/loggate_config/loggate_config.xml" "$ROOT/001_bi/loggate_config/loggate.properties" \
        "$CATALINA_HOME/loggate_config/"
fi

# 5. deploy as the root application and start
stop_tomcat
rm -rf "$CATALINA_HOME/webapps/ROOT" "$CATALINA_HOME/webapps/ROOT.war"
cp "$WAR" "$CATALINA_HOME/webapps/ROOT.war"
bash "$CATALINA_HOME/bin/catalina.sh" start >/dev/null
for _ in $(seq 1 120); do
    if port_open 8080 && curl -fs http://127.0.0.1:8080/adjust/test >/dev/null 2>&1; then
        echo "gateway started: http://127.0.0.1:8080/  (config: $CATALINA_HOME/loggate_config/, BI logs: $CATALINA_HOME/bilog/, gateway log: $CATALINA_HOME/logs/loggate.log)"
        exit 0
    fi
    sleep 1
done
echo "gateway did not answer on http://127.0.0.1:8080/adjust/test in 120 s; see $CATALINA_HOME/logs/" >&2
exit 1
