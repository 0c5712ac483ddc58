// Stand-in servers for everything the app calls over the network, on one HTTPS port (443),
// answering by the Host header: Telegram's Bot API, TMDB, a Plex Media Server and the app's own
// backend (see README). Started by stubs/start; Node.js 20 only, no npm packages.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');

const options = { port: 443, version: '1.8.8', pin: '246810', resetCode: 'RESET42' };
for (let i = 2; i < process.argv.length; i += 2) {
  const key = process.argv[i].replace(/^--/, '').replace(/-(\w)/g, (_, c) => c.toUpperCase());
  if (!(key in options)) throw new Error(`unknown option ${process.argv[i]}`);
  options[key] = process.argv[i + 1];
}

const dataDir = path.join(__dirname, 'data');
const readJson = (name) => JSON.parse(fs.readFileSync(path.join(dataDir, name), 'utf8'));

// Request parameters from the query string and from a urlencoded, JSON or multipart body.
function parseParams(url, headers, body) {
  const params = Object.fromEntries(url.searchParams);
  const files = {};
  const type = headers['content-type'] || '';
  if (type.startsWith('application/x-www-form-urlencoded')) {
    Object.assign(params, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));
  } else if (type.startsWith('application/json') && body.length) {
    Object.assign(params, JSON.parse(body.toString('utf8')));
  } else if (type.startsWith('multipart/form-data')) {
    const boundary = Buffer.from('--' + /boundary=([^;]+)/.exec(type)[1]);
    let start = body.indexOf(boundary);
    while (start !== -1) {
      const next = body.indexOf(boundary, start + boundary.length);
      if (next === -1) break;
      const part = body.subarray(start + boundary.length + 2, next - 2);
      const split = part.indexOf('\r\n\r\n');
      const head = part.subarray(0, split).toString('utf8');
      const content = part.subarray(split + 4);
      const name = /name="([^"]*)"/.exec(head)[1];
      const filename = /filename="([^"]*)"/.exec(head);
      if (filename) files[name] = { filename: filename[1], size: content.length };
      else params[name] = content.toString('utf8');
      start = next;
    }
  }
  return { params, files };
}

const services = {
  'api.telegram.org': require('./telegram'),
  'api.themoviedb.org': require('./tmdb'),
  'image.tmdb.org': require('./tmdb'),
  'plex.example': require('./plex'),
  'history.example': require('./backend'),
  'pin-service.example': require('./backend'),
  'updates.example': require('./backend'),
};
for (const service of new Set(Object.values(services))) service.init({ options, readJson, dataDir });

const server = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'run/server.key')),
  cert: fs.readFileSync(path.join(__dirname, 'run/server.crt')),
}, (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const host = (req.headers.host || '').split(':')[0];
    const url = new URL(req.url, `https://${host}`);
    let answer;
    try {
      const service = services[host];
      const { params, files } = parseParams(url, req.headers, Buffer.concat(chunks));
      answer = service ? service.handle({ method: req.method, host, url, params, files, headers: req.headers })
        : { status: 404, json: { error: `no stand-in for ${host}` } };
    } catch (e) {
      answer = { status: 400, json: { error: String(e.message || e) } };
    }
    const body = answer.json !== undefined ? Buffer.from(JSON.stringify(answer.json)) : answer.body;
    res.writeHead(answer.status || 200, {
      'Content-Type': answer.type || 'application/json; charset=utf-8',
      'Content-Length': body.length,
    });
    res.end(body);
    console.log(`${new Date().toISOString()} ${req.method} ${host}${url.pathname} -> ${answer.status || 200}`);
  });
});
server.listen(options.port, '127.0.0.1', () => console.log(`stand-ins listening on https://127.0.0.1:${options.port}`));
process.on('SIGTERM', () => server.close(() => process.exit(0)));
