// Stand-in for the app's own backend:
// - history.example/requests/history_api.php: the central request history (GET lists it, POST
//   upserts an entry by id, DELETE removes the id in the body), in memory, seeded from
//   data/history.json;
// - pin-service.example/requests/verify_pin_api.php: checks {"pin"} against the --pin start option;
// - pin-service.example/requests/reset_code.php: the request counter's reset code (--reset-code);
// - updates.example/requests/version.json: the latest release (--version, default the app's own;
//   a POST publishes another), app-release.apk: its download (data/app-release.apk);
// - updates.example/requests/plex_config.php: the Plex server and token of data/plex.json,
//   AES-256-CBC encrypted with the app's key constant, as Base64(IV + ciphertext) under "data".
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

// The key constant of EncryptedConfigFetcher, zero-padded to 32 bytes as the app pads it.
const SECRET_KEY = Buffer.alloc(32);
Buffer.from('YOUR_SECRET_KEY_HERE', 'utf8').copy(SECRET_KEY);

let options;
let history;
let plex;
let apk;
let release;

function encryptConfig() {
  const iv = crypto.randomBytes(16);
  const cipher = crypto.createCipheriv('aes-256-cbc', SECRET_KEY, iv);
  const plain = JSON.stringify({ serverUrl: plex.serverUrl, token: plex.token });
  return Buffer.concat([iv, cipher.update(plain, 'utf8'), cipher.final()]).toString('base64');
}

const routes = {
  'history.example /requests/history_api.php'({ method, params }) {
    if (method === 'GET') return { json: { history } };
    const id = Number(params.id);
    if (!Number.isFinite(id)) return { status: 400, json: { success: false, error: 'id is required' } };
    if (method === 'DELETE') {
      const before = history.length;
      history = history.filter((h) => h.id !== id);
      return { json: { success: true, deleted: before - history.length } };
    }
    if (method !== 'POST') return { status: 405, json: { success: false, error: 'method not allowed' } };
    if (!params.title) return { status: 400, json: { success: false, error: 'title is required' } };
    const entry = { id, title: params.title, type: params.type || 'Movie', year: params.year || '', poster_url: params.poster_url || '', user: params.user || '', status: params.status || 'SENT' };
    history = [entry, ...history.filter((h) => h.id !== id)];
    return { json: { success: true } };
  },
  'pin-service.example /requests/verify_pin_api.php'({ method, params }) {
    if (method !== 'POST') return { status: 405, json: { valid: false } };
    return { json: { valid: String(params.pin || '').trim() === options.pin } };
  },
  'pin-service.example /requests/reset_code.php'() {
    return { json: { reset_code: options.resetCode } };
  },
  'updates.example /requests/version.json'({ method, params }) {
    if (method === 'POST') {
      if (!/^\d+\.\d+(\.\d+)?$/.test(String(params.version || ''))) return { status: 400, json: { error: 'version must look like 1.2.3' } };
      release = { ...release, version: params.version, update_notes: params.update_notes || release.update_notes };
    }
    return { json: release };
  },
  'updates.example /requests/app-release.apk'() {
    return { body: apk, type: 'application/vnd.android.package-archive' };
  },
  'updates.example /requests/plex_config.php'() {
    return { json: { data: encryptConfig() } };
  },
};

module.exports = {
  init(context) {
    options = context.options;
    history = context.readJson('history.json');
    plex = context.readJson('plex.json');
    apk = fs.readFileSync(path.join(context.dataDir, 'app-release.apk'));
    release = { version: options.version, download_url: 'https://updates.example/requests/app-release.apk', update_notes: 'Bug fixes and faster library sync.' };
  },
  handle(request) {
    const route = routes[`${request.host} ${request.url.pathname}`];
    return route ? route(request) : { status: 404, json: { error: 'not found' } };
  },
};
