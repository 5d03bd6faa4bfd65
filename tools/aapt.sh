#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes into the main and
# test output folders, and runs Debian's aapt over this app's and the AARs' resources: it writes
# R for the app and for each AAR package with code, and the resource table Robolectric reads.
# Arguments: aar-dir classes-dir test-aar-classes-dir r-dir resources-apk framework-res-apk
set -e
aars=$1 classes=$2 testClasses=$3 rDir=$4 resApk=$5 framework=$6
rm -rf "$aars/x" "$testClasses"
for f in "$aars"/main/*.aar "$aars"/test/*.aar; do
    [ -e "$f" ] || continue
    # The test folder holds every AAR; those of the main scope are unpacked once, from main.
    if [ "$(basename "$(dirname "$f")")" = test ] && [ -e "$aars/main/$(basename "$f")" ]; then continue; fi
    scope=$(basename "$(dirname "$f")")
    dir="$aars/x/$scope/$(basename "$f" .aar)"
    mkdir -p "$dir"
    unzip -qo "$f" -d "$dir"
    out=$classes
    if [ "$scope" = test ]; then out=$testClasses; fi
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
done
resDirs=()
packages=()
for dir in "$aars"/x/main/*; do
    if [ -d "$dir/res" ]; then resDirs+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -f "$dir/classes.jar" ] && [ -n "$package" ]; then packages+=("$package"); fi
done
mkdir -p "$rDir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resDirs[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" -J "$rDir" -F "$resApk"
