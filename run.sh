#!/bin/sh
# Starts Cmd with the given arguments under Robolectric and the stand-in services; build first with the README's mvn -B -ntp test.
cd "$(dirname "$0")" && exec java -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/classpath.txt)" com.mo8.andashi.stubs.Start "$@"
