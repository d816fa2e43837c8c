#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path (target/classes, or target/test-classes for
# test-scope ones), merges their manifests into target/AndroidManifest.xml, links the resources
# with Debian's aapt into R classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
packages=() res_args=() manifests=()
for aar in "$T"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    out="$T/classes"
    [ "$scope" = test ] && out="$T/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    manifests+=("$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name=".."/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
python3 - src/main/AndroidManifest.xml "$T/AndroidManifest.xml" "${manifests[@]}" <<'EOF'
import re, sys
app, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
text = open(app).read()
perms, parts = [], []
for lib in libs:
    m = open(lib).read().replace("${applicationId}", "com.belritor.awesomecal")
    perms += re.findall(r"<uses-permission\b.*?/>", m, re.S)
    body = re.search(r"<application\b[^>]*?(?:/>|>(.*?)</application>)", m, re.S)
    if body and body.group(1):
        parts.append(body.group(1))
text = text.replace("</application>", "\n".join(parts) + "\n</application>")
text = re.sub(r"(<application\b)", "\n".join(perms) + r"\n\1", text, count=1)
open(out, "w").write(text)
EOF
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M "$T/AndroidManifest.xml" \
    -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
EOF
