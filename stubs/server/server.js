// Stand-in for the TaggLife backend, which can't be had: one process on one port (PORT, default 3000,
// on 127.0.0.1) serving the REST service /TaggLife/WS/api/Webservice.php?Service=<name>, the images
// under /TaggLife/WS/api/images/, the socket.io 2.x chat server, a stand-in for Instagram's
// sign-in (/oauth/authorize/ and /v1/users/self) and Facebook's profile pictures (/<id>/picture).
// All answers come from the in-memory store (store.js); POST /__reset restores the seed and
// GET /__pushes?user_id= lists the FCM data pushes the real backend would have sent;
// GET /__sockets?user_id= counts the user's joined chat sockets (count) and all open socket.io
// connections (connections).
'use strict';
const http = require('http');
const S = require('./store');
const { db, toId, toNum, str } = S;

const PORT = Number(process.env.PORT || 3000);
const HOST = process.env.HOST || '127.0.0.1';
const API = '/TaggLife/WS/api/';

const ok = (message, payload) => Object.assign({ status: 1, message }, payload);
const fail = message => ({ status: 0, message });
const userNotFound = fail('User not found');

function userOf(v) { return db.users[toId(v)]; }

function setIfGiven(u, b, keys, conv = str) {
  for (const k of keys) if (b[k] !== undefined && b[k] !== null && b[k] !== '') u[k] = conv(b[k]);
}
function setPosition(u, b) {
  const lat = toNum(b.latitude), lng = toNum(b.longitude);
  if (Number.isFinite(lat) && Number.isFinite(lng)) { u.latitude = lat; u.longitude = lng; }
}

// facebooklogin / instagramlogin: create the account once per social id, update it afterwards.
function socialLogin(b, idKey, loginType) {
  const socialId = str(b[idKey]).trim();
  if (!socialId) return fail(idKey + ' is required');
  let u = Object.values(db.users).find(x => x[idKey] === socialId);
  if (!u) {
    const id = S.nextId('user');
    u = db.users[id] = { user_id: id, login_type: loginType, first_name: '', last_name: '', email_id: '', profile_pic: '',
      dob: '', gender: '', address: '', about: '', city: '', latitude: NaN, longitude: NaN, availability_status: '1',
      facebook_id: '', instagram_id: '', is_romantic: 0, friend_category_id: 0, is_in_relationship: 0, is_in_family: 0,
      mobile_number: '', device_token: '', device_type: 'android' };
    u[idKey] = socialId;
  }
  u.login_type = loginType;
  setIfGiven(u, b, ['email_id', 'first_name', 'last_name', 'profile_pic', 'gender', 'dob', 'device_token', 'device_type']);
  setIfGiven(u, b, ['is_romantic', 'friend_category_id', 'is_in_relationship'], toId);
  setPosition(u, b);
  return ok('Login successful', { details: S.userView(u, u.user_id) });
}

function requestListing(rows, selfId, otherKey, meetStatus) {
  return ok(rows.length ? 'Requests found' : 'No requests found', { details: { request_listing: rows
    .slice().sort((a, b) => b.id - a.id)
    .map(r => ({ id: r.id, status: r.status, meet_status: meetStatus(r), created_date: r.created_date,
      user_info: S.userView(db.users[r[otherKey]], selfId) })) } });
}

function findConversation(a, b) {
  return db.conversations.find(c => c.user_ids.includes(a) && c.user_ids.includes(b) && a !== b);
}

