#!/bin/bash
# Build step (the pom runs it): unpacks the jars and AARs that the pom copies to target/deps into
# target/classes, compiles the app's resources with the AARs' into target/resources.ap_ and their
# R classes, and points Robolectric at that file.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen test-classes/com/android/tools
S=() P=()
for f in deps/*; do
  case $f in
    *.jar) unzip -qo $f -d classes ;;
    *.aar) d=aar/$(basename $f .aar); unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes
      [ -d $d/res ] || continue
      # aapt1 takes neither <id> elements nor API 31's android:lStar
      find $d/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g; /android:lStar/d' {} +
      S+=(-S $d/res) P+=($(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)) ;;
  esac
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen --extra-packages $(IFS=:; echo "${P[*]}")
# The kept src/main/java/.../R.java is the app's R
javac -nowarn -d classes $(find gen -name R.java ! -path '*/ixdanex/*')
echo android_resource_apk=$PWD/resources.ap_ > test-classes/com/android/tools/test_config.properties
