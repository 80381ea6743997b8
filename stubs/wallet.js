// Stand-in for a Lightning wallet: an NWC wallet service (NIP-47) over the relay plus an LNURL-pay zap endpoint (NIP-57).
// Usage: TLS_CERT=cert.pem TLS_KEY=key.pem node wallet.js <wss relay url> [balance msat] [lnurl port]
// Prints nwcUri=, lnurl=, lud16= and zapRequests= lines when ready.
const fs = require('fs');
const https = require('https');
const crypto = require('crypto');
const bolt11 = require('bolt11');
const { finalizeEvent, generateSecretKey, getPublicKey, verifyEvent } = require('nostr-tools');
const nip04 = require('nostr-tools/nip04');
const nip44 = require('nostr-tools/nip44');
const { SimplePool, useWebSocketImplementation } = require('nostr-tools/pool');
useWebSocketImplementation(require('ws'));

const [relayUrl, startBalance = '1000000', lnurlPort = '0'] = process.argv.slice(2);
const walletSk = generateSecretKey(), walletPk = getPublicKey(walletSk);
const clientSk = generateSecretKey(), clientPk = getPublicKey(clientSk);
const nodeKey = crypto.randomBytes(32).toString('hex'); // the Lightning node key that signs invoices
const REGTEST = { bech32: 'bcrt', pubKeyHash: 0x6f, scriptHash: 0xc4, validWitnessVersions: [0, 1] };
const NAME = 'wallet', METADATA = JSON.stringify([['text/plain', 'Zaps to the loopback test wallet']]);
const pool = new SimplePool();
const now = () => Math.floor(Date.now() / 1000);
const sha256 = (s) => crypto.createHash('sha256').update(s).digest('hex');
let balance = Number(startBalance);
const invoices = new Map(); // payment_hash -> record
const zapRequests = [];

function makeInvoice(amount, description, descriptionHash, expiry = 3600) {
  if (!Number.isSafeInteger(amount) || amount <= 0) throw { code: 'OTHER', message: 'amount must be a positive msat integer' };
  const preimage = crypto.randomBytes(32).toString('hex'), hash = sha256(Buffer.from(preimage, 'hex'));
  const created = now(), tags = [{ tagName: 'payment_hash', data: hash }, { tagName: 'payment_secret', data: crypto.randomBytes(32).toString('hex') },
    descriptionHash ? { tagName: 'purpose_commit_hash', data: descriptionHash } : { tagName: 'description', data: description || '' },
    { tagName: 'expire_time', data: expiry }, { tagName: 'min_final_cltv_expiry', data: 18 }];
  const invoice = bolt11.sign(bolt11.encode({ network: REGTEST, millisatoshis: String(amount), timestamp: created, tags }), nodeKey).paymentRequest;
  const rec = { type: 'incoming', invoice, payment_hash: hash, amount, description: description || '', description_hash: descriptionHash || undefined,
    fees_paid: 0, created_at: created, expires_at: created + expiry, preimage };
  invoices.set(hash, rec);
  return rec;
}
const view = ({ preimage, zap, zapJson, ...r }) => (r.settled_at ? { ...r, preimage } : r); // the preimage is told only once paid

const methods = {
  get_balance: () => ({ balance }),
  make_invoice: (p) => view(makeInvoice(Number(p.amount), p.description, p.description_hash, Number(p.expiry) || 3600)),
  pay_invoice: async (p) => {
    const rec = [...invoices.values()].find((r) => r.invoice === String(p.invoice || '').trim().toLowerCase());
    if (!rec) throw { code: 'PAYMENT_FAILED', message: 'no route to the payee (this wallet pays only its own invoices)' };
    if (rec.settled_at) throw { code: 'PAYMENT_FAILED', message: 'invoice already paid' };
    if (rec.expires_at <= now()) throw { code: 'PAYMENT_FAILED', message: 'invoice expired' };
    if (rec.amount > balance) throw { code: 'INSUFFICIENT_BALANCE', message: 'balance too low' };
    rec.settled_at = now(); // paid out and received back by the same wallet: the balance ends where it was
    if (rec.zap) await publish(zapReceipt(rec), rec.zap.tags.find((t) => t[0] === 'relays').slice(1));
    return { preimage: rec.preimage, fees_paid: 0 };
  },
  lookup_invoice: (p) => {
    const rec = p.payment_hash ? invoices.get(p.payment_hash) : [...invoices.values()].find((r) => r.invoice === String(p.invoice || '').trim().toLowerCase());
    if (!rec) throw { code: 'NOT_FOUND', message: 'invoice not found' };
    return view(rec);
  },
};

function zapReceipt(rec) {
  const z = rec.zap, keep = z.tags.filter((t) => ['p', 'e', 'a'].includes(t[0]));
  return finalizeEvent({ kind: 9735, created_at: rec.settled_at, content: '', tags: [...keep, ['P', z.pubkey],
    ['bolt11', rec.invoice], ['description', rec.zapJson], ['preimage', rec.preimage]] }, walletSk);
}
// Publishes to the wallet's relay and to the loopback relays named in a zap request; public hosts are never contacted.
const publish = (ev, more = []) => Promise.any(pool.publish([...new Set([relayUrl, ...more.filter((u) => /^wss?:\/\/(127\.0\.0\.1|localhost)[:/]/.test(u))])], ev));