const services = {
  user_login(b) {
    const fb = str(b.facebook_id).trim(), ig = str(b.instagram_id).trim();
    const u = Object.values(db.users).find(x => (fb && x.facebook_id === fb) || (!fb && ig && x.instagram_id === ig));
    if (!u) return userNotFound;
    setIfGiven(u, b, ['device_token', 'device_type']);
    return ok('Login successful', { details: S.userView(u, u.user_id) });
  },
  facebooklogin: b => socialLogin(b, 'facebook_id', 1),
  instagramlogin: b => socialLogin(b, 'instagram_id', 2),

  updateuserprofile(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    setIfGiven(u, b, ['first_name', 'gender', 'dob']);
    if (b.last_name !== undefined) u.last_name = str(b.last_name);
    setIfGiven(u, b, ['is_romantic', 'friend_category_id', 'is_in_relationship', 'is_in_family'], toId);
    const image = str(b.profile_image).replace(/^data:[^,]*,/, '');
    if (image) {
      const file = 'user_' + u.user_id + '_' + S.nextId('upload') + '.jpg';
      db.images['user/profile_image/' + file] = Buffer.from(image, 'base64');
      u.profile_pic = S.imageUrl('user/profile_image', file);
    }
    return ok('Profile updated successfully', { details: S.userView(u, u.user_id) });
  },

  userlisting(b) {
    const selfId = toId(b.user_id), self = db.users[selfId];
    if (self && self.availability_status !== '1') return ok('You are offline', { availability_status: '0', details: [] });
    let lat = toNum(b.latitude), lng = toNum(b.longitude);
    if (!Number.isFinite(lat) || !Number.isFinite(lng) || (lat === 0 && lng === 0)) {
      if (!self || !S.hasPosition(self)) return fail('Your location is not known yet');
      lat = self.latitude; lng = self.longitude;
    }
    const minAge = toNum(b.min_age), maxAge = toNum(b.max_age), maxMiles = toNum(b.distance);
    const gender = str(b.gender).trim().toUpperCase();
    const romantic = toId(b.is_romantic), category = toId(b.friend_category_id);
    const found = [];
    for (const u of Object.values(db.users)) {
      if (u.user_id === selfId || !S.hasPosition(u) || u.availability_status !== '1') continue;
      if (S.benched(u.user_id, selfId)) continue; // who benched me is left out; whom I benched stays, is_block "1"
      const years = S.age(u.dob), distance = S.miles(lat, lng, u.latitude, u.longitude);
      if (!Number.isFinite(years)) continue;
      if (Number.isFinite(minAge) && years < minAge) continue;
      if (Number.isFinite(maxAge) && years > maxAge) continue;
      if (gender && u.gender.toUpperCase() !== gender) continue;
      if (romantic === 1 && u.is_romantic !== 1) continue;
      if (romantic !== 1 && category > 0 && (u.is_romantic === 1 || u.friend_category_id !== category)) continue;
      if (Number.isFinite(maxMiles) && maxMiles > 0 && distance > maxMiles) continue;
      found.push(Object.assign(S.userView(u, selfId), { distance: distance.toFixed(2) }));
    }
    const offset = Math.max(0, toId(b.offset));
    const details = found.sort((x, y) => x.distance - y.distance).slice(offset, offset + 50);
    return ok(details.length ? 'Users found' : 'No users found nearby', { availability_status: '1', details });
  },

  getuserprofile(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    return ok('User profile', { details: S.userView(u, toId(b.self_user_id)) });
  },

  updatelocation(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    setPosition(u, b);
    setIfGiven(u, b, ['address', 'device_token', 'device_type']);
    return ok('Location updated');
  },

  update_availability_status(b) {
    const u = userOf(b.user_id), value = str(b.availability_status);
    if (!u) return userNotFound;
    if (value !== '0' && value !== '1') return fail('availability_status must be 0 or 1');
    u.availability_status = value;
    return ok(value === '1' ? 'You are now online' : 'You are now offline', { availability_status: value });
  },

  blockuser(b) {
    const me = userOf(b.user_id), other = userOf(b.other_user_id);
    if (!me || !other || me === other) return userNotFound;
    const i = db.blocks.findIndex(x => x.user_id === me.user_id && x.other_user_id === other.user_id);
    if (i >= 0) { db.blocks.splice(i, 1); return ok('User unbenched successfully', { is_block: '0' }); }
    db.blocks.push({ user_id: me.user_id, other_user_id: other.user_id });
    return ok('User benched successfully', { is_block: '1' });
  },

  taguser(b) {
    const me = userOf(b.user_id), other = userOf(b.other_user_id);
    if (!me || !other || me === other) return userNotFound;
    const tag = S.tagBetween(me.user_id, other.user_id);
    if (tag && tag.status === 1) return fail('You are already tagged with this user');
    if (tag && tag.sender_id === other.user_id) return fail('This user has already sent you a tag request');
    dropNotifications('SEND_REQUEST', me.user_id, other.user_id);
    if (tag) tag.created_date = S.now(); // a re-send
    else db.tags.push({ id: S.nextId('tag'), sender_id: me.user_id, receiver_id: other.user_id, status: 0, created_date: S.now() });
    S.notify('SEND_REQUEST', me.user_id, other.user_id, 0);
    S.push(other.user_id, { notification_type: 'SEND_REQUEST', user_info: S.userView(me, other.user_id) });
    return ok('Tag request sent successfully');
  },

  tagaccept(b) {
    const me = userOf(b.user_id), other = userOf(b.other_user_id), answer = toId(b.request_status);
    if (!me || !other) return userNotFound;
    if (answer !== 1 && answer !== 2) return fail('request_status must be 1 (accept) or 2 (decline)');
    const tag = db.tags.find(t => t.status === 0 && ((t.sender_id === other.user_id && t.receiver_id === me.user_id) ||
      (answer === 2 && t.sender_id === me.user_id && t.receiver_id === other.user_id))); // 2 also cancels my own
    if (!tag) return fail('No pending tag request from this user');
    dropNotifications('SEND_REQUEST', tag.sender_id, tag.receiver_id); // answered: no longer actionable
    if (answer === 2) {
      db.tags.splice(db.tags.indexOf(tag), 1);
      return ok('Tag request declined');
    }
    tag.status = 1;
    S.notify('REQUEST_ACCEPT', me.user_id, other.user_id, 1);
    S.push(other.user_id, { notification_type: 'REQUEST_ACCEPT', user_info: S.userView(me, other.user_id) });
    return ok('Tag request accepted');
  },

  meetuser(b) {
    const me = userOf(b.user_id), other = userOf(b.meet_user_id);
    if (!me || !other || me === other) return userNotFound;
    const tag = S.tagBetween(me.user_id, other.user_id);
    if (!tag || tag.status !== 1) return fail('You can only meet users you are tagged with');
    db.meets = db.meets.filter(m => !(m.status === 0 && m.sender_id === me.user_id && m.receiver_id === other.user_id));
    db.meets.push({ id: S.nextId('meet'), sender_id: me.user_id, receiver_id: other.user_id, status: 0,
      latitude: toNum(b.latitude), longitude: toNum(b.longitude), created_date: S.now() });
    setPosition(me, b);
    S.push(other.user_id, { notification_type: 'MEET_REQUEST', user_info: S.userView(me, other.user_id) });
    return ok('Meet request sent successfully');
  },

  acceptmeetrequest(b) {
    const me = userOf(b.user_id), other = userOf(b.meet_user_id);
    if (!me || !other) return userNotFound;
    const m = db.meets.find(x => x.status === 0 && x.sender_id === other.user_id && x.receiver_id === me.user_id);
    if (!m) return fail('No pending meet request from this user');
    m.status = 1;
    setPosition(me, b);
    S.push(other.user_id, { notification_type: 'MEET_ACCEPT', user_info: S.userView(me, other.user_id) });
    return ok('Meet request accepted');
  },

  cancelmeetrequest(b) {
    const me = userOf(b.user_id), other = userOf(b.meet_user_id);
    if (!me || !other) return userNotFound;
    const m = db.meets.find(x => x.status === 0 && ((x.sender_id === other.user_id && x.receiver_id === me.user_id) ||
      (x.sender_id === me.user_id && x.receiver_id === other.user_id)));
    if (!m) return fail('No pending meet request with this user');
    m.status = 2;
    S.push(other.user_id, { notification_type: 'MEET_CANCEL', user_info: S.userView(me, other.user_id) });
    return ok('Meet request cancelled');
  },

  givereviewuser(b) {
    const rated = userOf(b.user_id), by = userOf(b.rated_by_user_id), review = toId(b.review_status);
    if (!rated || !by || rated === by) return userNotFound;
    if (review !== 0 && review !== 1) return fail('review_status must be 0 or 1');
    if (S.userView(rated, by.user_id).is_meet !== '1') return fail('You can only review users you have met');
    db.reviews = db.reviews.filter(r => !(r.user_id === rated.user_id && r.rated_by_user_id === by.user_id));
    db.reviews.push({ user_id: rated.user_id, rated_by_user_id: by.user_id, review_status: review });
    return ok('Review submitted successfully');
  },

  listofadvertisment: () => ok('Advertisements', { details: { advertisement: db.adverts } }),
  GetFriendsCategories: () => ok('Friend categories', { details: db.categories }),

  listhidelocation(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    const list = db.hidden.filter(h => h.user_id === u.user_id).map(({ user_id, ...h }) => h);
    return ok(list.length ? 'Hidden locations' : 'No hidden locations', { details: { hide_location: list } });
  },
  addhidelocation(b) {
    const u = userOf(b.user_id), lat = toNum(b.latitude), lng = toNum(b.longitude);
    if (!u) return userNotFound;
    if (!Number.isFinite(lat) || !Number.isFinite(lng)) return fail('latitude and longitude are required');
    const h = { hide_id: S.nextId('hide'), user_id: u.user_id, latitude: lat, longitude: lng, address: str(b.address) };
    db.hidden.push(h);
    const { user_id, ...location } = h;
    return ok('Location added successfully', { details: { hide_location: location } });
  },
  edithidelocation(b) {
    const u = userOf(b.user_id), lat = toNum(b.latitude), lng = toNum(b.longitude);
    if (!u) return userNotFound;
    const h = db.hidden.find(x => x.hide_id === toId(b.hide_id) && x.user_id === u.user_id);
    if (!h) return fail('Hidden location not found');
    if (!Number.isFinite(lat) || !Number.isFinite(lng)) return fail('latitude and longitude are required');
    Object.assign(h, { latitude: lat, longitude: lng, address: str(b.address) });
    const { user_id, ...location } = h;
    return ok('Location updated successfully', { details: { hide_location: location } });
  },
  deletehidelocation(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    const i = db.hidden.findIndex(x => x.hide_id === toId(b.hide_id) && x.user_id === u.user_id);
    if (i < 0) return fail('Hidden location not found');
    db.hidden.splice(i, 1);
    return ok('Location deleted successfully');
  },

  noficationlist(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    const details = db.notifications.filter(n => n.receiver_id === u.user_id).sort((x, y) => y.id - x.id).map(n => {
      const s = db.users[n.sender_id];
      return Object.assign({}, n, { sender_first_name: s.first_name, sender_last_name: s.last_name, sender_profile_pic: s.profile_pic });
    });
    return ok(details.length ? 'Notifications' : 'No notifications', { details });
  },

  chatmessagelist(b) {
    const me = userOf(b.user_id), other = userOf(b.other_user_id);
    if (!me || !other) return userNotFound;
    const c = findConversation(me.user_id, other.user_id);
    const all = c ? db.messages.filter(m => m.conversion_id === c.conversion_id) : [];
    const lastId = toId(b.last_message_id);
    let page;
    if (str(b.loading_type) === '1') page = all.filter(m => m.message_id < lastId).slice(-20); // older page
    else if (lastId > 0) page = all.filter(m => m.message_id > lastId);                      // newer than
    else page = all.slice(-20);                                                                 // latest page
    return ok(page.length ? 'Messages' : 'No messages', { chat_list: page.map(S.messageView) });
  },

  conversionlist(b) {
    const u = userOf(b.user_id);
    if (!u) return userNotFound;
    const details = db.conversations.filter(c => c.user_ids.includes(u.user_id))
      .sort((x, y) => (x.modified_date < y.modified_date ? 1 : -1)).map(c => S.conversationView(c, u.user_id));
    return ok(details.length ? 'Conversations' : 'No conversations', { details });
  },

  tagusersentlisting: b => listing(b, db.tags, 'sender_id', 'receiver_id', () => 0),
  taguserrequestlisting: b => listing(b, db.tags, 'receiver_id', 'sender_id', () => 0),
  meetusersentlisting: b => listing(b, db.meets, 'sender_id', 'receiver_id', m => (m.status === 1 ? 1 : 0)),
  meetuserrequestlisting: b => listing(b, db.meets.filter(m => m.status !== 2), 'receiver_id', 'sender_id',
    m => (m.status === 1 ? 1 : 0)),
};

