#!/usr/bin/env bash
# Starts the Adjust KPI stand-in (AdjustStandIn.java: a plain stand-in for the Adjust KPI service, which can't be had
# here) on http://127.0.0.1:18090/kpis/v1/ in the background, run by the JDK from its source (no build step), with its
# data kpis.tsv and tokens.properties. Idempotent: does nothing when the port already answers. Pid and log in work/.
#   stubs/adjust/start-adjust.sh          start (waits until the port answers)
#   stubs/adjust/start-adjust.sh stop     stop the stand-in this script started
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
WORK="$HERE/work"; PIDFILE="$WORK/adjust.pid"; LOG="$WORK/adjust.log"
PORT=18090

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ "${1:-}" = "stop" ]; then
    if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        kill "$(cat "$PIDFILE")"
        for _ in $(seq 1 30); do kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break; sleep 1; done
        echo "adjust stand-in stopped"
    fi
    rm -f "$PIDFILE"
    exit 0
fi

if port_open "$PORT"; then
    echo "adjust stand-in already listening on 127.0.0.1:$PORT"
    exit 0
fi

mkdir -p "$WORK"
nohup java -Xmx64m "$HERE/AdjustStandIn.java" "$PORT" "$HERE/kpis.tsv" "$HERE/tokens.properties" > "$LOG" 2>&1 &
echo $! > "$PIDFILE"
for _ in $(seq 1 60); do
    if port_open "$PORT"; then
        echo "adjust stand-in started on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        cat "$LOG" >&2
        echo "the adjust stand-in exited; see $LOG" >&2
        exit 1
    fi
    sleep 1
done
echo "the adjust stand-in did not open 127.0.0.1:$PORT in 60 s; see $LOG" >&2
exit 1
