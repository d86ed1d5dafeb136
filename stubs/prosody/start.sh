#!/bin/bash
# Starts the local XMPP server (prosody) with this directory's config and waits until port 5222 accepts.
dir=$(cd "$(dirname "$0")" && pwd)
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	echo "prosody is already up on 127.0.0.1:5222"
	exit 0
fi
mkdir -p /tmp/prosody-dc/data
chown -R prosody:prosody /tmp/prosody-dc
# prosody refuses to run as root, so it runs as its own user
runuser -u prosody -- prosody --config "$dir/prosody.cfg.lua" -F >/tmp/prosody-dc/stdout.log 2>&1 &
for i in $(seq 1 50); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody is up on 127.0.0.1:5222"
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not start; see /tmp/prosody-dc/prosody.log" >&2
exit 1
