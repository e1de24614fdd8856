#!/usr/bin/env python3
"""Stand-in for the app's servers, for tests on this machine (the real ones can't be reached).

One program serves the four hosts the app calls:
  https://api.example         /Service/*, /user/*      (api/Service.java)
  https://account.example     /uc/*                    (api/User.java)
  https://m.server.example    /Service/image/upload    (JsonInvoke.uploadImage)
  http://m.server.example     /img/<name>              (images)
  https://api.service.example /api/*                   (user/evaluate/Api.java, used-car valuation)
Everything is kept in memory, seeded from data.json next to this file.

Run: python3 server.py <workdir>   -> 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS with
<workdir>/server.pem and server.key, made by certs.sh for all four hosts); log in <workdir>/server.log, where each
verification code is written as a line "SMS <phone> <code>"; uploads in <workdir>/uploads.
"""
import datetime
import json
import math
import os
import random
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

IMG = 'http://m.server.example/img/'
HERE = os.path.dirname(os.path.abspath(__file__))
WORK = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else 'target/stub-server')
UPLOADS = os.path.join(WORK, 'uploads')
LOCK = threading.RLock()
LOG = None

STATION_TYPES = ['快修店', '维修厂', '5S店']
TECH_TYPES = ['汽修技师', '美容技师', '交易顾问']


class Err(Exception):
    def __init__(self, state, message):
        Exception.__init__(self, message)
        self.state, self.message = state, message


def log(line):
    with LOCK:
        LOG.write(line + '\n')
        LOG.flush()


_clock = [0]


def now():
    """Milliseconds, strictly increasing, so 'messages after time t' never misses one."""
    with LOCK:
        _clock[0] = max(int(time.time() * 1000), _clock[0] + 1)
        return _clock[0]


_ids = {}


def next_id(kind):
    with LOCK:
        _ids[kind] = _ids.get(kind, 0) + 1
        return _ids[kind]


def toint(v, default=0):
    try:
        return int(float(str(v).strip()))
    except (TypeError, ValueError):
        return default


def tofloat(v, default=0.0):
    try:
        return float(str(v).strip().replace(',', '.'))
    except (TypeError, ValueError):
        return default


def ok(data=None, **kw):
    r = {'state': 200, 'message': 'OK'}
    if data is not None:
        r['data'] = data
    r.update(kw)
    return r


def paged(items, p, empty_ok=False, **kw):
    """One page of items; past the last page (or no items, unless empty_ok) is state -2, no data."""
    size = max(1, toint(p.get('pageSize'), 10))
    num = max(1, toint(p.get('pageNum'), 1))
    total = len(items)
    pages = (total + size - 1) // size
    page = {'pageNum': num, 'pageSize': size, 'total': total, 'maxPage': pages}
    if num > pages and not (empty_ok and num == 1):
        r = {'state': -2, 'message': '没有数据', 'page': page, 'data': []}
        r.update(kw)
        return r
    return ok(items[(num - 1) * size:num * size], page=page, **kw)


# ---------------------------------------------------------------- seed data
D = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))

PROV, CITY = {}, {}          # code -> name; city code -> (name, province code)
for _code, _name, _cities in D['areas']:
    PROV[_code] = _name
    for _c, _n in _cities:
        CITY[_c] = (_n, _code)


def area_name(code, full=False):
    if code in CITY:
        name, prov = CITY[code]
        return PROV[prov] + name if full and PROV[prov] != name else name
    return PROV.get(code, '')


def in_area(item_area, q):
    """q 0 = everywhere, a province code (xx0000) = its cities, else that city."""
    if not q:
        return True
    if q % 10000 == 0:
        return item_area // 10000 == q // 10000
    return item_area == q


BRANDS, MODELS, SPECS = {}, {}, {}
for _bid, _bname, _letter, _models in D['brands']:
    BRANDS[_bid] = {'id': _bid, 'name': _bname, 'letter': _letter, 'img': IMG + 'brand_%d.png' % _bid, 'models': []}
    for _mid, _mname, _sub, _specs in _models:
        BRANDS[_bid]['models'].append(_mid)
        MODELS[_mid] = {'id': _mid, 'name': _mname, 'sub': _sub, 'brand': _bid, 'specs': []}
        for _sid, _sname, _price, _year in _specs:
            MODELS[_mid]['specs'].append(_sid)
            SPECS[_sid] = {'id': _sid, 'name': _sname, 'price': _price, 'year': _year, 'model': _mid}

STATIONS = {}
for _s in D['stations']:
    _s = dict(_s)
    _s['imgs'] = [IMG + 'store_%d_%d.png' % (_s['id'], i + 1) for i in range(_s['imgs'])]
    STATIONS[_s['id']] = _s

ACC = {}          # account id -> account (users and technicians share one id space)
PHONES = {}       # (kind, phone) -> account id
TOKENS = {}       # token -> account id
CODES = {}        # (phone, uuid) -> (code, expiry)
Q, A, MSG = {}, {}, {}   # questions, answers, answer id -> [messages]
READ = {}         # (account id, answer id) -> time read up to
FEEDBACK = []


def new_account(kind, phone, aid=None, name=None):
    aid = aid or next_id('acc')
    a = {'id': aid, 'kind': kind, 'phone': phone, 'gender': '02', 'areaId': 0, 'areaName': '',
         'nickName': name or (('技师' if kind == 'tech' else '车友') + phone[-4:]),
         'icon': IMG + 'avatar_%d.png' % aid, 'extra': {}, 'cars': [], 'devices': {}}
    if kind == 'tech':
        a.update({'type': 0, 'work': 0, 'score': 0, 'rated': 0, 'answers': 0, 'cert': 'F',
                  'skill': 'F', 'storeId': 0, 'describe': '', 'certify': None})
    ACC[aid] = a
    PHONES[(kind, phone)] = aid
    return a


