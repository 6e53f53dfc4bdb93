// Stand-in for the PRILARIX messenger server (not the real server): a WebSocket relay on 127.0.0.1
// for the app's background link. Each client is the user that its bearer token names; every JSON
// frame with a "to" is relayed to that user's open connections, "to" replaced by "from" = the sender.
// Start: node stubs/link-server.js [port]   (or PORT=...; 8090 when neither is given)
'use strict';
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || process.env.PORT || 8090);
const users = new Map();
const wss = new WebSocketServer({ host: '127.0.0.1', port });

wss.on('connection', (ws, req) => {
  const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  if (!auth) return ws.close(4001, 'no token');
  const user = auth[1];
  if (!users.has(user)) users.set(user, new Set());
  users.get(user).add(ws);
  ws.on('message', (data) => {
    let frame;
    try { frame = JSON.parse(data); } catch { return; }
    if (!frame || typeof frame.to !== 'string') return;
    const to = frame.to;
    delete frame.to;
    frame.from = user;
    for (const peer of users.get(to) || []) peer.send(JSON.stringify(frame));
  });
  ws.on('close', () => {
    users.get(user).delete(ws);
    if (users.get(user).size === 0) users.delete(user);
  });
});
wss.on('listening', () => console.log(`link server on ws://127.0.0.1:${wss.address().port}`));
