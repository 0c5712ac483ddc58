// Stand-in for Telegram's Bot API (https://api.telegram.org/bot<token>/<method>): getMe, getChat,
// sendMessage, sendPhoto (multipart upload or photo URL) and getUpdates, for the bots and channels
// in data/telegram.json. Whatever a known bot posts to a channel is kept in memory and comes back
// from every bot's getUpdates as a channel post.
'use strict';
let bots = [];
let channels = [];
const posts = [];

const fail = (status, description) => ({ status, json: { ok: false, error_code: status, description } });
const ok = (result) => ({ json: { ok: true, result } });

function findChat(chatId) {
  const id = String(chatId || '').trim();
  return channels.find((c) => String(c.id) === id || (c.username && `@${c.username}` === id));
}

function chatJson(chat) {
  const json = { id: chat.id, type: 'channel', title: chat.title };
  if (chat.username) json.username = chat.username;
  return json;
}

function post(chat, fields) {
  const message = { message_id: posts.length + 1, sender_chat: chatJson(chat), chat: chatJson(chat), date: Math.floor(Date.now() / 1000), ...fields };
  posts.push(message);
  return ok(message);
}

module.exports = {
  init({ readJson }) {
    ({ bots, channels } = readJson('telegram.json'));
  },
  handle({ url, params, files }) {
    const match = /^\/bot([^/]+)\/(\w+)$/.exec(url.pathname);
    if (!match) return fail(404, 'Not Found');
    const bot = bots.find((b) => b.token === decodeURIComponent(match[1]));
    if (!bot) return fail(401, 'Unauthorized');
    const method = match[2];
    switch (method) {
      case 'getMe': {
        const me = { id: bot.id, is_bot: true, first_name: bot.first_name };
        if (bot.username) me.username = bot.username;
        return ok(me);
      }
      case 'getUpdates':
        return ok(posts.map((p) => ({ update_id: 100000 + p.message_id, channel_post: p })));
      case 'getChat':
      case 'sendMessage':
      case 'sendPhoto': {
        if (!params.chat_id) return fail(400, 'Bad Request: chat_id is empty');
        const chat = findChat(params.chat_id);
        if (!chat) return fail(400, 'Bad Request: chat not found');
        if (method === 'getChat') return ok(chatJson(chat));
        if (method === 'sendMessage') {
          if (!params.text) return fail(400, 'Bad Request: message text is empty');
          return post(chat, { text: params.text });
        }
        const caption = params.caption ? { caption: params.caption } : {};
        if (files.photo) {
          if (files.photo.size === 0) return fail(400, 'Bad Request: file must be non-empty');
          return post(chat, { photo: [{ file_id: `upload-${posts.length + 1}`, file_size: files.photo.size }], ...caption });
        }
        if (!params.photo) return fail(400, 'Bad Request: there is no photo in the request');
        if (!/^https?:\/\//.test(params.photo)) return fail(400, 'Bad Request: wrong remote file identifier specified');
        return post(chat, { photo: [{ file_id: params.photo }], ...caption });
      }
      default:
        return fail(404, 'Not Found');
    }
  },
};
