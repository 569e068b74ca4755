#!/usr/bin/env bash
# Makes the certificates for the stand-in server (stubs/server) in the given folder:
#   ca.p12             the stand-in CA (key and certificate)
#   server.p12         the server key with its certificate, signed by the CA, naming every host in
#                      stubs/hosts (and *.lorroza.com, 127.0.0.1); password changeit
#   truststore.jks     the CA only, password changeit (-Djavax.net.ssl.trustStore)
#   trusted-certs.raw  the CA in the Dropbox SDK's format, for the test class path root
# Usage: stubs/make-certs.sh OUTDIR      (needs keytool)
set -euo pipefail
out=${1:?usage: make-certs.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
pass=changeit
mkdir -p "$out"
cd "$out"
rm -f ca.p12 ca.der server.p12 server.csr server.der truststore.jks trusted-certs.raw

san=$(grep -v '^#' "$here/hosts" | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd, -)
san="$san,dns:*.lorroza.com,ip:127.0.0.1"

keytool -genkeypair -keystore ca.p12 -storetype PKCS12 -storepass $pass -alias ca -keyalg RSA -keysize 2048 \
    -dname "CN=Stand-in CA" -ext bc:c -validity 3650
keytool -exportcert -keystore ca.p12 -storepass $pass -alias ca -file ca.der

keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass $pass -alias server -keyalg RSA -keysize 2048 \
    -dname "CN=stand-in server" -validity 3650
keytool -certreq -keystore server.p12 -storepass $pass -alias server -file server.csr
keytool -gencert -keystore ca.p12 -storepass $pass -alias ca -infile server.csr -outfile server.der -validity 3650 \
    -ext "san=$san" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
keytool -importcert -keystore server.p12 -storepass $pass -alias ca -file ca.der -noprompt
keytool -importcert -keystore server.p12 -storepass $pass -alias server -file server.der
keytool -delete -keystore server.p12 -storepass $pass -alias ca

keytool -importcert -keystore truststore.jks -storetype JKS -storepass $pass -alias standin-ca -file ca.der -noprompt

# Dropbox SDK (SSLConfig): each certificate as a big-endian u16 length and its DER bytes, then a u16 zero.
u16() { printf "\\x$(printf %02x $(($1 >> 8)))\\x$(printf %02x $(($1 & 255)))"; }
{ u16 "$(wc -c < ca.der)"; cat ca.der; u16 0; } > trusted-certs.raw
rm -f server.csr server.der
