// Stand-in for a public Nostr relay (NIP-01): wss on 127.0.0.1, in-memory SQLite, signatures checked.
// Usage: TLS_CERT=cert.pem TLS_KEY=key.pem node relay.js [port]   (prints relay=wss://127.0.0.1:PORT when ready)
const fs = require('fs');
const https = require('https');
const { WebSocketServer } = require('ws');
const { NostrRelay } = require('@nostr-relay/core');
const { createOutgoingNoticeMessage, LogLevel } = require('@nostr-relay/common');
const { EventRepositorySqlite } = require('@nostr-relay/event-repository-sqlite');
const { Validator } = require('@nostr-relay/validator');

const repo = new EventRepositorySqlite(':memory:');
const relay = new NostrRelay(repo, {
  filterResultCacheTtl: 0,
  maxSubscriptionsPerClient: 500,
  logLevel: LogLevel.WARN,
});
const validator = new Validator({ maxTagValueLength: 65536, maxContentLength: 1 << 20 });

const server = https.createServer({ cert: fs.readFileSync(process.env.TLS_CERT), key: fs.readFileSync(process.env.TLS_KEY) },
  (req, res) => /nostr\+json/.test(req.headers.accept || '') // NIP-11 relay information
    ? res.writeHead(200, { 'content-type': 'application/nostr+json', 'access-control-allow-origin': '*' })
      .end(JSON.stringify({ name: 'loopback test relay', supported_nips: [1, 2, 9, 11, 40], software: '@nostr-relay/core' }))
    : res.writeHead(426, { 'content-type': 'text/plain' }).end('nostr relay: use a websocket\n'));
const wss = new WebSocketServer({ server, maxPayload: 4 << 20 });
wss.on('connection', (ws, req) => {
  relay.handleConnection(ws, req.socket.remoteAddress);
  ws.on('message', async (data) => {
    try {
      await relay.handleMessage(ws, await validator.validateIncomingMessage(data));
    } catch (e) {
      ws.send(JSON.stringify(createOutgoingNoticeMessage(e.message)));
    }
  });
  ws.on('close', () => relay.handleDisconnect(ws));
  ws.on('error', () => {});
});
repo.init().then(() => server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log(`relay=wss://127.0.0.1:${server.address().port}`)));
