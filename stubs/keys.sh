#!/bin/sh
# Makes, in the folder given (default: keys), what the host stand-in starts with: cert.kdb (the
# server's key; PKCS#12 in the CMS keystore stand-in's terms), its stash file cert.sth, and
# server.crt for clients to trust; client.p12 (a client key and certificate for curl and the
# tests) and trust.p12, the trust store holding the client's certificate.
set -e
dir=${1:-keys}
pass=${2:-changeit}
mkdir -p "$dir"
cd "$dir"
rm -f cert.kdb cert.sth server.crt client.p12 client.crt trust.p12
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 365 \
	-dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
	-storetype PKCS12 -keystore cert.kdb -storepass "$pass"
printf '%s' "$pass" > cert.sth
keytool -exportcert -rfc -alias server -keystore cert.kdb -storepass "$pass" -file server.crt
keytool -genkeypair -noprompt -alias client -keyalg RSA -keysize 2048 -validity 365 \
	-dname CN=client -storetype PKCS12 -keystore client.p12 -storepass "$pass"
keytool -exportcert -rfc -alias client -keystore client.p12 -storepass "$pass" -file client.crt
keytool -importcert -noprompt -alias client -file client.crt \
	-storetype PKCS12 -keystore trust.p12 -storepass "$pass"
