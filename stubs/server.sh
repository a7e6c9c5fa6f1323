#!/usr/bin/env bash
# Stand-in for the download server downloads.example, which can't be had here.
# Usage: bash stubs/server.sh PORT VERSION
# Compiles stubs/StubClient.java into client-VERSION.jar, writes version.properties beside it
# (sha256 and size taken from the jar) and serves target/stubs/ on 127.0.0.1:PORT, so the jar is
# at http://127.0.0.1:PORT/client/. LAUNCHER, JVM_ARGS and GAME_HOST in the environment set the
# launcher, jvmArgs and gameHost keys. Run it again with another VERSION to publish a new client.
set -eu
port=${1:?usage: server.sh PORT VERSION}
version=${2:?usage: server.sh PORT VERSION}
cd "$(dirname "$0")/.."
out=target/stubs
jar="client-$version.jar"
# A version already published keeps its jar, so its digest stays the same.
if [ ! -f "$out/client/$jar" ]; then
	mkdir -p "$out/classes" "$out/client"
	javac -d "$out/classes" stubs/StubClient.java
	jar --create --file "$out/client/$jar" --main-class StubClient -C "$out/classes" StubClient.class
fi
cat > "$out/client/version.properties" <<PROPS
launcher=${LAUNCHER:-1}
jar=$jar
sha256=$(sha256sum "$out/client/$jar" | cut -d' ' -f1)
size=$(stat -c %s "$out/client/$jar")
version=$version
jvmArgs=${JVM_ARGS:--Xmx256m -Dclient.mode=stub}
gameHost=${GAME_HOST:-localhost}
PROPS
echo "Serving $jar (version $version) at http://127.0.0.1:$port/client/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out"
