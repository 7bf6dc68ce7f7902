#!/usr/bin/env bash
# Run by Maven before compiling. Copies the Android libraries of bibliotecas.txt (AARs whose POMs
# name other AARs as jars, so each is taken alone), puts their classes on the class path (the
# androidx.test ones on the test class path), packages all resources and assets with Debian's aapt,
# writing the libraries' R classes, and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/libs $t/aar $t/gerado $t/assets
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/gerado $t/assets
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>b</groupId><artifactId>b</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v tipo; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$tipo</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < bibliotecas.txt
  echo '</dependencies></project>'
} > $t/bibliotecas.xml
mvn -B -q -f $t/bibliotecas.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.prependGroupId=true -DoutputDirectory=libs
for lib in $t/libs/*; do
  destino=$t/classes; [[ $lib == $t/libs/androidx.test.* ]] && destino=$t/test-classes
  case $lib in
    *.jar) unzip -qo "$lib" -d $destino ;;
    *.aar)
      d=$t/aar/$(basename "$lib" .aar); unzip -qo "$lib" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $destino; done ;;
  esac
done
# aapt v1 reads neither <id name="x"/> nor core's android:lStar attribute (API 31).
grep -rlZ --include='*.xml' -e '<id name=' -e 'android:lStar' $t/aar/*/res | xargs -0r sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|'
res=(-S src/main/res -S $cap/res) pacotes=com.getcapacitor.android
for d in $t/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pacotes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/gerado --extra-packages $pacotes -F $t/resources.ap_
# The app's own R.java is committed under src/main/java; public.xml keeps it true.
rm $t/gerado/br/com/belledex/tv/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.belledex.tv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
