#!/usr/bin/env bash
# Starts the Redis servers that the tests use where they aren't running, then runs the tests:
# Redis on 127.0.0.1:6379 and a three-master cluster on 127.0.0.1:7000-7002, none saving to disk.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v redis-server >/dev/null; then
    apt-get update && apt-get install -y redis-server
fi

wait_for() {
    for _ in $(seq 100); do
        if eval "$1" >/dev/null 2>&1; then return 0; fi
        sleep 0.1
    done
    echo "timed out waiting for: $1" >&2
    return 1
}

start() { # PORT [OPTION ...]
    local port=$1; shift
    if ! redis-cli -p "$port" ping >/dev/null 2>&1; then
        local dir; dir=$(mktemp -d)
        redis-server --daemonize yes --bind 127.0.0.1 --port "$port" --save "" --appendonly no \
            --dir "$dir" --logfile "$dir/redis.log" "$@"
        wait_for "redis-cli -p $port ping"
    fi
}

start 6379
for port in 7000 7001 7002; do
    start $port --cluster-enabled yes --cluster-config-file nodes.conf
done
if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
fi
wait_for "redis-cli -p 7000 cluster info | grep -q cluster_state:ok"

mvn -B test
