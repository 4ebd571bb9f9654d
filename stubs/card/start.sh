#!/usr/bin/env bash
# Starts the stand-in smart card, as root: pcscd with the virtual reader vpcd, a card (VirtualCard.java) with
# the ATR of a bit4id card in CSPs.xml, and SoftHSM2 answering at the Linux library path CSPs.xml gives for
# that card (through the shim stubs/pkcs11/shim.c), with one token holding a user key and its certificate,
# issued by a test CA "Quabevik Test CA"; the CA's certificate is left in /var/lib/prosign-card/ca.crt.
# Setting: CARD_PIN, the token's user PIN (default 1234). It can be run again and leaves one reader with
# the card in it; each run makes a new token, CA, key and certificate.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pin=${CARD_PIN:-1234}
atr=3bff1800008131fe55006b02090503010101434e5310318064
lib=/usr/lib/bit4id/libbit4ipki.so
work=/var/lib/prosign-card

mkdir -p "$(dirname "$lib")" "$work"
gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -DSOFTHSM='"/usr/lib/softhsm/libsofthsm2.so"' \
  -o "$lib" "$here/../pkcs11/shim.c" -ldl

# the token, the CA, and the user's key and certificate, sharing CKA_ID and label
softhsm2-util --delete-token --token "ProSign card" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "ProSign card" --so-pin 12345678 --pin "$pin" >/dev/null
cd "$work"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 \
  -subj "/C=ES/O=Quabevik/CN=Quabevik Test CA" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout user.key -out user.csr -subj "/C=ES/O=Quabevik/CN=Usuario Tarjeta" 2>/dev/null
printf 'keyUsage=critical,digitalSignature,nonRepudiation\n' > user.ext
openssl x509 -req -in user.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 -extfile user.ext \
  -outform der -out user.der 2>/dev/null
softhsm2-util --import user.key --token "ProSign card" --label usuario --id 01 --pin "$pin" >/dev/null
pkcs11-tool --module "$lib" --token-label "ProSign card" --login --pin "$pin" \
  --write-object user.der --type cert --id 01 --label usuario >/dev/null

# the reader and the card in it
pkill -x pcscd || true
pkill -f "VirtualCard.java" || true
sleep 1
pcscd
nohup java "$here/VirtualCard.java" "$atr" >/dev/null 2>&1 &
for i in $(seq 30); do
  if opensc-tool --atr 2>/dev/null | tr -d : | grep -q "$atr"; then
    echo "card stand-in ready, ATR $atr"
    exit 0
  fi
  sleep 1
done
echo "the card stand-in did not start" >&2
exit 1
