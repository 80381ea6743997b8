// Stand-in for a Blossom media server (BUD-01/02/04): plain http on 127.0.0.1, blobs kept in memory by sha256.
// Usage: node blossom.js <name> [port]   (prints <name>=http://127.0.0.1:PORT when ready)
const http = require('http');
const crypto = require('crypto');
const { verifyEvent } = require('nostr-tools');

const [name = 'blossom', port = 0] = process.argv.slice(2);
const blobs = new Map(); // sha256 -> { data, type, uploaded }
let base = '';

function authError(req, sha) {
  const m = /^Nostr\s+(\S+)$/.exec(req.headers.authorization || '');
  if (!m) return 'missing Nostr authorization';
  let ev;
  try { ev = JSON.parse(Buffer.from(m[1], 'base64').toString('utf8')); } catch { return 'authorization is not base64 JSON'; }
  const tag = (k) => (ev.tags || []).filter((t) => t[0] === k).map((t) => t[1]);
  const now = Math.floor(Date.now() / 1000);
  if (ev.kind !== 24242 || !verifyEvent(ev)) return 'authorization event is not a signed kind 24242';
  if (ev.created_at > now + 60) return 'authorization created in the future';
  if (!tag('t').includes('upload')) return 'authorization t tag is not upload';
  if (!(Number(tag('expiration')[0]) > now)) return 'authorization expired or without expiration';
  if (tag('x').length && !tag('x').includes(sha)) return 'authorization x tag does not match the blob';
  return null;
}

function store(req, res, data, type) {
  const sha = crypto.createHash('sha256').update(data).digest('hex');
  const err = authError(req, sha);
  if (err) return send(res, 401, { message: err });
  const blob = blobs.get(sha) || { data, type: type || 'application/octet-stream', uploaded: Math.floor(Date.now() / 1000) };
  blobs.set(sha, blob);
  send(res, 200, { url: `${base}/${sha}`, sha256: sha, size: data.length, type: blob.type, uploaded: blob.uploaded });
}

function send(res, code, body) {
  const headers = { 'content-type': 'application/json', 'access-control-allow-origin': '*' };
  if (code >= 400) headers['x-reason'] = body.message;
  res.writeHead(code, headers).end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    const body = Buffer.concat(chunks);
    const path = new URL(req.url, base).pathname;
    const get = /^\/([0-9a-f]{64})(\.[A-Za-z0-9]+)?$/.exec(path);
    if (req.method === 'PUT' && path === '/upload') return store(req, res, body, req.headers['content-type']);
    if (req.method === 'PUT' && path === '/mirror') {
      try {
        const r = await fetch(JSON.parse(body.toString('utf8')).url);
        if (!r.ok) throw new Error(`mirror source answered ${r.status}`);
        return store(req, res, Buffer.from(await r.arrayBuffer()), r.headers.get('content-type'));
      } catch (e) { return send(res, 502, { message: e.message }); }
    }
    if ((req.method === 'GET' || req.method === 'HEAD') && get) {
      const blob = blobs.get(get[1]);
      if (!blob) return send(res, 404, { message: 'blob not found' });
      res.writeHead(200, { 'content-type': blob.type, 'content-length': blob.data.length, 'access-control-allow-origin': '*' });
      return res.end(req.method === 'GET' ? blob.data : undefined);
    }
    send(res, 404, { message: `no route ${req.method} ${path}` });
  });
});
server.listen(Number(port), '127.0.0.1', () => {
  base = `http://127.0.0.1:${server.address().port}`;
  console.log(`${name}=${base}`);
});
