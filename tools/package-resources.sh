#!/bin/sh
# Puts the AARs' classes on the class path and packages the resources with Debian's aapt
# (see pom.xml): target/aars holds the AARs that maven-dependency-plugin copied.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res="-S src/main/res"
packages=""
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p $T/aar/$name
    unzip -qo "$aar" -d $T/aar/$name
    [ -f $T/aar/$name/classes.jar ] && unzip -qo $T/aar/$name/classes.jar -d $T/classes -x 'META-INF/*'
    if [ -d $T/aar/$name/res ] && [ -n "$(ls -A $T/aar/$name/res)" ]; then
        res="$res -S $T/aar/$name/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml | head -1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --auto-add-overlay --non-constant-id --extra-packages "$packages"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=net.elrelia.xtream
PROPS
