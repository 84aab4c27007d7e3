#!/usr/bin/env bash
# Host runner: starts two phones, a group owner and a client, each the whole app under Robolectric in its
# own JVM (stubs/host/com/weltavex/crosstalk/stubs/Phone.java), in range of each other through one radio
# folder of the radio stand-in, joined over loopback. Leaves OUT/owner.wav and OUT/client.wav.
# Settings: RECORD_SECONDS (5), OWNER_MIC and CLIENT_MIC (16-bit mono WAV files; tones by default),
# OUT (target/recordings).
set -eu
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
radio=$(mktemp -d)
out=$(realpath -m "${OUT:-target/recordings}")
phone() {
	java -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
		-Drobolectric.usePreinstrumentedJars=false -Dcrosstalk.radio="$radio" -Dcrosstalk.out="$out" \
		-Dcrosstalk.seconds="${RECORD_SECONDS:-5}" -Dcrosstalk.phone="$1" -Dcrosstalk.groupOwner="$2" \
		-Dcrosstalk.mic="${3:+$(realpath "$3")}" \
		org.junit.runner.JUnitCore com.weltavex.crosstalk.stubs.Phone
}
phone owner true "${OWNER_MIC:-}" & owner=$!
phone client false "${CLIENT_MIC:-}" & client=$!
wait $owner
wait $client
