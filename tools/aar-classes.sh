#!/usr/bin/env bash
# Unpacks the classes.jar of each AAR that Robolectric brings into <build dir>/aar-classes (Maven leaves AARs off the class path).
set -e
cd "$1" && rm -rf aar-classes x && mkdir -p aar-classes x
for a in aar/*.aar; do (cd x && jar xf "../$a" classes.jar && cd ../aar-classes && jar xf ../x/classes.jar); done
rm -rf x aar-classes/META-INF/MANIFEST.MF
