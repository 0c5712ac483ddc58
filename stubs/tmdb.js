// Stand-in for TMDB's API v3 (https://api.themoviedb.org/3/...) over the titles in data/tmdb.json:
// search/multi, trending movies and shows, discover/movie for digital releases, tv/airing_today,
// and movie/{id} and tv/{id} with credits and external ids. Requests without api_key are refused
// as TMDB refuses them. image.tmdb.org answers every poster with one placeholder image.
'use strict';
const fs = require('fs');
const path = require('path');

let titles = [];
let poster;

const day = (offset) => new Date(Date.now() + offset * 86400000).toISOString().slice(0, 10);
const resolveDate = (value) => (typeof value === 'string' && value.startsWith('@') ? day(Number(value.slice(1))) : value);
const notFound = { status: 404, json: { success: false, status_code: 34, status_message: 'The resource you requested could not be found.' } };

function listEntry(t, withMediaType) {
  const entry = { id: t.id, overview: t.overview, poster_path: t.poster_path || null, popularity: t.popularity };
  if (withMediaType) entry.media_type = t.media_type;
  if (t.media_type === 'movie') Object.assign(entry, { title: t.title, original_title: t.original_title, release_date: t.release_date });
  else if (t.media_type === 'tv') Object.assign(entry, { name: t.name, original_name: t.original_name, first_air_date: t.first_air_date });
  else Object.assign(entry, { name: t.name });
  return entry;
}

function details(t) {
  const common = {
    id: t.id,
    overview: t.overview,
    poster_path: t.poster_path || null,
    vote_average: t.vote_average,
    genres: t.genres.map((name, i) => ({ id: i + 1, name })),
    production_countries: t.countries.map(([code, name]) => ({ iso_3166_1: code, name })),
    spoken_languages: t.languages.map(([code, englishName, name]) => ({ iso_639_1: code, english_name: englishName, name })),
    credits: {
      cast: t.cast.map((name, order) => ({ name, order })),
      crew: t.crew.map(([name, job]) => ({ name, job })),
    },
    external_ids: { imdb_id: t.imdb_id || null },
  };
  if (t.media_type === 'movie') return { ...common, title: t.title, original_title: t.original_title, release_date: t.release_date, runtime: t.runtime };
  return { ...common, name: t.name, original_name: t.original_name, first_air_date: t.first_air_date, number_of_seasons: t.number_of_seasons };
}

const page = (results) => ({ json: { page: 1, results, total_pages: 1, total_results: results.length } });
const byPopularity = (a, b) => b.popularity - a.popularity;

module.exports = {
  init({ readJson, dataDir }) {
    titles = readJson('tmdb.json').titles.map((t) => ({
      ...t,
      release_date: resolveDate(t.release_date),
      digital_release_date: resolveDate(t.digital_release_date),
    }));
    poster = fs.readFileSync(path.join(dataDir, 'poster.png'));
  },
  handle({ host, url, params }) {
    if (host === 'image.tmdb.org') return { body: poster, type: 'image/png' };
    if (!params.api_key) {
      return { status: 401, json: { success: false, status_code: 7, status_message: 'Invalid API key: You must be granted a valid key.' } };
    }
    const route = url.pathname.replace(/^\/3\//, '');
    const movies = titles.filter((t) => t.media_type === 'movie');
    const shows = titles.filter((t) => t.media_type === 'tv');
    if (route === 'search/multi') {
      const query = String(params.query || '').toLowerCase();
      if (!query) return page([]);
      return page(titles
        .filter((t) => [t.title, t.original_title, t.name, t.original_name].some((s) => s && s.toLowerCase().includes(query)))
        .sort(byPopularity).map((t) => listEntry(t, true)));
    }
    if (route === 'trending/movie/week' || route === 'trending/movie/day') return page([...movies].sort(byPopularity).map((t) => listEntry(t, true)));
    if (route === 'trending/tv/week' || route === 'trending/tv/day') return page([...shows].sort(byPopularity).map((t) => listEntry(t, true)));
    if (route === 'discover/movie') {
      const digitalOnly = String(params.with_release_type || '').split(/[|,]/).includes('4');
      const dateOf = (t) => (digitalOnly ? t.digital_release_date : t.release_date);
      const from = params['release_date.gte'] || '0000-00-00';
      const to = params['release_date.lte'] || '9999-99-99';
      const sorted = movies.filter((t) => dateOf(t) >= from && dateOf(t) <= to)
        .sort(params.sort_by === 'release_date.asc' ? (a, b) => dateOf(a).localeCompare(dateOf(b)) : byPopularity);
      return page(sorted.map((t) => listEntry(t, false)));
    }
    if (route === 'tv/airing_today') {
      const weekday = new Date().getDay();
      return page(shows.filter((t) => t.air_days.includes(weekday)).sort(byPopularity).map((t) => listEntry(t, false)));
    }
    const match = /^(movie|tv)\/(\d+)$/.exec(route);
    if (match) {
      const t = titles.find((x) => x.media_type === match[1] && x.id === Number(match[2]));
      return t ? { json: details(t) } : notFound;
    }
    return notFound;
  },
};
