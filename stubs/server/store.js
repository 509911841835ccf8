// Stand-in for the TaggLife backend, which can't be had: the in-memory store, its seed data, and the
// helpers that turn stored records into the JSON shapes the app parses.
// Nothing is persisted: reset() puts the seed back. Images are plain one-colour PNGs made here.
'use strict';
const zlib = require('zlib');

const IMAGE_BASE = process.env.IMAGE_BASE || 'https://203.0.113.10/TaggLife/WS/api/images/';
const HOME_BASE_MILES = 0.25; // a user this close to one of their own hidden places is at "home base"

const db = {};

// --- small helpers ---------------------------------------------------------------------------
function dateString(d) { return d.toISOString().replace('T', ' ').slice(0, 19); } // yyyy-MM-dd HH:mm:ss, UTC
function now() { return dateString(new Date()); }
function ago(minutes) { return dateString(new Date(Date.now() - minutes * 60000)); }
function nextId(kind) { db.seq[kind] = (db.seq[kind] || 0) + 1; return db.seq[kind]; }
function toId(v) { const n = parseInt(v, 10); return Number.isFinite(n) ? n : 0; } // 5, "5" -> 5
function toNum(v) { if (v === null || v === undefined || v === '') return NaN; return Number(v); }
function str(v) { return v === null || v === undefined ? '' : String(v); }
function imageUrl(folder, file) { return IMAGE_BASE + folder + '/' + file; }

function miles(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180, dLat = (lat2 - lat1) * rad, dLng = (lng2 - lng1) * rad;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLng / 2) ** 2;
  return 3958.8 * 2 * Math.asin(Math.sqrt(a));
}

function age(dob) {
  const m = /^(\d{4})-(\d{2})-(\d{2})/.exec(dob || '');
  if (!m) return NaN;
  const today = new Date();
  let years = today.getUTCFullYear() - Number(m[1]);
  const md = (today.getUTCMonth() + 1) * 100 + today.getUTCDate();
  if (md < Number(m[2]) * 100 + Number(m[3])) years--;
  return years;
}

// A solid-colour PNG, size x size pixels.
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4), crc = Buffer.alloc(4), body = Buffer.concat([Buffer.from(type), data]);
  len.writeUInt32BE(data.length);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}
function solidPng(rgb, size = 64) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// --- seed ------------------------------------------------------------------------------------
function seedUser(id, first, last, gender, dob, lat, lng, extra, colour) {
  db.images['user/profile_image/user_' + id + '.png'] = solidPng(colour);
  db.users[id] = Object.assign({
    user_id: id, login_type: 1, first_name: first, last_name: last,
    email_id: first.toLowerCase() + '@example.com', profile_pic: imageUrl('user/profile_image', 'user_' + id + '.png'),
    dob, gender, address: '', about: '', city: 'Mountain View', latitude: lat, longitude: lng,
    availability_status: '1', facebook_id: '', instagram_id: '', is_romantic: 1, friend_category_id: 0,
    is_in_relationship: 0, is_in_family: 0, mobile_number: '', device_token: '', device_type: 'android',
  }, extra);
}

