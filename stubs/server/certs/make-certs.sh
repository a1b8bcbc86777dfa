#!/usr/bin/env bash
# Makes the stand-ins' test certificates (kept in git; run again only to renew them):
#   ca.crt            a private test CA
#   server.p12        the stand-ins' key + certificate (signed by the CA, names of stubs/server/hosts)
#   truststore.p12    the CA, for the JVM (-Djavax.net.ssl.trustStore)
#   ../../../src/main/res/raw/bbtelsbc_client   the CA in the BKS store the app loads for its push socket
# Needs keytool and Maven (it fetches BouncyCastle's bcprov jar; or give its path as BCPROV=...).
set -euo pipefail
cd "$(dirname "$0")"
PW=stubpass                                     # server.p12 / truststore.p12
BKS_PW="${BKS_PW:-KEYSTORE_PASSWORD_PLACEHOLDER}" # the password the app's code loads bbtelsbc_client with
if [ -z "${BCPROV:-}" ]; then
  JARS=$(mktemp -d)
  mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=org.bouncycastle:bcprov-jdk18on:1.87 -DoutputDirectory="$JARS"
  BCPROV="$JARS/bcprov-jdk18on-1.87.jar"
fi
RAW=../../../src/main/res/raw
DAYS=40000
START="2020/01/01 00:00:00"
rm -f ca.p12 ca.crt server.p12 server.csr server.crt truststore.p12 "$RAW/bbtelsbc_client"
SAN=$(grep -v '^#' ../hosts | awk '{for(i=2;i<=NF;i++) if ($i != "localhost") printf "dns:%s,", $i}')
SAN="${SAN}dns:localhost,ip:127.0.0.1"
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=Stand-in test CA" -ext bc:c \
  -startdate "$START" -validity $DAYS -keystore ca.p12 -storetype PKCS12 -storepass $PW -keypass $PW
keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass $PW -file ca.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=stand-in servers" \
  -startdate "$START" -validity $DAYS -keystore server.p12 -storetype PKCS12 -storepass $PW -keypass $PW
keytool -certreq -alias server -keystore server.p12 -storepass $PW -file server.csr
keytool -gencert -alias ca -keystore ca.p12 -storepass $PW -infile server.csr -outfile server.crt -rfc \
  -startdate "$START" -validity $DAYS -ext "san=$SAN" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
keytool -importcert -noprompt -alias ca -file ca.crt -keystore server.p12 -storepass $PW
keytool -importcert -alias server -file server.crt -keystore server.p12 -storepass $PW
keytool -importcert -noprompt -alias ca -file ca.crt -keystore truststore.p12 -storetype PKCS12 -storepass $PW
mkdir -p "$RAW"
keytool -importcert -noprompt -alias ca -file ca.crt -keystore "$RAW/bbtelsbc_client" -storetype BKS \
  -storepass "$BKS_PW" -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BCPROV"
rm -f ca.p12 server.csr server.crt