function dropNotifications(type, senderId, receiverId) {
  db.notifications = db.notifications.filter(n =>
    !(n.notification_type === type && n.sender_id === senderId && n.receiver_id === receiverId));
}

function listing(b, rows, selfKey, otherKey, meetStatus) {
  const u = userOf(b.user_id);
  if (!u) return userNotFound;
  return requestListing(rows.filter(r => r[selfKey] === u.user_id), u.user_id, otherKey, meetStatus);
}

// uploadchatfile: one multipart part named chat_media.
function uploadChatFile(req, body) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '');
  if (!m) return fail('multipart body expected');
  const delimiter = Buffer.from('--' + (m[1] || m[2]));
  let start = body.indexOf(delimiter);
  while (start >= 0) {
    const next = body.indexOf(delimiter, start + delimiter.length);
    if (next < 0) break;
    const part = body.subarray(start + delimiter.length + 2, next - 2); // drop CRLFs around the part
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString();
    if (split >= 0 && /name="chat_media"/i.test(head)) {
      const original = (/filename="([^"]*)"/i.exec(head) || [])[1] || '';
      const ext = (/\.(png|jpe?g|gif|webp)$/i.exec(original) || ['.jpg'])[0].toLowerCase();
      const file = 'chat_' + S.nextId('upload') + '_' + Date.now() + ext;
      db.images['chat/images/' + file] = part.subarray(split + 4);
      return ok('File uploaded successfully', { media: { media_id: file, type: 'IMAGE', chat_image: file } });
    }
    start = next;
  }
  return fail('chat_media is required');
}

