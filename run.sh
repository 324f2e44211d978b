#!/usr/bin/env bash
# Starts the game in MicroEmulator's window (under Xvfb when there is no display), with the
# stand-in GAMEPORT server of stubs/ on this machine: bash run.sh [JAD file]
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/alpine.jar ] || mvn -B -q package -DskipTests
# (Maven may wrap what it prints in colour codes: keep the path only)
repository=$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
emulator=$repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
python3 stubs/gameport_stub.py &
server=$!
trap 'kill $server' EXIT
command=(java -jar "$emulator" --appclasspath target/alpine.jar unnamed.AlpineMain --propertiesjad "${1:-target/alpine.jad}")
if [ -z "${DISPLAY:-}" ]; then
    command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
    xvfb-run -a -s "-screen 0 800x600x24" "${command[@]}"
else
    "${command[@]}"
fi