def add_car(acc, brand_id, model_id=0):
    b = BRANDS[brand_id]
    m = MODELS.get(model_id)
    models = [c for c in acc['cars'] if c['carId']]
    entry = {'id': next_id('car'), 'brandId': b['id'], 'brandName': b['name'], 'carId': model_id,
             'carName': m['name'] if m else '', 'img': b['img'], 'def': 0}
    if m and not any(c['def'] for c in models):
        entry['def'] = 1
    acc['cars'].append(entry)
    return entry


def add_msg(a, sender, mtype, content, t=None):
    m = {'id': next_id('msg'), 'answer': a['id'], 'question': a['question'], 'sender': sender['id'],
         'type': mtype, 'content': content, 'time': t or now()}
    MSG[a['id']].append(m)
    READ[(sender['id'], a['id'])] = m['time']
    return m


def new_answer(q, tech, content, t=None):
    t = t or now()
    a = {'id': next_id('answer'), 'question': q['id'], 'tech': tech['id'], 'time': t,
         'accept': 'F', 'rate': 0, 'comment': '', 'content': content}
    A[a['id']] = a
    MSG[a['id']] = []
    q['answers'].append(a['id'])
    tech['answers'] += 1
    add_msg(a, tech, 1, content, t)
    return a


def accept_answer(q, a, rate, comment, t=None):
    a.update(accept='T', rate=rate, comment=comment)
    q.update(accept='T', acceptAnswer=a['id'])
    tech = ACC[a['tech']]
    tech['score'] = int(round((tech['score'] * tech['rated'] + rate) / float(tech['rated'] + 1)))
    tech['rated'] += 1
    add_msg(a, ACC[q['user']], 2, comment, t)


def new_question(user, content, imgs, brand_id, car_id, car_name, t=None):
    q = {'id': next_id('question'), 'user': user['id'], 'content': content, 'imgs': imgs,
         'brandId': brand_id, 'carId': car_id, 'carName': car_name, 'time': t or now(),
         'supplement': '', 'accept': 'F', 'acceptAnswer': 0, 'answers': []}
    Q[q['id']] = q
    return q


def seed():
    _ids['acc'] = 1000
    for t in D['techs']:
        a = new_account('tech', t['phone'], t['id'], t['name'])
        a.update({'gender': t['gender'], 'type': t['type'], 'work': t['work'], 'score': t['score'],
                  'rated': t['rated'], 'answers': t['answers'], 'cert': t['cert'], 'skill': t['skill'],
                  'storeId': t['store'], 'areaId': t['area'], 'areaName': area_name(t['area'], True),
                  'describe': t['desc']})
        for b in t['brands']:
            add_car(a, b)
    for u in D['users']:
        a = new_account('user', u['phone'], u['id'], u['name'])
        a.update({'gender': u['gender'], 'areaId': u['area'], 'areaName': area_name(u['area'], True)})
        for mid, default in u['cars']:
            add_car(a, MODELS[mid]['brand'], mid)['def'] = default
    base = int(time.time() * 1000)
    for qi, s in enumerate(D['questions']):
        m = MODELS[s['car']]
        imgs = [IMG + 'question_%d_%d.png' % (qi + 1, i + 1) for i in range(s['imgs'])]
        q = new_question(ACC[s['user']], s['content'], imgs, m['brand'], m['id'], m['name'],
                         base - s['ago'] * 60000)
        for sa in s['answers']:
            t = base - sa['ago'] * 60000
            a = new_answer(q, ACC[sa['tech']], sa['msgs'][0][1], t)
            for i, (mtype, text) in enumerate(sa['msgs'][1:]):
                add_msg(a, ACC[q['user'] if mtype == 0 else sa['tech']], mtype, text, t + (i + 1) * 60000)
            if 'rate' in sa:
                accept_answer(q, a, sa['rate'], sa['comment'], t + 30 * 60000)
            last = MSG[a['id']][-1]['time']
            READ[(q['user'], a['id'])] = READ[(a['tech'], a['id'])] = last
    _ids['acc'] = max(1000, max(ACC))


# ---------------------------------------------------------------- reply shapes
def user_info(a):
    d = {'id': str(a['id']), 'phone': a['phone'], 'mobile': a['phone'], 'nickName': a['nickName'],
         'icon': a['icon'], 'gender': a['gender'], 'areaId': a['areaId'], 'areaName': a['areaName'],
         'userType': '01' if a['kind'] == 'tech' else '00'}
    d.update(a['extra'])
    if a['kind'] == 'tech':
        d.update(tech_item(a))
        d['type'] = '%02d' % a['type']
        d['id'] = str(a['id'])
    return d


def tech_item(a):
    d = {'id': a['id'], 'name': a['nickName'], 'icon': a['icon'], 'img': IMG + 'tech_%d.png' % a['id'],
         'gender': a['gender'], 'type': a['type'], 'typeName': TECH_TYPES[a['type']],
         'work': str(a['work']), 'score': a['score'], 'stars': round(a['score'] / 100.0, 1),
         'answerCount': a['answers'], 'certification': a['cert'], 'skill': a['skill'],
         'areaId': a['areaId'], 'area': area_name(a['areaId']), 'describe': a['describe'],
         'brands': [{'id': c['brandId'], 'name': c['brandName'], 'img': c['img']}
                    for c in a['cars'] if not c['carId']]}
    d['brandsImg'] = [b['img'] for b in d['brands']]
    s = STATIONS.get(a['storeId'])
    if s:
        d.update(storeId=s['id'], storeName=s['name'], storeAddress=s['address'])
    return d


