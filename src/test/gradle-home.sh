#!/usr/bin/env bash
# Lays out a Gradle home whose lib/ links every module name to the one gradle-api jar.
# Arguments: the gradle-api jar, the Gradle version, the home (its props/ holds the unzipped *-classpath.properties).
set -euo pipefail
api="$1"; ver="$2"; home="$3"
lib="$home/lib"; mkdir -p "$lib/plugins"
# A real file, not a link: the JVM resolves links on its class path, and Gradle finds its home from this jar.
ln -f "$api" "$lib/gradle-api-$ver.jar" 2>/dev/null || cp "$api" "$lib/gradle-api-$ver.jar"
for p in "$home"/props/*-classpath.properties; do ln -sfn "$api" "$lib/$(basename "$p" -classpath.properties)-$ver.jar"; done
sed -n 's/^runtime=//p' "$home"/props/*-classpath.properties | tr ',' '\n' | tr -d '\r' | sort -u |
  while read -r j; do [ -n "$j" ] && ln -sfn "$api" "$lib/$j"; done
exit 0
