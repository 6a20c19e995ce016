#!/usr/bin/env bash
# Runs one compute job of 002_bi from its main, against the local services of
# scripts/start-compute-services.sh (MariaDB and the Impala stand-in; settings in sqlbase.properties):
#   scripts/run-job.sh <class> <day yyyy-MM-dd> <statementId> [timezone|taskName]
# <class> with or without the com.fennolor.bi. prefix, e.g. compute.offline.all.UserSecondLeft or a task
# manager (a further argument picks one task by class name). Builds the project first when a source changed.
# Env: JAVA_OPTS (extra JVM flags, e.g. -Dsqlbase.config=FILE); BUILD_DIR (default target) and MVN_ARGS
# (e.g. -Djobs.full) for the build.
set -euo pipefail

if [ $# -lt 3 ]; then
    echo "usage: $0 <class> <day yyyy-MM-dd> <statementId> [timezone|taskName]" >&2
    exit 2
fi

ROOT=$(cd "$(dirname "$0")/.." && pwd)
BUILD_DIR=${BUILD_DIR:-target}
OUT=$ROOT/002_bi/$BUILD_DIR
STAMP=$OUT/.run-job-built
CLASS=$1
shift
case "$CLASS" in
    com.fennolor.bi.*) ;;
    *) CLASS=com.fennolor.bi.$CLASS ;;
esac

mkdir -p "$OUT"
# one build at a time when several jobs start together
exec 9>"$OUT/.run-job.lock"
flock 9
if [ ! -f "$STAMP" ] || [ -n "$(find "$ROOT/pom.xml" "$ROOT/001_bi/pom.xml" "$ROOT/002_bi/pom.xml" \
        "$ROOT/001_bi/src/main" "$ROOT/002_bi/src/main" -newer "$STAMP" -type f | head -1)" ]; then
    echo "[run-job] building (mvn package, $BUILD_DIR)" >&2
    touch "$STAMP.new"
    # test classes are not needed to run a job (-Dmaven.test.skip also skips compiling them)
    # shellcheck disable=SC2086
    (cd "$ROOT" && mvn -q -B -Dmaven.test.skip=true -Dbuild.dir="$BUILD_DIR" ${MVN_ARGS:-} package \
        dependency:build-classpath -Dmdep.outputFile="$BUILD_DIR/classpath.txt" -Dmdep.includeScope=runtime)
    mv "$STAMP.new" "$STAMP"
fi
flock -u 9
exec 9>&-

JAR=$(ls "$OUT"/bi-compute-*.jar | head -1)
# shellcheck disable=SC2086
exec java ${JAVA_OPTS:-} -cp "$JAR:$(cat "$OUT/classpath.txt")" "$CLASS" "$@"