def distance(lng1, lat1, lng2, lat2):
    r = math.radians
    h = math.sin(r(lat2 - lat1) / 2) ** 2 + math.cos(r(lat1)) * math.cos(r(lat2)) * math.sin(r(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def station_item(s, lng, lat, img_list):
    d = {'id': s['id'], 'name': s['name'], 'address': s['address'], 'type': s['type'],
         'typeName': STATION_TYPES[s['type']], 'areaId': s['area'], 'area': area_name(s['area']),
         'img': list(s['imgs']) if img_list else (s['imgs'][0] if s['imgs'] else ''),
         'loca': {'longitude': s['lng'], 'latitude': s['lat']}, 'phone': s['phone'],
         'businessHours': s['hours'], 'free': list(s['free']), 'info': s['info'],
         'range': int(round(distance(lng, lat, s['lng'], s['lat']))) if (lng or lat) else 0}
    return d


def msg_item(m):
    u = ACC[m['sender']]
    return {'id': m['id'], 'questionId': m['question'], 'answerId': m['answer'], 'userId': u['id'],
            'userName': u['nickName'], 'img': u['icon'], 'content': m['content'], 'time': m['time'],
            'type': m['type']}


def answer_item(a):
    t = ACC[a['tech']]
    d = {'id': a['id'], 'questionId': a['question'], 'userId': t['id'], 'userName': t['nickName'],
         'icon': t['icon'], 'type': t['type'], 'content': a['content'], 'time': a['time'],
         'accept': a['accept'], 'rate': a['rate'], 'comment': a['comment']}
    follow = MSG[a['id']][1:]
    if follow:
        talk = [m for m in follow if m['type'] != 2]
        d['chat'] = {'count': len(follow), 'chats': [msg_item(m) for m in follow if m['type'] == 2] +
                     [msg_item(m) for m in talk[-2:]]}
    return d


def my_answer(q, me):
    if me and me['kind'] == 'tech':
        for aid in q['answers']:
            if A[aid]['tech'] == me['id']:
                return A[aid]
    return None


def question_item(q, me=None):
    u = ACC[q['user']]
    d = {'id': q['id'], 'userId': u['id'], 'userName': u['nickName'], 'icon': u['icon'],
         'brandId': q['brandId'], 'carId': q['carId'], 'carName': q['carName'], 'content': q['content'],
         'img': list(q['imgs']), 'supplement': q['supplement'], 'answerCount': len(q['answers']),
         'time': q['time'], 'accept': q['accept'],
         'my': 'T' if me and me['id'] == q['user'] else 'F', 'toAnswer': 'F', 'answered': 'F'}
    if q['accept'] == 'T':
        a = A[q['acceptAnswer']]
        t = ACC[a['tech']]
        d['acceptContent'] = {'answerId': a['id'], 'userId': t['id'], 'userName': t['nickName'],
                              'img': t['icon'], 'content': a['content'], 'rate': a['rate'],
                              'comment': a['comment']}
    if me and me['kind'] == 'tech':
        mine = my_answer(q, me)
        d['answered'] = 'T' if mine else 'F'
        d['toAnswer'] = 'T' if not mine and q['accept'] == 'F' else 'F'
        if mine:
            d['answerId'] = mine['id']
            d['answerAccept'] = mine['accept']
    return d


# ---------------------------------------------------------------- routes
ROUTES = {}


def route(path, login=False, tech=False):
    def deco(f):
        ROUTES[path.lower()] = (f, login, tech)
        return f
    return deco


def need(p, key, message):
    v = (p.get(key) or '').strip()
    if not v:
        raise Err(300, message)
    return v


def take_code(p):
    phone = (p.get('phone') or '').strip()
    uuid = (p.get('uuid') or '').strip()
    code = (p.get('code') or '').strip()
    if not phone or not code:
        raise Err(300, '请输入手机号和验证码')
    kept = CODES.get((phone, uuid))
    if not kept or kept[0] != code or kept[1] < time.time():
        raise Err(300, '验证码错误或已过期')
    return phone, uuid


def kind_of(p):
    t = (p.get('type') or '00').strip()
    if t not in ('00', '01'):
        raise Err(300, '用户类型错误')
    return 'tech' if t == '01' else 'user'


def session(a):
    token = secrets.token_hex(16)
    TOKENS[token] = a['id']
    return ok({'token': token, 'userId': str(a['id']), 'type': '01' if a['kind'] == 'tech' else '00',
               'phone': a['phone'], 'nickName': a['nickName'], 'icon': a['icon']})


@route('/uc/sendCode')
def uc_send_code(p, me):
    phone = (p.get('phone') or '').strip()
    uuid = (p.get('uuid') or '').strip()
    if not re.fullmatch(r'1\d{10}', phone):
        raise Err(300, '手机号码格式不正确')
    if not uuid:
        raise Err(300, '缺少设备标识')
    code = '%06d' % random.randrange(1000000)
    CODES[(phone, uuid)] = (code, time.time() + 600)
    log('SMS %s %s' % (phone, code))
    return ok(message='验证码已发送')


@route('/uc/login')
def uc_login(p, me):
    kind = kind_of(p)
    phone, uuid = take_code(p)
    aid = PHONES.get((kind, phone))
    if aid is None:
        if kind == 'tech':
            raise Err(-5, '该手机号尚未注册技师')
        aid = new_account('user', phone)['id']
    del CODES[(phone, uuid)]
    return session(ACC[aid])


@route('/uc/reg')
def uc_reg(p, me):
    kind = kind_of(p)
    phone, uuid = take_code(p)
    if (kind, phone) in PHONES:
        raise Err(-4, '该手机号已经注册')
    del CODES[(phone, uuid)]
    return session(new_account(kind, phone))


@route('/Service/banner')
def banner(p, me):
    return ok([{'id': i + 1, 'title': b['title'], 'url': b['url'], 'img': IMG + 'banner_%d.png' % (i + 1)}
               for i, b in enumerate(D['banner'])])


@route('/Service/brand/list')
def brand_list(p, me):
    return ok([{'id': b['id'], 'name': b['name'], 'firtLetter': b['letter'], 'img': b['img']}
               for b in sorted(BRANDS.values(), key=lambda b: (b['letter'], b['id']))])


@route('/Service/brand/cars')
def brand_cars(p, me):
    b = BRANDS.get(toint(p.get('brandId')))
    if not b:
        raise Err(-2, '品牌不存在')
    groups = []
    for mid in b['models']:
        m = MODELS[mid]
        if not groups or m['sub'] not in groups[-1]:
            groups.append({m['sub']: []})
        groups[-1][m['sub']].append({'id': m['id'], 'name': m['name']})
    return ok(groups)


@route('/Service/area/list')
def area_list(p, me):
    parent = toint(p.get('parent'))
    if not parent:
        return ok([{'code': c, 'name': n} for c, n, _ in D['areas']])
    if parent in PROV:
        return ok([{'code': c, 'name': n} for c, (n, pr) in CITY.items() if pr == parent])
    if parent in CITY:
        return ok([])
    raise Err(300, '地区不存在')


@route('/Service/store/list')
def store_list(p, me):
    lng, lat = tofloat(p.get('longitude')), tofloat(p.get('latitude'))
    t = (p.get('type') or '').strip()
    area = toint(p.get('areaId'))
    items = [station_item(s, lng, lat, False) for s in STATIONS.values()
             if (not t or s['type'] == toint(t, -1)) and in_area(s['area'], area)]
    items.sort(key=lambda s: (s['range'], s['id']))
    return paged(items, p)


@route('/Service/store/box')
def store_box(p, me):
    keys = ('upperLeftLongitude', 'upperLeftLatitude', 'lowerRightLongitude', 'lowerRightLatitude')
    if any(not (p.get(k) or '').strip() for k in keys):
        raise Err(300, '缺少区域参数')
    x1, y1, x2, y2 = [tofloat(p[k]) for k in keys]
    lng, lat = tofloat(p.get('longitude')), tofloat(p.get('latitude'))
    items = [station_item(s, lng, lat, True) for s in STATIONS.values()
             if x1 <= s['lng'] <= x2 and y2 <= s['lat'] <= y1]
    items.sort(key=lambda s: (s['range'], s['id']))
    if not items:
        raise Err(-2, '该区域没有门店')
    return ok(items)


@route('/Service/store/detail')
def store_detail(p, me):
    s = STATIONS.get(toint(p.get('id')))
    if not s:
        raise Err(-2, '门店不存在')
    return ok(station_item(s, tofloat(p.get('longitude')), tofloat(p.get('latitude')), True))


@route('/Service/tech/list')
def tech_list(p, me):
    t = (p.get('type') or '').strip()
    area = toint(p.get('areaId'))
    items = [tech_item(a) for a in ACC.values() if a['kind'] == 'tech'
             and (not t or a['type'] == toint(t, -1)) and in_area(a['areaId'], area)]
    key = 'score' if (p.get('sort') or '') == 'score' else 'answerCount'
    desc = (p.get('rule') or 'desc').lower() != 'asc'
    items.sort(key=lambda d: (d[key], -d['id'] if desc else d['id']), reverse=desc)
    return paged(items, p)


@route('/Service/tech/detail')
def tech_detail(p, me):
    a = ACC.get(toint(p.get('id')))
    if not a or a['kind'] != 'tech':
        raise Err(-2, '技师不存在')
    return ok(tech_item(a))


def get_question(p, key='questionId'):
    q = Q.get(toint(p.get(key)))
    if not q:
        raise Err(-2, '问题不存在')
    return q


@route('/Service/question/list')
def question_list(p, me):
    return paged([question_item(q, me) for q in sorted(Q.values(), key=lambda q: -q['time'])], p, True)


@route('/Service/question/hot')
def question_hot(p, me):
    qs = sorted(Q.values(), key=lambda q: (-len(q['answers']), -q['time']))[:10]
    if not qs:
        raise Err(-2, '没有数据')
    return ok([question_item(q, me) for q in qs])


@route('/Service/question/detail')
def question_detail(p, me):
    return ok(question_item(get_question(p), me))


@route('/Service/question/answers')
def question_answers(p, me):
    q = get_question(p)
    answers = sorted((A[i] for i in q['answers']), key=lambda a: (a['accept'] != 'T', a['time']))
    return paged([answer_item(a) for a in answers], p)


def find_answer(q, p, me):
    aid = toint(p.get('answerId'))
    if aid:
        if aid not in q['answers']:
            raise Err(-2, '回答不存在')
        return A[aid]
    return my_answer(q, me)


def can_chat(q, a, me):
    return bool(me and (me['id'] == q['user'] or (a and me['id'] == a['tech'])))


@route('/Service/question/chats')
def question_chats(p, me):
    q = get_question(p)
    a = find_answer(q, p, me)
    if a is None:
        open_for_me = bool(me and me['kind'] == 'tech' and q['accept'] == 'F')
        if not open_for_me:
            raise Err(-2, '回答不存在')
        return paged([], p, True, chat='T')
    msgs = sorted(MSG[a['id']], key=lambda m: -m['time'])
    r = paged([msg_item(m) for m in msgs], p, chat='T' if can_chat(q, a, me) else 'F')
    r['answer'] = answer_item(a)
    return r


@route('/Service/question/new')
def question_new(p, me):
    q = get_question(p)
    a = find_answer(q, p, me)
    after = toint(p.get('time'))
    items = [msg_item(m) for m in MSG[a['id']] if m['time'] > after] if a else []
    if not items:
        raise Err(-2, '没有新消息')
    return ok(items)


@route('/user/question/add', login=True)
def question_add(p, me):
    if (p.get('type') or 'new') == 'supplement':
        q = get_question(p, 'id')
        if q['user'] != me['id']:
            raise Err(-3, '只能补充自己的问题')
        q['supplement'] = need(p, 'supplement', '请输入补充内容！')
        return ok(question_item(q, me))
    if me['kind'] != 'user':
        raise Err(-3, '技师不能提问')
    content = (p.get('content') or '').strip()
    if len(content) < 10:
        raise Err(300, '问题内容不得少于10个字！')
    car = toint(p.get('carId'))
    if car == -1:
        brand, name = -1, '二手车交易咨询'
    elif car in MODELS:
        brand, name = MODELS[car]['brand'], MODELS[car]['name']
    else:
        raise Err(300, '请选择问题车型！')
    try:
        imgs = json.loads(p.get('imgs') or '[]')
    except ValueError:
        imgs = [s for s in (p.get('imgs') or '').split(',') if s.strip()]
    if not isinstance(imgs, list) or not all(isinstance(s, str) and s.startswith('http') for s in imgs):
        raise Err(300, '图片地址错误')
    q = new_question(me, content, imgs, brand, car, name)
    return ok(question_item(q, me))


@route('/user/question/answer', login=True)
def question_answer(p, me):
    q = get_question(p)
    content = need(p, 'content', '请输入消息内容！')
    if me['kind'] == 'tech':
        a = my_answer(q, me)
        if a is None:
            if q['accept'] == 'T':
                raise Err(300, '该问题已经采纳答案，不能再回答')
            if me['cert'] != 'T':
                raise Err(-3, '通过实名认证后才能回答问题')
            a = new_answer(q, me, content)
            return ok({'questionId': q['id'], 'answerId': a['id'], 'id': MSG[a['id']][0]['id'],
                       'time': a['time'], 'newAnswer': 'T'})
        if toint(p.get('answerId')) not in (0, a['id']):
            raise Err(-3, '只能在自己的回答下留言')
        mtype = 1
    else:
        if q['user'] != me['id']:
            raise Err(-3, '只能在自己的问题下留言')
        a = find_answer(q, p, me)
        if a is None:
            raise Err(300, '请选择要回复的回答')
        mtype = 0
    m = add_msg(a, me, mtype, content)
    return ok({'questionId': q['id'], 'answerId': a['id'], 'id': m['id'], 'time': m['time'], 'newAnswer': 'F'})


@route('/user/question/accept', login=True)
def question_accept(p, me):
    a = A.get(toint(p.get('answerId')))
    if not a:
        raise Err(-2, '回答不存在')
    q = Q[a['question']]
    if q['user'] != me['id']:
        raise Err(-3, '只能采纳自己问题的回答')
    if q['accept'] == 'T':
        raise Err(300, '该问题已经采纳过答案')
    rate = toint(p.get('rate'))
    if not 1 <= rate <= 500:
        raise Err(300, '请评分!')
    accept_answer(q, a, rate, need(p, 'content', '请输入评价内容!'))
    return ok(answer_item(a))


@route('/user/question/my', login=True)
def question_my(p, me):
    qa = (p.get('questionAccept') or '').strip()
    aa = (p.get('answerAccept') or '').strip()
    items = []
    for q in sorted(Q.values(), key=lambda q: -q['time']):
        if me['kind'] == 'tech':
            mine = my_answer(q, me)
            if not mine or (aa and mine['accept'] != aa):
                continue
        elif q['user'] != me['id']:
            continue
        if qa and q['accept'] != qa:
            continue
        items.append(question_item(q, me))
    return paged(items, p, True)


@route('/user/tech/question', login=True, tech=True)
def tech_question(p, me):
    status = (p.get('status') or '').strip()
    after = toint(p.get('lastTime'))
    items = [question_item(q, me) for q in sorted(Q.values(), key=lambda q: -q['time'])
             if (status != 'T' or q['accept'] == 'F') and (status != 'F' or q['accept'] == 'T')
             and q['time'] >= after]
    return paged(items, p)


def chats_of(me):
    for a in A.values():
        q = Q[a['question']]
        if me['id'] in (q['user'], a['tech']):
            seen = READ.get((me['id'], a['id']), 0)
            yield q, a, [m for m in MSG[a['id']] if m['sender'] != me['id'] and m['time'] > seen]


@route('/user/message/unread', login=True)
def message_unread(p, me):
    n = sum(len(unread) for _, _, unread in chats_of(me))
    return ok({'count': n, 'unread': 'T' if n else 'F'}, result=n)


@route('/user/message/latest', login=True)
def message_latest(p, me):
    items = []
    for q, a, unread in chats_of(me):
        if unread:
            d = msg_item(unread[-1])
            d.update(count=len(unread), questionContent=q['content'], carName=q['carName'])
            items.append(d)
    items.sort(key=lambda d: -d['time'])
    return paged(items, p)


@route('/user/message/isread', login=True)
def message_isread(p, me):
    q = get_question(p)
    aid = toint(p.get('answerId'))
    answers = [find_answer(q, p, me)] if aid or me['kind'] == 'tech' else [A[i] for i in q['answers']]
    answers = [a for a in answers if a and me['id'] in (q['user'], a['tech'])]
    if not answers:
        raise Err(-3, '没有可标记的消息')
    t = now()
    for a in answers:
        READ[(me['id'], a['id'])] = t
    return ok({'questionId': q['id'], 'answerIds': [a['id'] for a in answers], 'time': t})


@route('/user/info', login=True)
def info(p, me):
    return ok(user_info(me))


@route('/user/modifyInfo', login=True)
def modify_info(p, me):
    fields = {k: (v or '').strip() for k, v in p.items() if k != 'token'}
    if not fields:
        raise Err(300, '没有要修改的内容')
    tech = me['kind'] == 'tech'
    for k, v in fields.items():
        if k in ('areaName', 'storeName', 'storeAddress'):
            continue
        if not v:
            raise Err(300, '内容不能为空')
        if k in ('nickname', 'nickName'):
            if len(v) > 20:
                raise Err(300, '昵称不能超过20个字')
        elif k == 'gender':
            if toint(v, -1) not in (0, 1, 2):
                raise Err(300, '性别错误')
        elif k == 'areaId':
            if toint(v) not in CITY and toint(v) not in PROV:
                raise Err(300, '地区不存在')
        elif k == 'type':
            if not tech or toint(v, -1) not in (0, 1, 2):
                raise Err(300, '技师类型错误')
        elif k == 'storeId':
            if not tech or toint(v) not in STATIONS:
                raise Err(300, '门店不存在')
        elif k == 'email':
            if not re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', v):
                raise Err(300, '邮箱格式不正确')
        elif k == 'work':
            if toint(v, -1) < 0:
                raise Err(300, '工作年限错误')
    for k, v in fields.items():
        if k in ('nickname', 'nickName'):
            me['nickName'] = v
        elif k == 'gender':
            me['gender'] = '%02d' % toint(v)
        elif k == 'areaId':
            me['areaId'] = toint(v)
            me['areaName'] = fields.get('areaName') or area_name(me['areaId'], True)
        elif k == 'areaName' and 'areaId' not in fields:
            me['areaName'] = v
        elif k in ('storeName', 'storeAddress', 'areaName'):
            pass
        elif k == 'type':
            me['type'] = toint(v)
        elif k == 'storeId':
            me['storeId'] = toint(v)
        elif k == 'icon':
            me['icon'] = v
        elif tech and k in ('work', 'describe'):
            me[k] = toint(v) if k == 'work' else v
        else:
            me['extra'][k] = v
    return ok(user_info(me))


@route('/user/suggest', login=True)
def suggest(p, me):
    item = {'id': len(FEEDBACK) + 1, 'userId': me['id'], 'content': need(p, 'content', '请输入反馈内容！'),
            'time': now()}
    FEEDBACK.append(item)
    log('FEEDBACK %d %s' % (me['id'], item['content'].replace('\n', ' ')))
    return ok(item)


@route('/user/saveDevice', login=True)
def save_device(p, me):
    me['devices'][need(p, 'channelId', '缺少设备通道')] = p.get('deviceType') or ''
    return ok({'devices': sorted(me['devices'])})


@route('/user/removeDevice', login=True)
def remove_device(p, me):
    channel = need(p, 'channelId', '缺少设备通道')
    if channel not in me['devices']:
        raise Err(-2, '设备未绑定')
    del me['devices'][channel]
    return ok({'devices': sorted(me['devices'])})


def car_reply(c):
    return dict((k, c[k]) for k in ('id', 'brandId', 'brandName', 'carId', 'carName', 'img', 'def'))


@route('/user/car/my', login=True)
def car_my(p, me):
    return ok([car_reply(c) for c in me['cars'] if c['carId']],
              brands=[car_reply(c) for c in me['cars'] if not c['carId']])


@route('/user/car/add', login=True)
def car_add(p, me):
    car, brand = toint(p.get('carId')), toint(p.get('brandId'))
    if car:
        if car not in MODELS:
            raise Err(300, '车型不存在')
        if any(c['carId'] == car for c in me['cars']):
            raise Err(300, '该车型已经存在！')
        entry = add_car(me, MODELS[car]['brand'], car)
    elif brand:
        if brand not in BRANDS:
            raise Err(300, '品牌不存在')
        if any(c['brandId'] == brand and not c['carId'] for c in me['cars']):
            raise Err(300, '该品牌已经存在！')
        entry = add_car(me, brand)
    else:
        raise Err(300, '请选择品牌或车型')
    return ok(car_reply(entry))


def my_car(p, me):
    for c in me['cars']:
        if c['id'] == toint(p.get('id')):
            return c
    raise Err(-2, '车型不存在')


@route('/user/car/update', login=True)
def car_update(p, me):
    c = my_car(p, me)
    if not c['carId']:
        raise Err(300, '品牌不能设为默认车型')
    for other in me['cars']:
        other['def'] = 1 if other is c else 0
    return ok(car_reply(c))


@route('/user/car/del', login=True)
def car_del(p, me):
    c = my_car(p, me)
    me['cars'].remove(c)
    models = [x for x in me['cars'] if x['carId']]
    if c['def'] and models:
        models[0]['def'] = 1
    return ok(car_reply(c))


@route('/user/tech/certify', login=True, tech=True)
def tech_certify(p, me):
    realname = need(p, 'realname', '请输入真实姓名')
    idcard = need(p, 'idCard', '请输入身份证号').upper()
    if not re.fullmatch(r'\d{17}[\dX]|\d{15}', idcard):
        raise Err(300, '身份证号格式不正确')
    card = need(p, 'cardImg', '请上传身份证照片')
    try:
        special = json.loads(p.get('specialImg') or '[]')
    except ValueError:
        special = None
    if not isinstance(special, list):
        raise Err(300, '资质照片格式错误')
    me['certify'] = {'realname': realname, 'idCard': idcard, 'cardImg': card, 'specialImg': special,
                     'status': 'T', 'time': now()}
    me['cert'] = 'T'
    if special:
        me['skill'] = 'T'
    return ok(me['certify'])


@route('/user/tech/certifyDetail', login=True, tech=True)
def tech_certify_detail(p, me):
    if not me['certify']:
        raise Err(-2, '尚未提交认证资料')
    return ok(me['certify'])


@route('/user/tech/isCertify', login=True)
def tech_is_certify(p, me):
    cert = me.get('cert', 'F')
    return ok({'certification': cert, 'skill': me.get('skill', 'F')}, result=1 if cert == 'T' else 0)


# ---------------------------------------------------------------- images
_png_cache = {}


def png(name):
    if name not in _png_cache:
        c = zlib.crc32(name.encode('utf-8'))
        w = h = 64
        fg, bg = bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255]), bytes([240, 240, 240])
        raw = b''.join(b'\x00' + b''.join(fg if (x // 8 + y // 8) % 2 == 0 else bg for x in range(w))
                       for y in range(h))

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        _png_cache[name] = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
                            chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    return _png_cache[name]


IMAGE_TYPES = [(b'\x89PNG', 'png', 'image/png'), (b'\xff\xd8', 'jpg', 'image/jpeg'),
               (b'GIF8', 'gif', 'image/gif'), (b'RIFF', 'webp', 'image/webp')]


def multipart(ctype, body):
    m = re.search(r'boundary="?([^";]+)"?', ctype or '')
    files, fields = {}, {}
    if not m:
        return fields, files
    for part in body.split(b'--' + m.group(1).encode())[1:]:
        if part.startswith(b'--'):
            break
        head, _, data = part.partition(b'\r\n\r\n')
        if data.endswith(b'\r\n'):
            data = data[:-2]
        head = head.decode('utf-8', 'replace')
        name = re.search(r'\bname="([^"]*)"', head)
        if name and re.search(r'filename="', head):
            files[name.group(1)] = data
        elif name:
            fields[name.group(1)] = data.decode('utf-8', 'replace')
    return fields, files


def upload(p, token, ctype, body):
    if token not in TOKENS:
        return {'state': 'ERROR', 'message': '请先登录'}
    data = multipart(ctype, body)[1].get('findImg')
    if not data:
        return {'state': 'ERROR', 'message': '没有收到图片(findImg)'}
    kind = [t for t in IMAGE_TYPES if data.startswith(t[0])]
    if not kind:
        return {'state': 'ERROR', 'message': '不支持的图片格式'}
    name = 'up_%s.%s' % (secrets.token_hex(8), kind[0][1])
    with open(os.path.join(UPLOADS, name), 'wb') as f:
        f.write(data)
    log('UPLOAD %s %d bytes by %s' % (name, len(data), TOKENS[token]))
    return {'state': 'SUCCESS', 'message': '上传成功', 'url': IMG + name, 'name': name, 'size': len(data),
            'width': toint(p.get('width')), 'height': toint(p.get('height'))}


# ---------------------------------------------------------------- valuation (https://api.service.example)
def valuation(path, p):
    if path == '/api/city':
        out = []
        for code, name, cities in D['areas']:
            out.append({'id': code, 'name': name})
            out.extend({'id': c, 'name': n} for c, n in cities)
        return out
    if path == '/api/brand':
        return {'code': 0, 'data': [{'id': b['id'], 'name': b['name'], 'prefix': b['letter']}
                                    for b in BRANDS.values()]}
    if path == '/api/series':
        b = BRANDS.get(toint(p.get('bid')))
        if not b:
            return {'code': 1, 'msg': '品牌不存在'}
        return {'code': 0, 'data': [{'id': m, 'name': MODELS[m]['name'], 'group': MODELS[m]['sub']}
                                    for m in b['models']]}
    if path == '/api/spec':
        m = MODELS.get(toint(p.get('sid')))
        if not m:
            return {'code': 1, 'msg': '车系不存在'}
        return {'code': 0, 'data': [dict((k, SPECS[s][k]) for k in ('id', 'name', 'price', 'year'))
                                    for s in m['specs']]}
    if path == '/api/evaluate':
        return evaluate(p)
    return None


def evaluate(p):
    names = ('bid', 'sid', 'spid', 'year', 'month', 'pid', 'cid')
    if any(toint(p.get(k), -1) < 0 or not (p.get(k) or '').strip() for k in names):
        return {'code': 1, 'msg': '参数不完整'}
    bid, sid, spid, year, month, pid, cid = [toint(p[k]) for k in names]
    mileage = tofloat(p.get('mileage'), -1)
    spec = SPECS.get(spid)
    if not spec or spec['model'] != sid or MODELS[sid]['brand'] != bid:
        return {'code': 2, 'msg': '车款不存在或与车系、品牌不符'}
    if cid not in CITY and cid not in PROV:
        return {'code': 3, 'msg': '城市不存在'}
    if pid != cid - cid % 10000:
        return {'code': 3, 'msg': '省份与城市不符'}
    if not 0 <= month <= 11:
        return {'code': 4, 'msg': '上牌月份错误'}
    today = datetime.date.today()
    age = today.year * 12 + today.month - 1 - (year * 12 + month)
    if age < 0:
        return {'code': 4, 'msg': '上牌时间不能晚于当前时间'}
    if year < spec['year'] - 1:
        return {'code': 4, 'msg': '上牌时间早于该车款上市时间'}
    if mileage <= 0:
        return {'code': 5, 'msg': '请输入行驶里程'}
    years = age / 12.0
    # guide price, less 10% on registration and 15% a year; each 10k km above 1.5 (10k km)/year -3%
    wear = min(1.05, max(0.6, 1 - 0.03 * (mileage - 1.5 * years)))
    value = max(spec['price'] * 0.9 * 0.85 ** years * wear, spec['price'] * 0.05)
    return {'code': 0, 'msg': 'OK',
            'price': {'min': round(value * 0.95, 2), 'max': round(value * 1.05, 2)},
            'data': {'brand': BRANDS[bid]['name'], 'series': MODELS[sid]['name'], 'spec': spec['name'],
                     'guidePrice': spec['price'], 'months': age, 'mileage': mileage,
                     'city': area_name(cid, True)}}


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 60
    server_version = 'StandIn/1.0'

    def do_GET(self):
        try:
            self.serve()
        except (ConnectionError, ssl.SSLError, TimeoutError):
            self.close_connection = True

    do_POST = do_PUT = do_DELETE = do_HEAD = do_GET

    def body(self):
        if 'chunked' in (self.headers.get('Transfer-Encoding') or '').lower():
            out = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if not size:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        n = toint(self.headers.get('Content-Length'))
        return self.rfile.read(n) if n > 0 else b''

    def reply(self, code, payload, ctype):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(payload)

    def json(self, obj, code=200):
        self.reply(code, json.dumps(obj, ensure_ascii=False, separators=(',', ':')).encode('utf-8'),
                   'application/json; charset=utf-8')

    def serve(self):
        url = urlsplit(self.path)
        path = re.sub(r'/+', '/', url.path).rstrip('/') or '/'
        body = self.body()
        ctype = self.headers.get('Content-Type') or ''
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if body and 'multipart/' not in ctype:
            try:
                text = body.decode('utf-8')
                extra = json.loads(text) if text.lstrip().startswith('{') else \
                    {k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()}
                p.update({k: v if isinstance(v, str) else json.dumps(v) for k, v in extra.items()})
            except ValueError:
                pass
        token = (self.headers.get('token') or '').strip()
        low = path.lower()
        if low.startswith('/img/'):
            name = os.path.basename(path)
            f = os.path.join(UPLOADS, name)
            if os.path.isfile(f):
                with open(f, 'rb') as fh:
                    data = fh.read()
                kind = [t[2] for t in IMAGE_TYPES if data.startswith(t[0])]
                return self.reply(200, data, kind[0] if kind else 'application/octet-stream')
            if re.fullmatch(r'[\w.-]+\.(png|jpg|jpeg)', name):
                return self.reply(200, png(name), 'image/png')
            return self.json({'state': 404, 'message': 'no such image'}, 404)
        if low == '/service/image/upload':
            with LOCK:
                return self.json(upload(p, token, ctype, body))
        if low.startswith('/api/'):
            with LOCK:
                r = valuation(low, p)
            if r is None:
                return self.json({'code': 404, 'msg': '接口不存在'}, 404)
            return self.json(r)
        entry = ROUTES.get(low)
        if not entry:
            return self.json({'state': 404, 'message': 'no such call: ' + path}, 404)
        f, login, tech = entry
        with LOCK:
            me = ACC.get(TOKENS.get(token)) if token else None
            try:
                if login and not me:
                    raise Err(-1, '登录已失效，请重新登录')
                if tech and me['kind'] != 'tech':
                    raise Err(-3, '仅限技师使用')
                r = f(p, me)
            except Err as e:
                r = {'state': e.state, 'message': e.message}
            except Exception as e:
                log('ERROR %s %s\n%s' % (self.path, e, traceback.format_exc()))
                r = {'state': 0, 'message': '服务器错误: %s' % e}
        self.json(r)

    def log_message(self, fmt, *args):
        log('HTTP %s %s %s' % (self.headers.get('Host', '-') if hasattr(self, 'headers') and self.headers else '-',
                               self.address_string(), fmt % args))


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True
    context = None

    def finish_request(self, request, client_address):
        # the handshake runs in the request's own thread, so one slow client can't hold the others
        try:
            s = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log('TLS handshake failed from %s: %s' % (client_address[0], e))
            return
        try:
            self.RequestHandlerClass(s, client_address, self)
        finally:
            try:
                s.close()
            except OSError:
                pass


def main():
    global LOG
    os.makedirs(UPLOADS, exist_ok=True)
    LOG = open(os.path.join(WORK, 'server.log'), 'a', encoding='utf-8')
    seed()
    ThreadingHTTPServer.daemon_threads = True
    servers = [ThreadingHTTPServer(('127.0.0.1', 80), Handler)]
    pem, key = os.path.join(WORK, 'server.pem'), os.path.join(WORK, 'server.key')
    if os.path.isfile(pem) and os.path.isfile(key):
        tls = TLSServer(('127.0.0.1', 443), Handler)
        tls.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.context.load_cert_chain(pem, key)
        servers.append(tls)
    else:
        log('no %s or %s: HTTPS on 443 is off (run certs.sh first)' % (pem, key))
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    log('START pid %d, listening on %s' % (os.getpid(), ', '.join('127.0.0.1:%d' % s.server_address[1] for s in servers)))
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
