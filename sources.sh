#!/usr/bin/env bash
# Copies src/main/java to target/generated-sources/app (the build's source root), less the files that
# build-excludes.txt (or the file EXCLUDES names) lists: the parts that do not compile yet. Run by Maven at
# generate-sources, with the build folder as its argument.
set -euo pipefail
src=src/main/java; out=${1:-target}/generated-sources/app; excludes=${EXCLUDES:-build-excludes.txt}
rm -rf "$out"; mkdir -p "$out"; cp -a "$src/." "$out/"
{ grep -vE '^[[:space:]]*(#|$)' "$excludes" || true; } | sed 's/[[:space:]]*$//' | while read -r f; do
  [ -e "$out/$f" ] || echo "sources.sh: $f in $excludes does not exist" >&2
  rm -f "$out/$f"
done
