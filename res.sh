#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, their classes into
# target/classes; links the app's resources with theirs through Debian's aapt into R classes and
# target/netfm.apk (manifest, resources, assets), which Robolectric loads; makes the certificate
# that the stand-ins of stubs/server answer with for the app's host names.
set -euo pipefail
cd target/aar
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d ../classes; fi
done
# aapt1 does not know aapt2's <id name="x"/> shorthand.
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' */res/values/values.xml
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res \
  $(printf -- '-S %s ' */res) \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:)" \
  -A ../../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J ../generated-sources/r -F ../netfm.apk
cd ..
[ -f stubs.p12 ] || keytool -genkeypair -keystore stubs.p12 -storetype PKCS12 -storepass "$STUBS_PASSWORD" \
  -alias stubs -keyalg RSA -dname CN=stubs -validity 3650 -ext SAN=dns:live.ximalaya.com,dns:billing.example
