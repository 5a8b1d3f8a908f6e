#!/usr/bin/env bash
# Builds the library and runs its tests (bash run.sh test), or runs the example that does Unity's
# part (bash run.sh example), after installing what they need and starting the loopback RTMP server.
set -eu
cd "$(dirname "$0")"
packages="maven gcc librtmp-dev nginx libnginx-mod-rtmp"
if ! dpkg -s $packages > /dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages
fi
# The server's settings (see rtmp-server.sh) are handed to the tests and the example.
export RTMP_PORT=${RTMP_PORT:-19350} RTMP_DIR=${RTMP_DIR:-$PWD/target/rtmp}
settings="-Drtmp.url=rtmp://127.0.0.1:$RTMP_PORT/live -Drtmp.record.dir=$RTMP_DIR/record"
bash rtmp-server.sh start
trap 'bash rtmp-server.sh stop' EXIT
case "${1:-test}" in
test) mvn -B test $settings ;;
example) mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false $settings ;;
*) echo "usage: bash run.sh test|example" >&2; exit 2 ;;
esac
