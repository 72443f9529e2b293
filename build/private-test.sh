#!/bin/bash
# Runs Maven in a private copy of the tree so that several people can build at once:
#   bash build/private-test.sh NAME [maven args, e.g. -Dtest=HomeTest]
set -e
cd "$(dirname "$0")/.."
NAME=$1; shift
DEST=/tmp/pt-$NAME
mkdir -p "$DEST"
rsync -a --delete --exclude .git --exclude target --exclude 'target/**' ./ "$DEST/"
mkdir -p "$DEST/target"
# reuse the unpacked libraries and the server's key material of the main tree
for d in aars aar-res server; do [ -d target/$d ] && rsync -a target/$d/ "$DEST/target/$d/"; done
cd "$DEST"
mvn -o -B -q test "$@"