// --- Instagram stand-in --------------------------------------------------------------------------
const escapeHtml = s => s.replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');

function instagramAuthorize(url, res) {
  const redirect = url.searchParams.get('redirect_uri');
  const wanted = url.searchParams.get('username');
  const account = db.igAccounts.find(a => a.username === wanted) || db.igAccounts[0];
  if (!redirect) return send(res, 400, '<html><body><p>redirect_uri is required</p></body></html>', 'text/html');
  const target = escapeHtml(redirect + '#access_token=' + account.token);
  send(res, 200, `<!DOCTYPE html>
<html><head><title>Instagram sign-in (stand-in)</title><meta http-equiv="refresh" content="0;url=${target}"></head>
<body><p>Stand-in for Instagram: sign in as @${escapeHtml(account.username)}.</p>
<p><a id="authorize" href="${target}">Authorize</a></p></body></html>`, 'text/html');
}

function instagramSelf(url, res) {
  const account = db.igAccounts.find(a => a.token === url.searchParams.get('access_token'));
  if (!account) {
    return sendJson(res, { meta: { code: 400, error_type: 'OAuthAccessTokenException',
      error_message: 'The access_token provided is invalid.' } }, 400);
  }
  sendJson(res, { data: { id: account.id, username: account.username, full_name: account.full_name,
    profile_picture: account.profile_picture }, meta: { code: 200 } });
}

