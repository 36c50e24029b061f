#!/usr/bin/env bash
# STAND-IN starter (test setup, not part of the product): starts the card reader stand-in, that is
# pcscd with the two virtual readers of vsmartcard-vpcd set in stubs/pcscd/vpcd ("Virtual PICC",
# "Virtual SAM"), and the virtual SAM (stubs/vcard/VirtualCard.java sam) in the SAM reader.
# A card is presented separately, by running
#   java stubs/vcard/VirtualCard.java card stubs/cards/passenger.json [--state /tmp/passenger.json]
# and taken away by ending that program.
# Needs the Debian packages pcscd and vsmartcard-vpcd; run as root (pcscd's socket lives in /run).
# Usage: stubs/start-readers.sh          start (stops what an earlier start left running)
#        stubs/start-readers.sh stop     stop
# Logs and pid files go to $READERS_RUN_DIR (default /tmp/pritalia-readers).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${READERS_RUN_DIR:-/tmp/pritalia-readers}"
mkdir -p "$run"
run="$(cd "$run" && pwd)"

stop() {
    for name in sam pcscd; do
        if [ -f "$run/$name.pid" ]; then
            kill "$(cat "$run/$name.pid")" 2>/dev/null || true
            rm -f "$run/$name.pid"
        fi
    done
    # pcscd removes its pid file as it ends
    for _ in $(seq 50); do [ -e /run/pcscd/pcscd.pid ] || break; sleep 0.1; done
}

stop
[ "${1:-}" = stop ] && exit 0

if [ -e /run/pcscd/pcscd.pid ] && kill -0 "$(cat /run/pcscd/pcscd.pid)" 2>/dev/null; then
    echo "another pcscd is running (pid $(cat /run/pcscd/pcscd.pid)); stop it first" \
         "(for example: systemctl stop pcscd.socket pcscd.service)" >&2
    exit 1
fi

# our reader configuration, with the SAM reader on its own copy of the vpcd driver
mkdir -p "$run/pcscd"
cp /usr/lib/pcsc/drivers/serial/libifdvpcd.so "$run/libifdvpcd-sam.so"
sed "s|@SAM_DRIVER@|$run/libifdvpcd-sam.so|" "$here/pcscd/vpcd" > "$run/pcscd/vpcd"
# pcscd in the foreground mode, put in the background, reading only that configuration
pcscd --foreground --config "$run/pcscd" > "$run/pcscd.log" 2>&1 &
echo $! > "$run/pcscd.pid"
for _ in $(seq 100); do [ -S /run/pcscd/pcscd.comm ] && break; sleep 0.1; done
if ! kill -0 "$(cat "$run/pcscd.pid")" 2>/dev/null || [ ! -S /run/pcscd/pcscd.comm ]; then
    echo "pcscd did not start:" >&2; cat "$run/pcscd.log" >&2; exit 1
fi

# the virtual SAM in "Virtual SAM 00 00" (port 35964)
java "$here/vcard/VirtualCard.java" sam > "$run/sam.log" 2>&1 &
echo $! > "$run/sam.pid"
for _ in $(seq 300); do grep -q "connected to vpcd" "$run/sam.log" 2>/dev/null && break; sleep 0.1; done
if ! grep -q "connected to vpcd" "$run/sam.log"; then
    echo "the virtual SAM did not connect:" >&2; cat "$run/sam.log" >&2; exit 1
fi
echo "pcscd and the virtual SAM are running (logs in $run)"
