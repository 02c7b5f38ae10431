#!/bin/sh
# Rack topology script of the standalone HBase (net.topology.script.file.name). The name
# azToNodeMapping answers with the availability zones and their hosts (AZ1=h1,h2;AZ2=h3), read by
# the AZ-aware balancer; any other name gets the default rack.
for name in "$@"; do
  if [ "$name" = azToNodeMapping ]; then
    echo "AZ1=localhost"
  else
    echo /default-rack
  fi
done