// --- HTTP ------------------------------------------------------------------------------------------
function send(res, code, body, type) {
  res.writeHead(code, { 'Content-Type': type + (type.startsWith('text/') || type.endsWith('json') ? '; charset=utf-8' : '') });
  res.end(body);
}
function sendJson(res, obj, code = 200) { send(res, code, JSON.stringify(obj), 'application/json'); }

const IMAGE_TYPES = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp' };

function parseBody(req, raw) {
  const text = raw.toString();
  if (/urlencoded/i.test(req.headers['content-type'] || '')) return Object.fromEntries(new URLSearchParams(text));
  try { const v = JSON.parse(text || '{}'); return v && typeof v === 'object' ? v : {}; } catch (e) { return {}; }
}

function handle(req, res, raw) {
  const url = new URL(req.url, 'http://localhost');
  const path = url.pathname;
  if (process.env.LOG) console.log(req.method, req.url);
  if (path === API + 'Webservice.php') {
    const name = url.searchParams.get('Service') || '';
    if (name === 'uploadchatfile') return sendJson(res, uploadChatFile(req, raw));
    const service = Object.prototype.hasOwnProperty.call(services, name) ? services[name] : null;
    return sendJson(res, service ? service(parseBody(req, raw)) : fail('Unknown service ' + name));
  }
  const image = new RegExp('^' + API + 'images/((?:advertisment|user/profile_image|chat/images)/[^/]+)$').exec(path);
  if (image && db.images[decodeURIComponent(image[1])]) {
    return send(res, 200, db.images[decodeURIComponent(image[1])],
      IMAGE_TYPES[(/\.(\w+)$/.exec(path) || [])[1]] || 'application/octet-stream');
  }
  if (/^\/\d+\/picture$/.test(path)) return send(res, 200, db.images['facebook/picture'], 'image/png');
  if (path === '/oauth/authorize/' || path === '/oauth/authorize') return instagramAuthorize(url, res);
  if (path === '/v1/users/self') return instagramSelf(url, res);
  if (path === '/__reset' && req.method === 'POST') { S.reset(); return sendJson(res, ok('Store reset to seed')); }
  if (path === '/__pushes') {
    const to = toId(url.searchParams.get('user_id'));
    return sendJson(res, ok('Pushes', { pushes: db.pushes.filter(p => !to || p.to_user_id === to) }));
  }
  if (path === '/__sockets') {
    return sendJson(res, ok('Sockets', { count: (socketsOf.get(toId(url.searchParams.get('user_id'))) || new Set()).size,
      connections: io.engine.clientsCount }));
  }
  send(res, 404, 'Not found', 'text/plain');
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    try { handle(req, res, Buffer.concat(chunks)); } catch (e) {
      console.error(e);
      sendJson(res, fail('Server error: ' + e.message), 500);
    }
  });
});

