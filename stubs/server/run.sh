#!/usr/bin/env bash
# Stands in for: nothing of the product. Runs the stub servers (the app's back-end hosts, Cloudinary,
# Pusher; stubs/server/java/stub) from a shell: REST on 127.0.0.1:443, Pusher (wss) on 127.0.0.2:443.
# Needs root (or CAP_NET_BIND_SERVICE) for port 443. BUILD_DIR=... builds elsewhere (default target);
# STUB_JAVA_OPTS adds JVM options, e.g. "-Dstub.rest.port=18443 -Dstub.pusher.port=18444" while a test run holds 443.
# Check: curl --cacert $BUILD_DIR/tls/stub.crt --resolve api.tutorapp.example:443:127.0.0.1 \
#          -H 'Content-Type: application/json' -d '{"email":"asha.verma@example.com","password":"asha1234"}' \
#          https://api.tutorapp.example/v2/login
set -euo pipefail
cd "$(dirname "$0")/../.."
build=$(realpath -m "${BUILD_DIR:-target}")
mvn -o -q test-compile -DbuildDir="$build"
mvn -o -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$build/stub-test.cp" -DbuildDir="$build"
exec java ${STUB_JAVA_OPTS:-} -Dstub.keystore="$build/tls/stub-keystore.p12" \
    -cp "$build/test-classes:$(cat "$build/stub-test.cp")" stub.Main "$@"
