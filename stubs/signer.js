// Stand-in for a NIP-46 remote signer ("bunker"): holds one user key and signs for clients over the relay.
// Usage: node signer.js <wss relay url> [control port]
// Prints bunker=, signerPair= (POST a nostrconnect:// URI there to pair), signerPubkey= and signerUserPubkey= when ready.
const http = require('http');
const crypto = require('crypto');
const { finalizeEvent, generateSecretKey, getPublicKey } = require('nostr-tools');
const nip04 = require('nostr-tools/nip04');
const nip44 = require('nostr-tools/nip44');
const { SimplePool, useWebSocketImplementation } = require('nostr-tools/pool');
useWebSocketImplementation(require('ws'));

const [relayUrl, controlPort = '0'] = process.argv.slice(2);
const signerSk = generateSecretKey(), signerPk = getPublicKey(signerSk); // the signer's own key (in the bunker URI)
const userSk = generateSecretKey(), userPk = getPublicKey(userSk); // the key it signs with
const secret = crypto.randomBytes(16).toString('hex');
const clients = new Set(); // client pubkeys that connected or paired
const relays = new Set([relayUrl]);
const pool = new SimplePool();
const now = () => Math.floor(Date.now() / 1000);
let sub;

async function reply(clientPk, msg, useNip04, to = [...relays]) {
  const text = JSON.stringify(msg);
  const content = useNip04 ? nip04.encrypt(signerSk, clientPk, text) : nip44.encrypt(text, nip44.getConversationKey(signerSk, clientPk));
  await Promise.any(pool.publish(to, finalizeEvent({ kind: 24133, created_at: now(), content, tags: [['p', clientPk]] }, signerSk)));
}

const methods = {
  connect: (params, client) => {
    if (params[1] && params[1] !== secret) throw new Error('wrong secret');
    clients.add(client);
    return 'ack';
  },
  get_public_key: () => userPk,
  sign_event: (params) => {
    const { kind, content, tags, created_at } = JSON.parse(params[0]);
    return JSON.stringify(finalizeEvent({ kind, content, tags: tags || [], created_at: created_at || now() }, userSk));
  },
  ping: () => 'pong',
};

async function onRequest(ev) {
  const useNip04 = ev.content.includes('?iv=');
  let req;
  try {
    req = JSON.parse(useNip04 ? nip04.decrypt(signerSk, ev.pubkey, ev.content) : nip44.decrypt(ev.content, nip44.getConversationKey(signerSk, ev.pubkey)));
  } catch { return; } // not for us or not readable: there is no id to answer
  try {
    if (!methods[req.method]) throw new Error(`unsupported method ${req.method}`);
    if (req.method !== 'connect' && req.method !== 'ping' && !clients.has(ev.pubkey)) throw new Error('unauthorized: connect first');
    await reply(ev.pubkey, { id: req.id, result: methods[req.method](req.params || [], ev.pubkey) }, useNip04);
  } catch (e) {
    await reply(ev.pubkey, { id: req.id, result: '', error: e.message }, useNip04);
  }
}

function listen() {
  sub?.close();
  return new Promise((ok) => { sub = pool.subscribe([...relays], { kinds: [24133], '#p': [signerPk], since: now() - 10 }, { onevent: (ev) => onRequest(ev).catch(console.error), oneose: ok }); });
}

// Client-initiated pairing (nostrconnect://): answer the client's secret as a connect response on its relays.
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    const send = (code, body) => res.writeHead(code, { 'content-type': 'application/json' }).end(JSON.stringify(body));
    if (req.method !== 'POST' || req.url !== '/pair') return send(404, { error: 'POST /pair with a nostrconnect:// URI' });
    try {
      const u = new URL(Buffer.concat(chunks).toString('utf8').trim());
      const clientPk = u.host, want = u.searchParams.getAll('relay'), pairSecret = u.searchParams.get('secret');
      if (u.protocol !== 'nostrconnect:' || !/^[0-9a-f]{64}$/.test(clientPk) || !pairSecret || !want.length) throw new Error('need nostrconnect://<client pk>?relay=...&secret=...');
      if (!want.every((r) => /^wss?:\/\/(127\.0\.0\.1|localhost)[:/]/.test(r))) throw new Error('only loopback relays are served here');
      want.forEach((r) => relays.add(r));
      await listen();
      clients.add(clientPk);
      await reply(clientPk, { id: crypto.randomBytes(8).toString('hex'), result: pairSecret }, false, want);
      send(200, { clientPubkey: clientPk, relays: want, signerPubkey: signerPk, userPubkey: userPk });
    } catch (e) { send(400, { error: e.message }); }
  });
});

(async () => {
  await listen();
  await new Promise((ok) => server.listen(Number(controlPort), '127.0.0.1', ok));
  console.log(`bunker=bunker://${signerPk}?relay=${encodeURIComponent(relayUrl)}&secret=${secret}`);
  console.log(`signerPair=http://127.0.0.1:${server.address().port}/pair\nsignerPubkey=${signerPk}\nsignerUserPubkey=${userPk}`);
})().catch((e) => { console.error(e); process.exit(1); });
