#!/usr/bin/env bash
# Copies src/main/java into target/app-src, leaving out every file named in left-out.txt (the files that
# don't compile yet; one "path  reason" a line, paths relative to src/main/java/com/eltedor/silatvpro/).
# The build compiles target/app-src; run by maven-antrun-plugin in generate-sources (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
src=src/main/java
out=target/app-src
pkg=com/eltedor/silatvpro
rm -rf "$out"
mkdir -p "$out"
list=$(mktemp)
{ grep -v '^[[:space:]]*\(#\|$\)' left-out.txt || true; } | awk '{print "'"$src/$pkg/"'" $1}' | sort -u > "$list"
missing=$(comm -23 "$list" <(find "$src" -type f | sort) || true)
if [ -n "$missing" ]; then echo "left-out.txt names files that don't exist:" >&2; echo "$missing" >&2; exit 1; fi
find "$src" -type f | sort | comm -23 - "$list" | while read -r f; do
  mkdir -p "$out/$(dirname "${f#$src/}")"
  cp -p "$f" "$out/${f#$src/}"
done
rm -f "$list"
echo "prepare-sources.sh: $(find "$out" -type f | wc -l) files to compile, $(grep -cv '^[[:space:]]*\(#\|$\)' left-out.txt || true) left out"
