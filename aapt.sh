# Unzips each AAR that Maven copied into target/aar, and makes R and resources.ap_ with Debian's aapt.
set -e
T=target; mkdir -p $T/classes $T/aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P="ly.persona.sdk:com.pririvan.tkmob:com.hyphenate.easeui:com.briletix.adfalcon.android.sdk:com.veldavex.sdk:tkmob.applovin.res"
for a in $T/aar/*.aar; do d=$T/aar/$(basename $a .aar); mkdir -p $d; (cd $d && unzip -q -o ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $T/aar-classes && unzip -q -o ../../$d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res" && P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
cp -r $T/aar-classes/. $T/classes/
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $P
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pririvan.totalk
EOT
