-- Local XMPP server for the app's chat (prosody 0.12): 127.0.0.1:5222, domain "localhost", no TLS.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

data_path = "/tmp/prosody-dc/data"
pidfile = "/tmp/prosody-dc/prosody.pid"
log = { info = "/tmp/prosody-dc/prosody.log" }
certificates = "/tmp/prosody-dc"

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = { "roster", "saslauth", "disco", "ping", "register", "offline" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
