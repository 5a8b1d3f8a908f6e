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
bash rtmp-server.sh start
trap 'bash rtmp-server.sh stop' EXIT
case "${1:-test}" in
test) mvn -B test ;;
example) mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false ;;
*) echo "usage: bash run.sh test|example" >&2; exit 2 ;;
esac
