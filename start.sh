#!/bin/sh
# Starts the workbench on Equinox with every bundle that `mvn package` put in dist/target/plugins,
# in a fresh configuration and workspace. The host stand-in's chat window is the default
# application; `-application ID` first picks another (the tests). All other arguments are passed
# on: Eclipse options such as -pluginCustomization FILE, and the HTML messages to show.
set -e
here=$(cd "$(dirname "$0")" && pwd)
plugins=$here/dist/target/plugins
app=com.ibm.collaboration.realtime.chat.app
if [ "$1" = "-application" ]; then app=$2; shift 2; fi
run=$(mktemp -d)
trap 'rm -rf "$run"' EXIT
bundles=
for bundle in "$plugins"/*; do
  name=$( (cat "$bundle/META-INF/MANIFEST.MF" 2>/dev/null || unzip -p "$bundle" META-INF/MANIFEST.MF 2>/dev/null) | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' |
    sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$name" in
    ''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) start=@2:start ;;
    org.eclipse.core.runtime) start=@4:start ;;
    *) start= ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$bundle$start"
done
mkdir -p "$run/configuration"
cat > "$run/configuration/config.ini" <<INI
osgi.framework=file:$(ls "$plugins"/org.eclipse.osgi-*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
eclipse.ignoreApp=false
INI
set +e
java -jar "$plugins"/org.eclipse.equinox.launcher-*.jar -configuration "file:$run/configuration/" \
  -data "$run/workspace" -application "$app" -consoleLog -nosplash "$@"
