#!/usr/bin/env bash
# Run by Maven before compiling. Maven cannot resolve the AndroidX AAR graph by itself, so the
# closure is pinned here: their classes go to target/classes (target/test-classes for the test
# libraries), their R classes are made from R.txt, and aapt packs the manifest for Robolectric.
set -euo pipefail
t=target
mkdir -p $t
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
[ -e $t/androidx.done ] && exit 0

main_aar=(androidx.activity:activity{,-compose}:1.9.3 androidx.annotation:annotation-experimental:1.4.1
  androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
  androidx.compose.animation:animation{,-core}-android:1.7.6 androidx.compose.foundation:foundation{,-layout}-android:1.7.6
  androidx.compose.material:material-icons-core-android:1.6.0 androidx.compose.material:material-ripple-android:1.7.0
  androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime{,-saveable}-android:1.7.6
  androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.6
  androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.0 androidx.customview:customview-poolingcontainer:1.0.0
  androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1 androidx.interpolator:interpolator:1.0.0
  androidx.lifecycle:lifecycle-livedata-core:2.6.1 androidx.lifecycle:lifecycle-process:2.4.1
  androidx.lifecycle:lifecycle-runtime{,-compose}-android:2.8.3 androidx.lifecycle:lifecycle-viewmodel{,-ktx,-savedstate}:2.6.1
  androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate{,-ktx}:1.2.1
  androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1)
main_jar=(androidx.annotation:annotation-jvm:1.8.1 androidx.arch.core:core-common:2.2.0 androidx.collection:collection-jvm:1.4.4
  androidx.concurrent:concurrent-futures:1.1.0 androidx.lifecycle:lifecycle-common-jvm:2.8.3 com.google.guava:listenablefuture:1.0
  org.jetbrains:annotations:23.0.0 org.jetbrains.kotlinx:atomicfu-jvm:0.17.0 org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.7.3)
test_aar=(androidx.compose.ui:ui-test{,-junit4}-android:1.7.6 androidx.test:annotation:1.0.1 androidx.test:{core,runner}:1.5.0
  androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-{core,idling-resource}:3.5.0 androidx.test.ext:junit:1.1.5
  androidx.test.services:storage:1.4.2)
test_jar=(com.google.code.findbugs:jsr305:2.0.2 com.squareup:javawriter:2.1.1 javax.inject:javax.inject:1
  org.hamcrest:hamcrest-{integration,library}:1.3 org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.7.3)

# Each coordinate alone, with its packaging as type: the AARs' POMs name AARs as jars.
deps() { local type=$1 scope=$2 g a v; shift 2; for c in "$@"; do IFS=: read -r g a v <<< "$c"
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope>"
  echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done; }
mkdir -p $t/fetch
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  deps aar compile "${main_aar[@]}"; deps jar compile "${main_jar[@]}"
  deps aar test "${test_aar[@]}"; deps jar test "${test_jar[@]}"
  echo '</dependencies></project>'; } > $t/fetch/pom.xml
# Artifact names repeat across groups, so the files carry their group id.
mvn -B -q -f $t/fetch/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.prependGroupId=true -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory=lib

rm -rf $t/r && mkdir -p $t/r
for scope in compile:classes test:test-classes; do
  for f in $t/fetch/lib/${scope%:*}/*; do
    jar=$f
    if [[ $f == *.aar ]]; then
      x=$t/fetch/x/$(basename $f .aar); mkdir -p $x; unzip -qo $f classes.jar R.txt AndroidManifest.xml -d $x || true
      jar=$x/classes.jar
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
      [ -s $x/R.txt ] && cp $x/R.txt $t/r/$p.txt
    fi
    [ -e $jar ] && unzip -qo $jar -d $t/${scope#*:}
  done
done

# Library R classes ship in no AAR, and R.txt mostly gives id 0. As in an app's merged R, each name
# gets one id of its own in every library, so ids used as view tags are valid and do not collide.
awk -v out=$t/r '{ p = FILENAME; sub(/.*\//, "", p); sub(/\.txt$/, "", p)
  v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
  if ($1 == "int" && $2 != "styleable") {
    if (!($2 in type)) type[$2] = ++types
    if (!(($2, $3) in id)) id[$2, $3] = sprintf("0x7f%02x%04x", type[$2], count[$2]++)
    v = id[$2, $3] }
  body[p, $2] = body[p, $2] "public static " $1 " " $3 " = " v ";\n"; pkg[p] }
END { for (p in pkg) { d = p; gsub(/\./, "/", d); system("mkdir -p " out "/" d); f = out "/" d "/R.java"
  print "package " p ";\npublic final class R {" > f
  for (k in body) { split(k, a, SUBSEP); if (a[1] == p) print "public static final class " a[2] " {\n" body[k] "}" > f }
  print "}" > f; close(f) } }' $t/r/*.txt
javac -nowarn -d $t/classes $(find $t/r -name R.java)
touch $t/androidx.done
