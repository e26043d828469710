#!/usr/bin/env bash
# The app's start: MainActivity under Robolectric with the stand-ins (stubs/), driven by user actions.
#   tools/start.sh "key DPAD_DOWN; key ENTER; click Canlı TV; wait 2000; key BACK" [screenshot.png]
# Actions (";" between them): key NAME (DPAD_UP/DOWN/LEFT/RIGHT, ENTER, BACK, ...), click TEXT,
# type TEXT, wait MS, until TEXT. Prints the visible texts and the intents sent to other apps, and
# saves a PNG screenshot (default target/start.png). PREFS="ui_mode=tv;m3u_url=URL" presets
# sila_tv_prefs. It runs the class StartApp (src/test/java/.../launcher) through surefire, so the
# JVM gets the same flags as the tests (hosts file, trust store).
set -euo pipefail
cd "$(dirname "$0")/.."
actions=${1:-}
shot=${2:-target/start.png}
exec mvn -B -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false -Dsurefire.useFile=false \
  "-Dactions=$actions" "-Dshot=$(realpath -m "$shot")" "-Dprefs=${PREFS:-}"
