#!/usr/bin/env bash
# Launcher for the loopback servers (relay, two Blossom, NWC wallet + LNURL, NIP-46 signer, Monero regtest when installed).
# Usage: bash stubs/servers.sh [command...]  -> writes target/servers/env.properties, runs the command with those
# keys in the environment, stops the servers and returns the command's exit code; with no command it waits.
# NO_MONERO=1 skips Monero; WALLET_BALANCE_MSAT sets the NWC wallet balance (default 1000000).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUBS=$ROOT/stubs OUT=$ROOT/target/servers
PIDS=()
mkdir -p "$OUT"
rm -f "$OUT"/*.pid "$OUT"/*.props "$OUT/env.properties"

cleanup() {
  trap - EXIT INT TERM
  [ -n "${MONERO_JOB:-}" ] && kill "$MONERO_JOB" 2>/dev/null || true
  for f in "$OUT"/*.pid; do [ -e "$f" ] && PIDS+=("$(cat "$f")"); done
  for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null || true; done
  for _ in $(seq 50); do
    alive=0; for p in "${PIDS[@]}"; do kill -0 "$p" 2>/dev/null && alive=1; done
    [ $alive = 0 ] && break; sleep 0.2
  done
  for p in "${PIDS[@]}"; do kill -9 "$p" 2>/dev/null || true; done
  rm -f "$OUT"/*.pid
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

if [ ! -d "$STUBS/node_modules" ]; then
  echo "servers: installing npm packages in stubs/ (better-sqlite3 compiles, about 2 min)"
  (cd "$STUBS" && npm_config_nodedir=/usr npm ci --no-audit --no-fund >"$OUT/npm.log" 2>&1) || { tail -30 "$OUT/npm.log"; exit 1; }
fi

# A self-signed certificate for 127.0.0.1 and a PKCS12 trust store holding it, made anew at each start.
rm -f "$OUT/trust.p12"
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 30 -subj /CN=127.0.0.1 \
  -addext subjectAltName=IP:127.0.0.1 -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>"$OUT/openssl.log"
keytool -importcert -noprompt -alias loopback -file "$OUT/cert.pem" -keystore "$OUT/trust.p12" \
  -storetype PKCS12 -storepass changeit >"$OUT/keytool.log" 2>&1
export TLS_CERT=$OUT/cert.pem TLS_KEY=$OUT/key.pem NODE_EXTRA_CA_CERTS=$OUT/cert.pem NODE_PATH=$STUBS/node_modules

# start LOG SCRIPT ARGS...: a node stand-in; it prints its key=value lines to LOG.log when ready.
start() { local log=$1 js=$2; shift 2; node "$STUBS/$js.js" "$@" >"$OUT/$log.log" 2>&1 & PIDS+=($!); }
ready() { # ready LOG KEY: waits for "KEY=" in LOG, copies its key=value lines to LOG's .props
  for _ in $(seq 300); do
    if grep -q "^$2=" "$1"; then grep -E '^[A-Za-z0-9]+=' "$1" >"${1%.log}.props"; return; fi
    sleep 0.1
  done
  echo "servers: $2 did not start; see $1:"; tail -20 "$1"; exit 1
}
rpc() { curl -sS --max-time 60 --digest -u "$1" -H 'Content-Type: application/json' "$2" -d "{\"jsonrpc\":\"2.0\",\"id\":\"0\",\"method\":\"$3\",\"params\":${4:-{\}}}"; }

monero() { # regtest daemon + wallet RPC with a funded wallet; writes monero.props
  local d=$OUT/monero pass; pass=$(openssl rand -hex 12)
  read -r P Q W < <(node -e 'const n=require("net"),s=[0,1,2].map(()=>n.createServer());Promise.all(s.map(x=>new Promise(r=>x.listen(0,"127.0.0.1",r)))).then(()=>{console.log(s.map(x=>x.address().port).join(" "));s.forEach(x=>x.close())})')
  rm -rf "$d"; mkdir -p "$d/wallets"
  monerod --regtest --offline --fixed-difficulty 1 --no-zmq --data-dir "$d/daemon" --rpc-bind-ip 127.0.0.1 \
    --rpc-bind-port "$P" --p2p-bind-ip 127.0.0.1 --p2p-bind-port "$Q" --non-interactive --no-igd \
    --log-file "$OUT/monerod.log" >"$OUT/monerod.out.log" 2>&1 & echo $! >"$OUT/monerod.pid"
  monero-wallet-rpc --daemon-address "127.0.0.1:$P" --trusted-daemon --rpc-bind-ip 127.0.0.1 --rpc-bind-port "$W" \
    --rpc-login "xmr:$pass" --wallet-dir "$d/wallets" --non-interactive \
    --log-file "$OUT/monero-wallet-rpc.log" >"$OUT/monero-wallet-rpc.out.log" 2>&1 & echo $! >"$OUT/monero-wallet-rpc.pid"
  for _ in $(seq 120); do rpc "x:x" "http://127.0.0.1:$P/json_rpc" get_info 2>/dev/null | grep -q '"height"' && break; sleep 0.5; done
  for _ in $(seq 120); do rpc "xmr:$pass" "http://127.0.0.1:$W/json_rpc" get_version 2>/dev/null | grep -q '"version"' && break; sleep 0.5; done
  rpc "xmr:$pass" "http://127.0.0.1:$W/json_rpc" create_wallet '{"filename":"test","password":"","language":"English"}' >"$OUT/monero-setup.log"
  local addr; addr=$(rpc "xmr:$pass" "http://127.0.0.1:$W/json_rpc" get_address '{"account_index":0}' | node -pe 'JSON.parse(require("fs").readFileSync(0)).result.address')
  rpc "x:x" "http://127.0.0.1:$P/json_rpc" generateblocks "{\"amount_of_blocks\":100,\"wallet_address\":\"$addr\"}" >>"$OUT/monero-setup.log"
  rpc "xmr:$pass" "http://127.0.0.1:$W/json_rpc" refresh >>"$OUT/monero-setup.log"
  rpc "xmr:$pass" "http://127.0.0.1:$W/json_rpc" get_balance '{"account_index":0}' | tee -a "$OUT/monero-setup.log" | grep -q '"unlocked_balance": *[1-9]' ||
    { echo "servers: Monero wallet not funded; see $OUT/monero-setup.log"; return 1; }
  printf 'xmrRpc=http://127.0.0.1:%s/json_rpc\nxmrUser=xmr\nxmrPass=%s\nmonerod=http://127.0.0.1:%s\nxmrAddress=%s\n' "$W" "$pass" "$P" "$addr" >"$OUT/monero.props"
}

t0=$(date +%s)
MONERO_JOB=
if [ -z "${NO_MONERO:-}" ] && command -v monerod >/dev/null && command -v monero-wallet-rpc >/dev/null; then monero & MONERO_JOB=$!; fi

start relay relay; ready "$OUT/relay.log" relay
RELAY=$(sed -n 's/^relay=//p' "$OUT/relay.props")
start blossom1 blossom blossom1; start blossom2 blossom blossom2
start wallet wallet "$RELAY" "${WALLET_BALANCE_MSAT:-1000000}"
start signer signer "$RELAY"
ready "$OUT/blossom1.log" blossom1; ready "$OUT/blossom2.log" blossom2
ready "$OUT/wallet.log" nwcUri; ready "$OUT/signer.log" bunker
if [ -n "$MONERO_JOB" ]; then wait "$MONERO_JOB" || exit 1; fi

{ echo "trustStore=$OUT/trust.p12"; cat "$OUT"/*.props; } >"$OUT/env.properties"
while IFS= read -r line; do export "${line%%=*}=${line#*=}"; done <"$OUT/env.properties"
echo "servers: ready in $(( $(date +%s) - t0 )) s; $OUT/env.properties"

if [ $# -eq 0 ]; then wait -n "${PIDS[@]}"; echo "servers: a server stopped"; exit 1; fi
set +e; "$@"; rc=$?; set -e
exit $rc
