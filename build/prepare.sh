#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes, makes R and the
# resource package with Debian's aapt, the Robolectric test config, and the stub server's
# certificate and hosts file.
set -euo pipefail
target=$1
framework=$2
ip=${3:-127.0.0.1}
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # unpack <aar dir> <classes dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/unpacked/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# androidx.core's classes read its own R (ViewCompat's tags): its resources go in too.
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" \
  -S "$target/aar/unpacked/core-1.0.0/res" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages game.syronor.billing:androidx.core

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=syronor.hitpoint.mateki
PROPS

# The publisher's hosts, pointed at this machine for the stub server (stubs/server).
hosts="billing.example billing.game-store.example android.acme.example ads.publisher.example www.game-publisher.example"
{ echo "$ip $hosts"; echo "127.0.0.1 localhost"; echo "::1 localhost"; } > "$target/hosts"
if [ ! -f "$target/stub-server.jks" ]; then
  san=$(for h in $hosts localhost; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub-server" -ext "san=$san" \
    -keystore "$target/stub-server.jks" -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
fi
