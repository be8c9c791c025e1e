#!/usr/bin/env bash
# Dev-time: regenerate the flat dependency lists pasted into pom.xml (between the GENERATED markers).
# Edit the roots below (the libraries the code uses directly, -android variants for KMP libraries), run,
# and paste target/gen-main.xml / target/gen-test.xml into pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
MAIN="org.jetbrains.kotlin:kotlin-stdlib:2.4.21
androidx.compose.runtime:runtime-android:1.12.1
androidx.compose.ui:ui-android:1.12.1
androidx.compose.ui:ui-tooling-preview-android:1.12.1
androidx.compose.foundation:foundation-android:1.12.1
androidx.compose.material3:material3-android:1.4.0
androidx.compose.material:material-icons-extended-android:1.7.8
androidx.compose.material3.adaptive:adaptive-android:1.2.0
androidx.compose.material3:material3-adaptive-navigation-suite-android:1.4.0
androidx.activity:activity-compose:1.13.0
androidx.appcompat:appcompat:1.7.1
androidx.navigation:navigation-compose-android:2.10.0
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.11.1
androidx.lifecycle:lifecycle-runtime-compose-android:2.11.1
androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.11.1
androidx.core:core-ktx:1.18.0
androidx.datastore:datastore-preferences-android:1.2.1
androidx.work:work-runtime:2.11.2
androidx.camera:camera-core:1.5.3
androidx.camera:camera-camera2:1.5.3
androidx.camera:camera-lifecycle:1.5.3
androidx.camera:camera-view:1.5.3
androidx.security:security-crypto:1.1.0
androidx.credentials:credentials:1.3.0
com.google.mlkit:barcode-scanning:17.3.0
com.google.android.gms:play-services-location:21.3.0
com.google.accompanist:accompanist-permissions:0.37.3
io.coil-kt:coil-compose:2.7.0
com.google.code.gson:gson:2.11.0
com.jakewharton:process-phoenix:3.0.0
io.github.aakira:napier-android:2.7.1
io.insert-koin:koin-core-jvm:4.2.2
io.ktor:ktor-client-core-jvm:3.4.0
io.ktor:ktor-client-auth-jvm:3.4.0
io.ktor:ktor-client-resources-jvm:3.4.0
io.ktor:ktor-client-content-negotiation-jvm:3.4.0
io.ktor:ktor-serialization-kotlinx-json-jvm:3.4.0
io.ktor:ktor-client-logging-jvm:3.4.0
io.ktor:ktor-client-mock-jvm:3.4.0
io.ktor:ktor-client-okhttp-jvm:3.4.0
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
org.jetbrains.kotlinx:kotlinx-serialization-json-jvm:1.9.0
org.jetbrains.kotlinx:kotlinx-datetime-jvm:0.7.1
com.russhwolf:multiplatform-settings-android:1.3.0
com.russhwolf:multiplatform-settings-coroutines-android:1.3.0
androidx.annotation:annotation-jvm:1.9.1
javax.inject:javax.inject:1"
TEST="androidx.compose.ui:ui-test-junit4-android:1.12.1
androidx.compose.ui:ui-test-manifest:1.12.1
androidx.test:core:1.7.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core:3.7.0
androidx.test:runner:1.7.0
androidx.test:monitor:1.8.0
androidx.work:work-testing:2.11.2"
mkdir -p target
python3 scripts/gen-deps.py $MAIN > target/gen-main.xml
# test: the closure of test roots + main roots (so versions agree), minus what main already has
python3 scripts/gen-deps.py --scope=test --skip-from=target/gen-main.xml --exclude=junit:junit --exclude=org.hamcrest \
  $TEST $MAIN > target/gen-test.xml
wc -l target/gen-main.xml target/gen-test.xml
