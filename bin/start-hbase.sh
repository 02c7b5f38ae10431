#!/usr/bin/env bash
# Starts the real standalone HBase 2.4.13 (master, region server and ZooKeeper in one JVM) from the
# project's classpath, with conf/ first so that conf/hbase-site.xml names the project's plug-ins.
# Data lives under target/hbase; the ZooKeeper client port is set in conf/hbase-site.xml. Extra
# arguments go to HMaster, e.g. -Dhbase.zookeeper.property.clientPort=21819 to run a second one.
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED \
  --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
  --add-opens java.base/jdk.internal.misc=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
  --add-opens java.base/java.util=ALL-UNNAMED \
  -cp "conf:target/classes:$(cat target/classpath.txt)" org.apache.hadoop.hbase.master.HMaster "$@" start