async function onRequest(ev) {
  const useNip04 = ev.tags.some((t) => t[0] === 'encryption' && /nip04/.test(t[1])) || ev.content.includes('?iv=');
  const key = nip44.getConversationKey(walletSk, ev.pubkey);
  let reply, method = 'unknown';
  try {
    const req = JSON.parse(useNip04 ? nip04.decrypt(walletSk, ev.pubkey, ev.content) : nip44.decrypt(ev.content, key));
    method = req.method;
    if (ev.pubkey !== clientPk) throw { code: 'UNAUTHORIZED', message: 'unknown connection key' };
    if (!methods[method]) throw { code: 'NOT_IMPLEMENTED', message: `method ${method} is not served` };
    reply = { result_type: method, result: await methods[method](req.params || {}) };
  } catch (e) {
    reply = { result_type: method, error: { code: e.code || 'INTERNAL', message: e.message || String(e) } };
  }
  const text = JSON.stringify(reply);
  await publish(finalizeEvent({ kind: 23195, created_at: now(), content: useNip04 ? nip04.encrypt(walletSk, ev.pubkey, text) : nip44.encrypt(text, key),
    tags: [['p', ev.pubkey], ['e', ev.id]] }, walletSk));
}

function zapError(q) { // NIP-57 appendix D checks of the zap request; returns a reason or null
  let z;
  try { z = JSON.parse(q.get('nostr')); } catch { return 'nostr is not JSON'; }
  const tags = (k) => (z.tags || []).filter((t) => t[0] === k);
  if (z.kind !== 9734 || !verifyEvent(z)) return 'zap request is not a signed kind 9734';
  if (tags('p').length !== 1) return 'zap request needs exactly one p tag';
  if (tags('e').length > 1) return 'zap request has more than one e tag';
  if (!tags('relays').length || tags('relays')[0].length < 2) return 'zap request has no relays tag';
  if (tags('amount').length && tags('amount')[0][1] !== q.get('amount')) return 'amount tag differs from the amount';
  return null;
}

let base = '';
const server = https.createServer({ cert: fs.readFileSync(process.env.TLS_CERT), key: fs.readFileSync(process.env.TLS_KEY) }, (req, res) => {
  const u = new URL(req.url, base), send = (code, body) => res.writeHead(code, { 'content-type': 'application/json' }).end(JSON.stringify(body));
  if (u.pathname === `/.well-known/lnurlp/${NAME}`) {
    return send(200, { callback: `${base}/lnurlp/${NAME}/callback`, minSendable: 1000, maxSendable: 100000000, metadata: METADATA,
      tag: 'payRequest', allowsNostr: true, nostrPubkey: walletPk, commentAllowed: 0 });
  }
  if (u.pathname === `/lnurlp/${NAME}/callback`) {
    const amount = Number(u.searchParams.get('amount'));
    if (!(amount >= 1000 && amount <= 100000000)) return send(200, { status: 'ERROR', reason: 'amount out of range' });
    if (!u.searchParams.has('nostr')) return send(200, { pr: makeInvoice(amount, '', sha256(METADATA)).invoice, routes: [] });
    const err = zapError(u.searchParams);
    if (err) return send(200, { status: 'ERROR', reason: err });
    const zapJson = u.searchParams.get('nostr'), rec = makeInvoice(amount, '', sha256(zapJson));
    Object.assign(rec, { zap: JSON.parse(zapJson), zapJson });
    zapRequests.push(rec.zap);
    return send(200, { pr: rec.invoice, routes: [] });
  }
  if (u.pathname === '/zap-requests') return send(200, zapRequests);
  send(404, { status: 'ERROR', reason: 'not found' });
});

(async () => {
  await new Promise((ok) => server.listen(Number(lnurlPort), '127.0.0.1', ok));
  base = `https://127.0.0.1:${server.address().port}`;
  await publish(finalizeEvent({ kind: 13194, created_at: now(), content: Object.keys(methods).join(' '),
    tags: [['encryption', 'nip44_v2 nip04']] }, walletSk));
  await new Promise((ok) => pool.subscribe([relayUrl], { kinds: [23194], '#p': [walletPk] }, { onevent: (ev) => onRequest(ev).catch(console.error), oneose: ok }));
  console.log(`nwcUri=nostr+walletconnect://${walletPk}?relay=${encodeURIComponent(relayUrl)}&secret=${Buffer.from(clientSk).toString('hex')}`);
  console.log(`lnurl=${base}\nlud16=${NAME}@127.0.0.1:${server.address().port}\nzapRequests=${base}/zap-requests\nwalletPubkey=${walletPk}`);
})().catch((e) => { console.error(e); process.exit(1); });
