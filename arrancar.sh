#!/usr/bin/env bash
# Arranca la app como lo hace su anfitrión: MainActivity bajo Robolectric con los suplentes de stubs/.
# Lee llamadas de la capa web por la entrada estándar (un JSON por línea) y escribe cada respuesta y evento.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
args=$(sed -n 's|.*<jvm.args>\(.*\)</jvm.args>.*|\1|p' pom.xml)
exec java ${args//'${project.basedir}'/$PWD} -cp "target/test-classes:target/classes:$(cat target/cp.txt)" suplentes.Consola 2> >(grep -v '^\[Robolectric\] WARN' >&2)
