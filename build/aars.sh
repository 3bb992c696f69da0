#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources, after dependency:copy-dependencies put every
# .aar into target/aar-files/. Needs: unzip, aapt, /usr/share/android-framework-res/framework-res.apk
#  1. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes (= on compile+test classpath)
#  2. aapt (v1) over src/main/res + every AAR's res/ ->
#       target/generated-sources/r/**/R.java  (app package + every AAR package, non-final ids)
#       target/resources.ap_                  (binary resource table Robolectric loads)
#  3. target/test-classes/com/android/tools/test_config.properties pointing Robolectric at them
#  4. target/standin.p12: the stand-in ad server's key and certificate, also the JVM's trust store for runs
set -euo pipefail; shopt -s nullglob
base="$1"; target="$2"
files="$target/aar-files"; aars="$target/aar"; gen="$target/generated-sources/r"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
sargs=(-S "$base/src/main/res"); pkgs=()
for f in "$files"/*.aar; do
  n=$(basename "$f" .aar); d="$aars/$n"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # keep META-INF: kotlinc needs META-INF/*.kotlin_module to find top-level functions
    unzip -q -o "$j" -d "$target/classes"
  done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ]; then
    pkgs+=("$p")
    # Debian's aapt is v1 (Android 10): rewrite aapt2-only <id name=".."/> as <item type="id" .../>;
    # its framework-res.apk is API 29: drop uses of newer framework attrs (androidx.core: android:lStar)
    find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e '/android:lStar=/d'
    sargs+=(-S "$d/res")
  fi
done
pkgs+=(io.adn.sdk)  # the ad SDK's own R, over the same resources
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${sargs[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvovo.transformation
EOT
[ -f "$target/standin.p12" ] || keytool -genkeypair -keystore "$target/standin.p12" -storetype PKCS12 \
  -storepass standin -alias standin -keyalg RSA -validity 3650 -dname CN=standin \
  -ext SAN=dns:remote-config.example,dns:framework.sdk-host.example,ip:127.0.0.1 >/dev/null 2>&1
