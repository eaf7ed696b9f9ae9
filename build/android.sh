#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), compiles the resources with Debian's aapt into R and target/app.ap_, tells
# Robolectric where they are, and makes the backend stand-in's TLS key.
set -euo pipefail
root=$(pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res=(); pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
        done
        rm -rf "$t/classes/META-INF"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/app.ap_"
# The app keeps its own com.pritatra.mc.Manifest, which aapt would write again.
rm -f "$t/generated-sources/r/com/pritatra/mc/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
PROPS
if [ ! -f "$t/backend.jks" ]; then
    san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "san=$san" -keystore "$t/backend.jks" -storepass changeit -keypass changeit >/dev/null
fi
if [ ! -f "$t/truststore.jks" ]; then
    keytool -exportcert -alias backend -keystore "$t/backend.jks" -storepass changeit -file "$t/backend.cer" >/dev/null
    keytool -importcert -noprompt -alias backend -file "$t/backend.cer" -keystore "$t/truststore.jks" \
        -storepass changeit >/dev/null
fi