function reset() {
  Object.assign(db, {
    seq: { user: 6, tag: 2, meet: 1, notification: 3, conversation: 1, message: 2, hide: 2, upload: 0 },
    users: {}, tags: [], meets: [], reviews: [], blocks: [], conversations: [], messages: [],
    notifications: [], hidden: [], pushes: [], images: {}, igAccounts: [],
    categories: [{ id: 1, text: 'Looking for friends' }, { id: 2, text: 'Parents' },
      { id: 3, text: 'Family' }, { id: 4, text: 'Couples' }],
    adverts: [{ advertisement_id: 1, title: 'TaggLife partner offer', image: imageUrl('advertisment', 'ad_1.png'), is_display: '1' }],
  });
  db.images['advertisment/ad_1.png'] = solidPng([255, 193, 7]);
  db.images['facebook/picture'] = solidPng([63, 81, 181]); // every Facebook account's picture

  // Around the test position 37.42, -122.08 (distances from it in the comments).
  seedUser(1, 'Tess', 'Tester', 'FEMALE', '1994-06-15', 37.4200, -122.0800,
    { facebook_id: '1000000000000001', address: 'Amphitheatre Pkwy, Mountain View, CA' }, [33, 150, 243]);
  seedUser(2, 'Alice', 'Walker', 'FEMALE', '1996-03-02', 37.4230, -122.0845,
    { facebook_id: '1000000000000002' }, [233, 30, 99]);                            // 0.3 mi
  seedUser(3, 'Bob', 'Stone', 'MALE', '1991-11-20', 37.4265, -122.0770,
    { facebook_id: '1000000000000003' }, [76, 175, 80]);                             // 0.5 mi
  seedUser(4, 'Carol', 'Diaz', 'FEMALE', '1999-08-09', 37.4150, -122.0730,
    { login_type: 2, instagram_id: '17841400000000004', is_romantic: 0, friend_category_id: 1 }, [156, 39, 176]); // 0.5 mi
  seedUser(5, 'Dan', 'Lee', 'MALE', '1980-01-30', 37.4300, -122.1000,
    { facebook_id: '1000000000000005' }, [255, 87, 34]);                             // 1.3 mi, at home base
  seedUser(6, 'Erin', 'Park', 'FEMALE', '1993-05-05', 37.7749, -122.4194,
    { facebook_id: '1000000000000006', city: 'San Francisco' }, [0, 150, 136]);       // 30 mi

  db.tags.push({ id: 1, sender_id: 2, receiver_id: 1, status: 1, created_date: ago(2880) }, // Alice and Tess tagged
    { id: 2, sender_id: 3, receiver_id: 1, status: 0, created_date: ago(60) });            // Bob -> Tess pending
  db.meets.push({ id: 1, sender_id: 2, receiver_id: 1, status: 0, latitude: 37.4230, longitude: -122.0845, created_date: ago(30) });
  db.reviews.push({ user_id: 3, rated_by_user_id: 2, review_status: 1 }, { user_id: 3, rated_by_user_id: 4, review_status: 1 });
  db.conversations.push({ conversion_id: 1, user_ids: [1, 2], modified_date: ago(10) });
  db.messages.push(
    { message_id: 1, conversion_id: 1, unique_chat_id: 'seed-1', sender_id: 1, receiver_id: 2, message: 'Hi Alice!',
      message_type: 'TEXT', media_name: '', created_date: ago(20), is_read: 1 },
    { message_id: 2, conversion_id: 1, unique_chat_id: 'seed-2', sender_id: 2, receiver_id: 1, message: 'Hey Tess, coffee later?',
      message_type: 'TEXT', media_name: '', created_date: ago(10), is_read: 0 });
  db.notifications.push(
    { id: 1, notification_type: 'REQUEST_ACCEPT', sender_id: 1, receiver_id: 2, created_date: ago(2800), status: '1' },
    { id: 2, notification_type: 'SEND_REQUEST', sender_id: 3, receiver_id: 1, created_date: ago(60), status: '0' },
    { id: 3, notification_type: 'CHAT_MESSAGE', sender_id: 2, receiver_id: 1, created_date: ago(10), status: '0' });
  db.hidden.push({ hide_id: 1, user_id: 1, latitude: 37.3861, longitude: -122.0839, address: 'Castro St, Mountain View, CA' },
    { hide_id: 2, user_id: 5, latitude: 37.4300, longitude: -122.1000, address: 'Dan\'s home' });

  // Stand-in Instagram accounts: ig_tester has no TaggLife account yet, carol.diaz is user 4.
  for (const [id, username, full_name, colour] of [['17841400000000101', 'ig_tester', 'Iggy Tester', [121, 85, 72]],
    ['17841400000000004', 'carol.diaz', 'Carol Diaz', [156, 39, 176]]]) {
    db.images['user/profile_image/ig_' + username + '.png'] = solidPng(colour);
    db.igAccounts.push({ id, username, full_name, token: 'ig-token-' + username,
      profile_picture: imageUrl('user/profile_image', 'ig_' + username + '.png') });
  }
}

