#!/bin/bash
# Quick whole-tree compile into a private folder (no Maven, does not touch target/classes):
#   bash build/check.sh [NAME]    -> errors of every file, main and test
# Needs one Maven build first (target/aars, target/classes with the unpacked aars).
set -e
cd "$(dirname "$0")/.."
OUT=/tmp/check-${1:-$$}
rm -rf "$OUT"; mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/r"
[ target/cp.txt -nt pom.xml ] || mvn -q -B -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
R_OUT=$OUT/r AP_OUT=$OUT/resources.ap_ bash build/resources.sh
CP=target/classes:$(cat target/cp.txt):$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
GLIDE=$(ls $HOME/.m2/repository/com/github/bumptech/glide/compiler/4.12.0/*.jar):$(ls $HOME/.m2/repository/com/github/bumptech/glide/annotations/4.12.0/*.jar)
find src/main/java $(ls -d stubs/src/main/java 2>/dev/null) "$OUT/r" -name '*.java' 2>/dev/null > "$OUT/main.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -processorpath "$GLIDE" -d "$OUT/classes" -cp "$CP" @"$OUT/main.txt" 2>&1 | grep -v '^Note:' || true
if [ -d src/test/java ]; then
  find src/test/java -name '*.java' > "$OUT/test.txt"
  javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d "$OUT/test-classes" -cp "$OUT/classes:$CP" @"$OUT/test.txt" 2>&1 | grep -v '^Note:' || true
fi