// --- socket.io: JoinSocket, SendNewMessage, ReadMessage --------------------------------------------
const io = require('socket.io')(server);
const socketsOf = new Map(); // user id -> Set of sockets (the app may open several per user)
const asObject = d => (typeof d === 'string' ? (() => { try { return JSON.parse(d); } catch (e) { return {}; } })() : d || {});
const reply = (ack, obj) => typeof ack === 'function' && ack(obj);

function emitTo(userId, event, payload) {
  for (const s of socketsOf.get(userId) || []) s.emit(event, payload);
}

io.on('connection', socket => {
  socket.on('JoinSocket', (data, ack) => {
    const u = db.users[toId(asObject(data).id)];
    if (!u) return reply(ack, { status: 'error', message: 'User not found' });
    socket.userId = u.user_id;
    if (!socketsOf.has(u.user_id)) socketsOf.set(u.user_id, new Set());
    socketsOf.get(u.user_id).add(socket);
    reply(ack, { status: 'success', message: 'Joined', user_id: u.user_id });
  });

  socket.on('SendNewMessage', (data, ack) => {
    const d = asObject(data);
    const sender = db.users[toId(d.sender_id) || socket.userId], receiver = db.users[toId(d.receiver_id)];
    if (!sender || !receiver || sender === receiver) {
      return reply(ack, { status: 'error', message: 'User not found', unique_chat_id: str(d.unique_chat_id) });
    }
    let c = findConversation(sender.user_id, receiver.user_id);
    if (!c) db.conversations.push(c = { conversion_id: S.nextId('conversation'), user_ids: [sender.user_id, receiver.user_id] });
    const m = { message_id: S.nextId('message'), conversion_id: c.conversion_id, unique_chat_id: str(d.unique_chat_id),
      sender_id: sender.user_id, receiver_id: receiver.user_id, message: str(d.message),
      message_type: str(d.message_type) || 'TEXT', media_name: str(d.media_name), created_date: S.now(), is_read: 0 };
    db.messages.push(m);
    c.modified_date = m.created_date;
    dropNotifications('CHAT_MESSAGE', sender.user_id, receiver.user_id); // one per sender, for the newest message
    S.notify('CHAT_MESSAGE', sender.user_id, receiver.user_id, 0);
    const view = S.messageView(m);
    S.push(receiver.user_id, Object.assign({}, S.conversationView(c, receiver.user_id), view, { notification_type: 'CHAT_MESSAGE' }));
    reply(ack, Object.assign({ status: 'success' }, view));
    emitTo(receiver.user_id, 'ReceiveMessage', view);
  });

  socket.on('ReadMessage', data => {
    const d = asObject(data), other = toId(d.receiver_id);
    if (!socket.userId) return;
    db.messages.forEach(m => { if (m.sender_id === other && m.receiver_id === socket.userId) m.is_read = 1; });
    emitTo(other, 'ReadMessage', { sender_id: socket.userId, receiver_id: other, conversion_id: toId(d.conversion_id) });
  });

  socket.on('disconnect', () => {
    const set = socketsOf.get(socket.userId);
    if (set) { set.delete(socket); if (!set.size) socketsOf.delete(socket.userId); }
  });
});

server.listen(PORT, HOST, () => console.log(`TaggLife stand-in server on http://${HOST}:${PORT}`));
