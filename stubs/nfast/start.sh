#!/usr/bin/env bash
# Builds the stand-in for the nCipher HSM, as root: the PKCS#11 library /opt/nfast/toolkits/pkcs11/libcknfast.so
# (stubs/pkcs11/shim.c with -DNFAST), which hands every call on to SoftHSM2 with its own configuration
# /opt/nfast/softhsm2.conf and presents its token as module-protected, and a token holding RSA key pairs
# and certificates: 2048 bits under the tool's default alias cipher-orange, 1024 bits under cipher-orange-1024.
# Setting: NFAST_PIN, the token's PIN that the library logs in with (default 1234). It can be run again;
# each run makes a new token and keys.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pin=${NFAST_PIN:-1234}
export SOFTHSM2_CONF=/opt/nfast/softhsm2.conf
mkdir -p /opt/nfast/toolkits/pkcs11 /opt/nfast/keys
gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -DNFAST -DSOFTHSM='"/usr/lib/softhsm/libsofthsm2.so"' \
  -o /opt/nfast/toolkits/pkcs11/libcknfast.so "$here/../pkcs11/shim.c" -ldl
rm -rf /opt/nfast/tokens && mkdir -p /opt/nfast/tokens
printf 'directories.tokendir = /opt/nfast/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label nfast --so-pin 12345678 --pin "$pin" >/dev/null
cd /opt/nfast/keys
for key in "cipher-orange 2048 01" "cipher-orange-1024 1024 02"; do
  set -- $key
  openssl req -x509 -newkey "rsa:$2" -nodes -keyout "$1.key" -out "$1.der" -outform der -days 3650 \
    -subj "/C=ES/O=Quabevik/CN=$1" 2>/dev/null
  softhsm2-util --import "$1.key" --token nfast --label "$1" --id "$3" --pin "$pin" >/dev/null
  pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label nfast --login --pin "$pin" \
    --write-object "$1.der" --type cert --id "$3" --label "$1" >/dev/null
done
echo "nCipher stand-in ready: /opt/nfast/toolkits/pkcs11/libcknfast.so"
