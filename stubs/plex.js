// Stand-in for a Plex Media Server (the server the encrypted config names, https://plex.example)
// in Plex's JSON form: /library/sections, /library/sections/{key}/all and /search?query=, over the
// library in data/plex.json. Every request must carry the server's X-Plex-Token.
'use strict';
let library;

const container = (fields) => ({ json: { MediaContainer: fields } });

function metadata(section, item) {
  return { ratingKey: item.ratingKey, key: `/library/metadata/${item.ratingKey}`, type: section.type, title: item.title, originalTitle: item.originalTitle, year: item.year, librarySectionID: Number(section.key), librarySectionTitle: section.title };
}

module.exports = {
  init({ readJson }) {
    library = readJson('plex.json');
  },
  handle({ url, params, headers }) {
    const token = headers['x-plex-token'] || params['X-Plex-Token'];
    if (token !== library.token) return { status: 401, type: 'text/html', body: Buffer.from('<html><head><title>Unauthorized</title></head><body><h1>401 Unauthorized</h1></body></html>') };
    if (url.pathname === '/library/sections') {
      const directory = library.sections.map((s) => ({ key: s.key, title: s.title, type: s.type, agent: 'tv.plex.agents.' + (s.type === 'movie' ? 'movie' : 'series') }));
      return container({ size: directory.length, allowSync: false, title1: 'Plex Library', Directory: directory });
    }
    const sectionMatch = /^\/library\/sections\/([^/]+)\/all$/.exec(url.pathname);
    if (sectionMatch) {
      const section = library.sections.find((s) => s.key === sectionMatch[1]);
      if (!section) return { status: 404, type: 'text/html', body: Buffer.from('<html><body><h1>404 Not Found</h1></body></html>') };
      const items = section.items.map((item) => metadata(section, item));
      return container({ size: items.length, librarySectionID: Number(section.key), librarySectionTitle: section.title, Metadata: items });
    }
    if (url.pathname === '/search') {
      const query = String(params.query || '').toLowerCase();
      const items = library.sections.flatMap((s) => s.items
        .filter((item) => query && [item.title, item.originalTitle].some((t) => t && t.toLowerCase().includes(query)))
        .map((item) => metadata(s, item)));
      return container({ size: items.length, identifier: 'com.plexapp.plugins.library', Metadata: items });
    }
    return { status: 404, type: 'text/html', body: Buffer.from('<html><body><h1>404 Not Found</h1></body></html>') };
  },
};