// --- relations and views ---------------------------------------------------------------------
function tagBetween(a, b) {
  return db.tags.find(t => (t.sender_id === a && t.receiver_id === b) || (t.sender_id === b && t.receiver_id === a));
}
function metBetween(a, b) {
  return db.meets.some(m => m.status === 1 && ((m.sender_id === a && m.receiver_id === b) || (m.sender_id === b && m.receiver_id === a)));
}
function benched(by, whom) { return db.blocks.some(x => x.user_id === by && x.other_user_id === whom); }
function hasPosition(u) { return Number.isFinite(u.latitude) && Number.isFinite(u.longitude); }
function atHomeBase(u) {
  return hasPosition(u) && db.hidden.some(h => h.user_id === u.user_id &&
    miles(u.latitude, u.longitude, h.latitude, h.longitude) <= HOME_BASE_MILES);
}
function rating(userId) {
  const r = db.reviews.filter(x => x.user_id === userId);
  return r.length ? (5 * r.filter(x => x.review_status === 1).length / r.length).toFixed(1) : '0';
}
function categoryText(id) { const c = db.categories.find(x => x.id === id); return c ? c.text : ''; }

// Users JSON of u as seen by selfId: is_tagged, is_block, is_meet, sender_id and receiver_id are relative to selfId.
function userView(u, selfId) {
  const tag = selfId && selfId !== u.user_id ? tagBetween(u.user_id, selfId) : null;
  return {
    user_id: u.user_id, login_type: u.login_type, first_name: u.first_name, last_name: u.last_name,
    email_id: u.email_id, profile_pic: u.profile_pic, dob: u.dob, gender: u.gender, address: u.address,
    about: u.about, city: u.city,
    latitude: hasPosition(u) ? String(u.latitude) : '', longitude: hasPosition(u) ? String(u.longitude) : '',
    availability_status: u.availability_status, facebook_id: u.facebook_id, instagram_id: u.instagram_id,
    is_tagged: tag ? (tag.status === 1 ? '1' : '2') : '0',
    is_block: benched(selfId, u.user_id) ? '1' : '0',
    is_meet: metBetween(u.user_id, selfId) ? '1' : '0',
    is_home_base: atHomeBase(u) ? '1' : '0',
    is_romantic: u.is_romantic, friend_category_id: u.friend_category_id, text: categoryText(u.friend_category_id),
    is_in_relationship: u.is_in_relationship, is_in_family: u.is_in_family,
    mobile_number: u.mobile_number, badge: '0', rating_star: rating(u.user_id),
    sender_id: tag ? tag.sender_id : 0, receiver_id: tag ? tag.receiver_id : 0,
  };
}

// ChatMessages JSON (REST chat_list items, socket acks and ReceiveMessage).
function messageView(m) {
  return {
    message_id: m.message_id, conversion_id: m.conversion_id, unique_chat_id: m.unique_chat_id,
    sender_id: m.sender_id, receiver_id: m.receiver_id, message: m.message, message_type: m.message_type,
    media: m.media_name ? { media_id: m.media_name, type: m.message_type, chat_image: m.media_name } : {},
    created_date: m.created_date, is_read: m.is_read,
  };
}

// ChatUser JSON of conversation c as seen by selfId.
function conversationView(c, selfId) {
  const other = db.users[c.user_ids[0] === selfId ? c.user_ids[1] : c.user_ids[0]];
  const msgs = db.messages.filter(m => m.conversion_id === c.conversion_id);
  const last = msgs[msgs.length - 1];
  return {
    other_user_id: other.user_id, conversion_id: c.conversion_id,
    other_user_first_name: other.first_name, other_user_last_name: other.last_name,
    other_user_profile_pic: other.profile_pic, modified_date: c.modified_date,
    last_message_date: last ? last.created_date : '', last_message: last ? last.message : '',
    unread_count: msgs.filter(m => m.receiver_id === selfId && !m.is_read).length,
    about: other.about, address: other.address, emailId: other.email_id, dateOfBirth: other.dob,
    gender: other.gender, city: other.city, contactNumber: other.mobile_number, rating: rating(other.user_id), badge: '0',
  };
}

// The FCM data push the real backend would send; kept for tests (GET /__pushes).
function push(toUserId, data) {
  const u = db.users[toUserId];
  db.pushes.push({ to_user_id: toUserId, device_token: u ? u.device_token : '', data: JSON.stringify(data) });
}

function notify(type, senderId, receiverId, status) {
  db.notifications.push({ id: nextId('notification'), notification_type: type, sender_id: senderId,
    receiver_id: receiverId, created_date: now(), status: str(status) });
}

reset();

module.exports = { db, reset, now, nextId, toId, toNum, str, miles, age, imageUrl, hasPosition, tagBetween,
  benched, userView, messageView, conversationView, push, notify, categoryText };
