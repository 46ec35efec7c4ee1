#!/usr/bin/env bash
# Starts the real Solr 3.6.2 (under jetty-runner, 127.0.0.1:8983/solr) and Cassandra 1.2.19
# (Thrift on 127.0.0.1:9160) from empty data folders, loads the sample corpus (corpus/VOLUME/PAGE.txt)
# into both, and stops them by process id.
# Usage: servers.sh start | stop | run COMMAND...   (run stops the servers whatever COMMAND gives)
set -e
export LC_ALL=C
here=$(cd "$(dirname "$0")" && pwd)
run="$here/target/run"

stop() {
	for name in solr cassandra; do
		if [ -f "$run/$name.pid" ]; then
			pid=$(cat "$run/$name.pid")
			kill "$pid" 2>/dev/null || true
			for i in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
			kill -9 "$pid" 2>/dev/null || true
			rm -f "$run/$name.pid"
		fi
	done
}

wait_for() {
	for i in $(seq 120); do
		if bash -c "$2" >/dev/null 2>&1; then return 0; fi
		sleep 0.5
	done
	echo "$1 did not start, see $run/$1.log" >&2
	return 1
}

# Solr's ocr field of a volume is its pages joined, so its offsets match Cassandra's byte counts;
# a page's newlines are stored as spaces.
load() {
	local docs="$run/docs.xml" cli="$run/corpus.cli"
	echo "<add>" > "$docs"
	cat > "$cli" <<CLI
create keyspace HTRCCorpus with placement_strategy = 'SimpleStrategy' and strategy_options = {replication_factor:1};
use HTRCCorpus;
create column family VolumeContents with column_type = 'Super' and comparator = 'UTF8Type' and subcomparator = 'UTF8Type';
CLI
	for volume in "$here"/corpus/*/; do
		id=$(basename "$volume")
		ocr=""
		count=0
		for page in "$volume"*.txt; do
			count=$((count + 1))
			name=$(basename "$page" .txt)
			text=$(tr '\n' ' ' < "$page")
			ocr="$ocr$text"
			cat >> "$cli" <<CLI
set VolumeContents[utf8('$id')]['$name']['contents'] = utf8('$text');
set VolumeContents[utf8('$id')]['$name']['size'] = int(${#text});
set VolumeContents[utf8('$id')]['metadata']['$name.byteCount'] = long(${#text});
CLI
		done
		echo "set VolumeContents[utf8('$id')]['metadata']['pageCount'] = int($count);" >> "$cli"
		echo "<doc><field name=\"id\">$id</field><field name=\"ocr\">$ocr</field></doc>" >> "$docs"
	done
	echo "</add>" >> "$docs"
	curl -sf -H 'Content-Type: text/xml' --data-binary @"$docs" \
		'http://127.0.0.1:8983/solr/update?commit=true' > "$run/load.log"
	java -cp "$(cat "$here/target/cassandra.classpath")" org.apache.cassandra.cli.CliMain \
		-h 127.0.0.1 -p 9160 -f "$cli" >> "$run/load.log" 2>&1
}

start() {
	stop
	mvn -B -q -Dstyle.color=never -f "$here/pom.xml" generate-resources
	rm -rf "$run"
	mkdir -p "$run"
	cp -r "$here/solr" "$run/solr"
	(cd "$run" && exec java -Dsolr.solr.home=solr -jar ../jetty-runner.jar --host 127.0.0.1 \
		--port 8983 --path /solr ../solr.war > solr.log 2>&1) &
	echo $! > "$run/solr.pid"
	(cd "$run" && exec java -Xmx256m --add-opens java.base/java.io=ALL-UNNAMED \
		--add-opens java.base/java.lang=ALL-UNNAMED -Dcassandra.config="file://$here/cassandra.yaml" \
		-Dcassandra-foreground=yes -cp "$(cat "$here/target/cassandra.classpath")" \
		org.apache.cassandra.service.CassandraDaemon > cassandra.log 2>&1) &
	echo $! > "$run/cassandra.pid"
	wait_for solr "curl -sf 'http://127.0.0.1:8983/solr/select?q=*:*'"
	wait_for cassandra "< /dev/tcp/127.0.0.1/9160"
	load
	echo "servers started: Solr http://127.0.0.1:8983/solr, Cassandra 127.0.0.1:9160"
}

case "$1" in
start) start ;;
stop) stop ;;
run) shift; trap stop EXIT; start; "$@" ;;
*) echo "Usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
