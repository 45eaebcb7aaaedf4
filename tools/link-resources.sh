#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, their res is linked with the app's by aapt, which writes every R class.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in target/aar/*.aar; do
	name=$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$out/$name"
	if [ -f "$out/$name/classes.jar" ]; then
		unzip -q -o "$out/$name/classes.jar" -d target/classes
	fi
	if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
		res_args+=(-S "$out/$name/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	--extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-A src/main/assets -J target/generated-sources/r -F target/resources.ap_
