#!/usr/bin/env bash
# Starts or stops the loopback RTMP server (Debian's nginx with libnginx-mod-rtmp) that the tests
# and the example publish to. It records each published stream as FLV under $RTMP_DIR/record.
# Its worker runs as the user who starts it, so it can write there wherever the checkout lies.
# Usage: bash rtmp-server.sh start|stop
# Settings: RTMP_PORT (default 19350), RTMP_DIR (default target/rtmp beside this script); the build
# passes the same address to the tests as rtmp.url (see pom.xml).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
port=${RTMP_PORT:-19350}
dir=${RTMP_DIR:-$here/target/rtmp}

case "${1:-}" in
start)
    mkdir -p "$dir/record"
    cat > "$dir/nginx.conf" <<CONF
load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;
user $(id -un) $(id -gn);
pid $dir/nginx.pid;
error_log $dir/error.log;
events {}
rtmp {
    access_log $dir/access.log;
    server {
        listen 127.0.0.1:$port;
        application live {
            live on;
            record all;
            record_path $dir/record;
        }
    }
}
CONF
    [ -f "$dir/nginx.pid" ] && kill "$(cat "$dir/nginx.pid")" 2>/dev/null && sleep 1
    nginx -p "$dir" -c "$dir/nginx.conf"
    echo "RTMP server on rtmp://127.0.0.1:$port/live, recording into $dir/record"
    ;;
stop)
    [ -f "$dir/nginx.pid" ] && nginx -p "$dir" -c "$dir/nginx.conf" -s quit || true
    ;;
*)
    echo "usage: bash rtmp-server.sh start|stop" >&2
    exit 2
    ;;
esac
