#!/usr/bin/env python3
"""Management server stand-in for the app's tests and manual runs on 127.0.0.1.

A stand-in for the management server the app talks to, written from the client's calls (the URL
builders in MgmtUrls, the hand-built URLs next to them, and the handlers that
read the replies). It is not a copy of any published server. It keeps users, devices, activation
keys, login tokens, passcodes and passwords in memory (uploaded files and analytics go under
--data when given) and answers each call from what it was sent.

What a person does outside the app, it prints to stdout, one line each, flushed:
    LISTENING <port>                            always the first line
    REQUEST <method> <path> <k=v ...>           every request (passcodes and passwords masked)
    EMAIL <to> <what>: <link or text>           e-mails it "sends" (activation, reset, unlock)
    SMS <to> <what>: <code>                     SMS codes it "sends" (activation, reset, OTP)
    EVENT <text>                                what changed (activated, locked, session, upload)
Opening a printed link (e.g. with curl) does what the e-mail's reader would do.

Admin calls (what the administrator does):
    GET /admin/set?[email=<user>][&deviceid=<id>]&key=value...   sets a device's, a user's or
        (with neither selector) the server's settings; an unknown e-mail creates that user.
    GET /admin/state                        the whole state as JSON
    GET /admin/session?sessionId=           is that session valid, whose it is, its platform level
    GET /admin/endSession?sessionId=        ends a session
Run `server.py --help` for the command line; the keys are in SETTINGS and USER_FIELDS below.
Python 3 standard library only.
"""

import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))

# Settings a device, a user or the server can hold; a device's value wins over its user's, a
# user's over the server's, and the server's over these defaults.
SETTINGS = {
    'platformVersion': 300,        # validate platformVersionCode (>=202 makes the client ask getClientConf)
    'platformPort': 0,             # startSession port; 0: --platform-port
    'photoCompression': 70,        # validate photoCompression (the camera's JPEG quality)
    'passcodeType': 0,             # 0 passcode (digits), 1 password
    'passcodeMinChars': 6,         # minimum password length (passcodes need 6 digits)
    'passcodeTypeChange': 0,       # validate passcodetypechange
    'clientauthtype': 1,           # 0 none, 1 password, 2 biometric/OTP, 3 both, 4 either
    'secondauthmethod': 1,         # 1 biometric, 2 OTP, 3 either
    'otptype': 0,                  # 0 TOTP, 1 SMS
    'secondFactorAuthType': '',    # getClientConf: "", otp, fido, ssenstone_otp, ssenstone_fido
    'otpTimeout': 90,              # seconds an SMS OTP code is valid
    'otpMaxTries': 3,              # wrong OTP codes before status 30
    'maxPasscodeTries': 3,         # wrong passcodes before the lock (status 4)
    'activationTimeout': 86400,    # seconds a pending activation stays valid
    'smsCodeTimeout': 600,         # seconds an SMS activation/reset code stays valid
    'deviceDisabled': False,       # status 5
    'userDisabled': False,         # status 6
    'adminName': 'Administrator',
    'adminEmail': '',              # empty: admin@<the user's domain>
    'versionTooOld': False,        # status 3
    'minClientVersion': '',        # status 3 when clientVersion is lower
    'activationExpired': False,    # status 2
    'authenticationRequired': False,
    'disableUserAuthentication': False,
    'passcodeExpired': False,      # checkPasscode status 7
    'redirectTo': '',              # one 301 with this mgmtURL, then cleared
    'dataCenterUnavailable': False,  # status 8
    'sendTrackData': False,
    'sendCameraDetails': '',       # "true"/"false" or empty (not sent)
    'watermark': '',
    'authType': '',
    'mtranskey': False,            # give a virtual-keyboard transkey when the client supports one
    'accountPassword': '',         # what /signIn checks; empty: the stored password/passcode
    'canSetBiometricToken': None,  # None: true while the device has no biometric token
    'canSetOTPToken': None,        # None: true while the user has no TOTP secret
    'autoCreate': False,           # /activate creates unknown users
    'fidoSiteId': '',
    'fidoSvcId': '',
}
# Kept on the user record itself; settable with /admin/set?email=...
USER_FIELDS = ('firstName', 'lastName', 'jobTitle', 'orgName', 'phoneNumber')
# One-off admin actions.
ACTIONS = ('passcode', 'locked', 'expireTokens', 'endSessions')

STATUS_TOKEN_EXPIRED = 2
DEVICE_MISMATCH = "device ID recived from client doesnt indentical to the one in activation table"
EMAIL_RE = re.compile(r"^[a-zA-Z0-9+._%\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\-]{0,64}(\.[a-zA-Z0-9][a-zA-Z0-9\-]{0,25})+$")
PHONE_ID_RE = re.compile(r"^\+?(\d{6,15})@\S+$")
TOTP_SECRET_RE = re.compile(r"^[A-Z2-7]{16,}=*$")
MASKED = ('passcode', 'oldpasscode', 'password')

_print_lock = threading.Lock()


def out(*words):
    with _print_lock:
        print(' '.join(str(w) for w in words), flush=True)


def now():
    return time.time()


def new_id(nbytes=16):
    # Hex only: the client splices a new token into a URL as loginToken=\w*.
    return secrets.token_hex(nbytes)


def digits(n):
    return ''.join(secrets.choice('0123456789') for _ in range(n))


def hash_secret(secret, salt=None):
    salt = salt or secrets.token_bytes(16)
    return {'salt': salt.hex(),
            'hash': hashlib.pbkdf2_hmac('sha256', secret.encode(), salt, 20000).hex()}


def check_secret(secret, stored):
    if not stored or secret is None:
        return False
    again = hash_secret(secret, bytes.fromhex(stored['salt']))
    return hmac.compare_digest(again['hash'], stored['hash'])


def hmac_sha1_hex(data, key):
    # As the client's GeneralUtils.computeHmacSha1(data, key); an empty key is one zero byte,
    # which HMAC pads to the same key.
    return hmac.new(key.encode(), data.encode(), hashlib.sha1).hexdigest()


def totp(secret, at, step=30):
    """RFC 6238: HMAC-SHA1 over the 30 s counter, 6 digits."""
    key = base64.b32decode(secret + '=' * (-len(secret) % 8))
    mac = hmac.new(key, struct.pack('>Q', int(at // step)), hashlib.sha1).digest()
    offset = mac[-1] & 0x0F
    return '%06d' % ((struct.unpack('>I', mac[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def version_tuple(v):
    return tuple(int(x) for x in re.findall(r'\d+', v or ''))


def parse_value(key, text):
    default = SETTINGS[key]
    if isinstance(default, bool) or default is None:
        if default is None and text == '':
            return None
        return text.strip().lower() in ('1', 'true', 'yes', 'on')
    if isinstance(default, int):
        return int(text)
    return text


def make_png(rgb=(0x2a, 0x7a, 0xd4), size=16):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\x00' + bytes(rgb) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


def make_wav(freq=440, seconds=0.5, rate=8000):
    """A mono 16-bit PCM sine tone."""
    import math
    n = int(rate * seconds)
    pcm = b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(pcm)) + pcm)


def safe_join(root, *parts):
    """root/parts, or None when the parts would leave root."""
    path = os.path.normpath(os.path.join(root, *[p.lstrip('/\\') for p in parts]))
    root = os.path.normpath(root)
    return path if path.startswith(root + os.sep) else None


class State:
    def __init__(self, args):
        self.args = args
        self.lock = threading.RLock()
        self.server = {}      # server-wide settings
        self.users = {}       # e-mail (lower case) -> user
        self.devices = {}     # device id -> device
        self.keys = {}        # activation key -> device id
        self.tokens = {}      # login token -> token
        self.sessions = {}    # session id -> session
        self.links = {}       # link token -> {kind, deviceid, email}
        self.sms_codes = []   # {code, kind, deviceid, email, expires}
        self.job_titles = []
        self.track = []
        self.uploads = []
        self.base = ''

    # ---- settings

    def setting(self, key, user=None, device=None):
        for scope in (device, user):
            if scope is not None and key in scope['settings']:
                return scope['settings'][key]
        if key in self.server:
            return self.server[key]
        if key == 'platformVersion':
            return self.args.platform_version
        if key == 'autoCreate':
            return self.args.auto_create
        return SETTINGS[key]

    def take_setting(self, key, user=None, device=None):
        """A one-shot setting: its value, removed from the scope that held it."""
        for scope in (device, user):
            if scope is not None and scope['settings'].get(key):
                return scope['settings'].pop(key)
        return self.server.pop(key, '') or ''

    # ---- records

    def new_user(self, email, first='', last='', title=''):
        user = {'email': email, 'firstName': first, 'lastName': last, 'jobTitle': title,
                'orgName': email.split('@')[-1], 'phoneNumber': '', 'settings': {},
                'passcode': None, 'failures': 0, 'locked': False, 'totp': None,
                'fidoUsername': '', 'created': now()}
        m = PHONE_ID_RE.match(email)
        if m:
            user['phoneNumber'] = '+' + m.group(1)
        self.users[email.lower()] = user
        out('EVENT user created:', email)
        return user

    def user_of(self, record):
        return self.users.get(record['email'].lower())

    def admin_info(self, user, device, status):
        email = self.setting('adminEmail', user, device) or 'admin@' + user['email'].split('@')[-1]
        info = {'adminName': self.setting('adminName', user, device), 'adminEmail': email}
        if status == 6:
            info['orgName'] = user['orgName']
        return info

    def token(self, p):
        """The token record, its device and its user; None when the token is not valid."""
        tok = self.tokens.get(p.get('loginToken', ''))
        if not tok:
            return None
        device = self.devices.get(tok['deviceid'])
        if not device:
            return None
        return tok, device, self.user_of(device)

    def revoke_tokens(self, device):
        for t in [t for t, rec in self.tokens.items() if rec['deviceid'] == device['deviceid']]:
            del self.tokens[t]

    def end_sessions(self, match, why):
        ended = 0
        for sid in [s for s, rec in self.sessions.items() if match(rec)]:
            rec = self.sessions.pop(sid)
            out('EVENT session ended (%s): %s device %s' % (why, rec['email'], rec['deviceid']))
            ended += 1
        return ended

    def mail(self, to, what, path, **query):
        link = self.base + path + '?' + '&'.join('%s=%s' % (k, quote(str(v), safe='')) for k, v in query.items())
        out('EMAIL', to, what + ':', link)
        return link

    def send_sms(self, to, what, kind, device, length=5):
        code = digits(length)
        self.sms_codes = [c for c in self.sms_codes
                          if not (c['deviceid'] == device['deviceid'] and c['kind'] == kind)]
        self.sms_codes.append({'code': code, 'kind': kind, 'deviceid': device['deviceid'],
                               'email': device['email'],
                               'expires': now() + self.setting('smsCodeTimeout', self.user_of(device), device)})
        out('SMS', to, what + ':', code)
        return code

    def drop_links(self, deviceid, kind):
        for t in [t for t, rec in self.links.items() if rec['deviceid'] == deviceid and rec['kind'] == kind]:
            del self.links[t]
        self.sms_codes = [c for c in self.sms_codes if not (c['deviceid'] == deviceid and c['kind'] == kind)]

    # ---- what the links and codes complete

    def complete(self, kind, device):
        user = self.user_of(device)
        if kind == 'activation':
            device['state'] = 'active'
            device['activated'] = now()
            out('EVENT device activated:', device['deviceid'], 'for', device['email'])
        elif kind == 'reset':
            status = device['reset']
            device['reset'] = None
            if status == 100:
                user['passcode'] = None
                user['failures'] = 0
                user['locked'] = False
                out('EVENT passcode reset for', user['email'], '(a new one is asked at the next login)')
            elif status == 101:
                device['biometric'] = None
                out('EVENT biometric token cleared for device', device['deviceid'])
            elif status == 102:
                user['totp'] = None
                out('EVENT TOTP secret cleared for', user['email'])
        elif kind == 'unlock':
            user['locked'] = False
            user['failures'] = 0
            out('EVENT passcode unlocked for', user['email'])
        self.drop_links(device['deviceid'], kind)

    def lock_user(self, user, device):
        user['locked'] = True
        out('EVENT passcode locked for', user['email'])
        self.unlock_mail(device)

    def unlock_mail(self, device):
        self.drop_links(device['deviceid'], 'unlock')
        link = new_id()
        self.links[link] = {'kind': 'unlock', 'deviceid': device['deviceid'], 'email': device['email']}
        self.mail(device['email'], 'unlock link', '/unlockPasscodeLink', token=link)

    def factors_left(self, tok, user, device):
        """What the user still has to pass before a session, or '' when nothing is left."""
        s = lambda k: self.setting(k, user, device)
        if s('authenticationRequired') and not tok['signedIn']:
            return 'sign-in'
        auth = s('clientauthtype')
        password = tok['password'] or s('disableUserAuthentication')
        second = tok['second']
        if auth in (1, 3) and not password:
            return 'password'
        if auth in (2, 3) and not second:
            return 'second factor'
        if auth == 4 and not (password or second):
            return 'password or second factor'
        if s('secondFactorAuthType') not in ('', 'none') and not second:
            return 'second factor'
        return ''


# ---------------------------------------------------------------------------------------------
# Endpoints. Each takes (state, params, request) and gives a reply dict (sent as HTTP 200 JSON),
# a (reply, HTTP code) pair, or a function that sends raw bytes once the state is unlocked.

def reply(status, message, **fields):
    d = {'status': status, 'message': message}
    d.update(fields)
    return d


def expired():
    return reply(STATUS_TOKEN_EXPIRED, 'login token is not valid')


def with_token(fn):
    """The endpoint gets the token, its device and its user; an invalid token is status 2."""
    def ep(st, p, req):
        t = st.token(p)
        return fn(st, p, req, *t) if t else expired()
    return ep


def start_activation(st, user, p, what):
    """Makes the device pending with a new activation key and sends its link (and SMS code)."""
    deviceid = p['deviceid']
    old = st.devices.get(deviceid)
    if old:
        st.revoke_tokens(old)
        st.keys.pop(old['activationKey'], None)
        st.drop_links(deviceid, 'activation')
        st.end_sessions(lambda s: s['deviceid'] == deviceid, 'device re-activated')
    key = new_id(24)
    device = {'deviceid': deviceid, 'email': user['email'], 'state': 'pending', 'activationKey': key,
              'created': now(), 'activated': None, 'deviceName': p.get('deviceName', ''),
              'clientVersion': p.get('clientVersion', ''), 'regid': p.get('regid', ''),
              'imsi': p.get('imsi', ''), 'settings': old['settings'] if old else {},
              'biometric': None, 'fido': None, 'reset': None, 'otp': None,
              'otpAttempts': 0, 'sms': False}
    st.devices[deviceid] = device
    st.keys[key] = deviceid
    link = new_id()
    st.links[link] = {'kind': 'activation', 'deviceid': deviceid, 'email': user['email']}
    st.mail(user['email'], what + ' link', '/activationLink', token=link, email=user['email'])
    phone = ('+' + p['phoneNumber'].lstrip('+')) if p.get('phoneNumber') else ''
    if phone:
        user['phoneNumber'] = phone
    if phone or PHONE_ID_RE.match(user['email']):
        device['sms'] = True
        st.send_sms(user['phoneNumber'], 'activation code for ' + user['email'], 'activation', device)
    return reply(0, 'activation link sent to ' + user['email'], activationKey=key)


def check_request_basics(st, p):
    """Status 8 / 301 before an activation or validation, or None."""
    if st.setting('dataCenterUnavailable'):
        return reply(8, 'data center unavailable')
    url = st.take_setting('redirectTo')
    if url:
        out('EVENT redirect to', url)
        return reply(301, 'moved to another management server', mgmtURL=url)
    return None


def check_signature(p, email):
    sig = p.get('signature', '')
    return not sig or hmac.compare_digest(sig.lower(), hmac_sha1_hex(email, p.get('deviceid', '')))


def ep_activate(st, p, req):
    early = check_request_basics(st, p)
    if early:
        return early
    email = p.get('email', '').strip()
    service = bool(p.get('provisioningUserId'))
    if not email or not (EMAIL_RE.match(email) or PHONE_ID_RE.match(email) or service):
        return reply(1, 'invalid email address')
    if not p.get('deviceid'):
        return reply(1, 'missing device id')
    if not check_signature(p, email):
        return reply(1, 'invalid signature')
    user = st.users.get(email.lower())
    if not user:
        if not (st.setting('autoCreate') or service):
            return reply(3, 'unknown user, create a player')
        user = st.new_user(email)
    return start_activation(st, user, p, 'activation')


def ep_create_player(st, p, req):
    early = check_request_basics(st, p)
    if early:
        return early
    email = p.get('email', '').strip()
    first, last, title = p.get('first', '').strip(), p.get('last', '').strip(), p.get('title', '').strip()
    if not (first and last and title):
        return reply(1, 'first name, last name and job title are required')
    if not (EMAIL_RE.match(email) or PHONE_ID_RE.match(email)):
        return reply(1, 'invalid email address')
    if not p.get('deviceid'):
        return reply(1, 'missing device id')
    if not check_signature(p, email):
        return reply(1, 'invalid signature')
    user = st.users.get(email.lower())
    if user:
        user.update(firstName=first, lastName=last, jobTitle=title)
    else:
        user = st.new_user(email, first, last, title)
    return start_activation(st, user, p, 'welcome and activation')


def ep_activation_link(st, p, req):
    """The SMS code the app sends (smsActivation=true), or the e-mail link a person opens.
    Status 0: done; 1: wrong or expired code/link."""
    if p.get('smsActivation', '').lower() == 'true':
        email, code = p.get('email', '').lower(), p.get('token', '')
        for c in st.sms_codes:
            if c['email'].lower() == email and hmac.compare_digest(c['code'], code):
                device = st.devices.get(c['deviceid'])
                if c['expires'] < now() or not device:
                    break
                st.complete(c['kind'], device)
                return reply(0, 'code accepted', email=device['email'])
        return reply(1, 'invalid code')
    rec = st.links.get(p.get('token', ''))
    if not rec or rec['kind'] != 'activation' or rec['email'].lower() != p.get('email', '').lower():
        return reply(1, 'invalid or expired activation link')
    device = st.devices[rec['deviceid']]
    if now() - device['created'] > st.setting('activationTimeout', st.user_of(device), device):
        return reply(1, 'invalid or expired activation link')
    st.complete('activation', device)
    return reply(0, 'device activated')


def person_link(kind):
    def ep(st, p, req):
        rec = st.links.get(p.get('token', ''))
        if not rec or rec['kind'] != kind or rec['deviceid'] not in st.devices:
            return reply(1, 'invalid or expired link')
        st.complete(kind, st.devices[rec['deviceid']])
        return reply(0, 'done')
    return ep


def ep_validate(st, p, req):
    early = check_request_basics(st, p)
    if early:
        return early
    device = st.devices.get(st.keys.get(p.get('activationKey', ''), ''))
    if not device:
        return reply(2, 'activation key not found')
    user = st.user_of(device)
    s = lambda k: st.setting(k, user, device)
    platform = {'platformVersionCode': s('platformVersion')}
    if s('dataCenterUnavailable'):
        return reply(8, 'data center unavailable', **platform)
    url = st.take_setting('redirectTo', user, device)
    if url:
        return reply(301, 'moved to another management server', mgmtURL=url, **platform)
    if device['deviceid'] != p.get('deviceid'):
        return reply(0, DEVICE_MISMATCH, **platform)
    device['clientVersion'] = p.get('clientVersion', device['clientVersion'])
    minimum = s('minClientVersion')
    if s('versionTooOld') or (minimum and version_tuple(device['clientVersion']) < version_tuple(minimum)):
        return reply(3, 'client version is too old', **platform)
    if s('activationExpired') or (device['state'] == 'pending'
                                  and now() - device['created'] > s('activationTimeout')):
        return reply(2, 'activation expired', **platform)
    if device['state'] == 'pending':
        return reply(0, 'Pending activation', **platform)
    if s('deviceDisabled'):
        return reply(5, 'device disabled', **platform, **st.admin_info(user, device, 5))
    if s('userDisabled'):
        return reply(6, 'user disabled', **platform, **st.admin_info(user, device, 6))
    if device['reset']:
        return reply(device['reset'], 'reset pending', **platform)
    if user['locked']:
        return reply(4, 'passcode locked', passcodetype=s('passcodeType'), **platform)

    token = new_id(32)
    st.tokens[token] = {'loginToken': token, 'deviceid': device['deviceid'], 'email': user['email'],
                        'created': now(), 'password': False, 'second': False, 'signedIn': False,
                        'trId': '', 'transkey': ''}
    can_bio, can_otp = s('canSetBiometricToken'), s('canSetOTPToken')
    r = reply(1, 'validated', loginToken=token, **platform,
              photoCompression=s('photoCompression'),
              passcodetype=s('passcodeType'), passcodeminchars=s('passcodeMinChars'),
              passcodetypechange=s('passcodeTypeChange'),
              passcodeActivationRequired=user['passcode'] is None,
              firstName=user['firstName'], lastName=user['lastName'], jobTitle=user['jobTitle'],
              orgName=user['orgName'],
              clientauthtype=s('clientauthtype'), secondauthmethod=s('secondauthmethod'),
              otptype=s('otptype'),
              canSetBiometricToken=device['biometric'] is None if can_bio is None else can_bio,
              canSetOTPToken=user['totp'] is None if can_otp is None else can_otp,
              authenticationRequired=s('authenticationRequired'),
              disableUserAuthentication=s('disableUserAuthentication'),
              watermark=s('watermark'),
              # Always named, so the app's "send logs" also comes here; events only when enabled.
              sendTrackData='true' if s('sendTrackData') else 'false',
              trackDataUrl=st.base + '/trackAPI')
    if s('authType'):
        r['authType'] = s('authType')
    if s('sendCameraDetails'):
        r['sendCameraDetails'] = s('sendCameraDetails')
    props = {k[5:]: v for scope in (st.server, user['settings'], device['settings'])
             for k, v in scope.items() if k.startswith('prop_')}
    if props:
        r['clientProperties'] = props
    return r


@with_token
def ep_client_conf(st, p, req, tok, device, user):
    s = lambda k: st.setting(k, user, device)
    try:
        supported = int(p.get('supportedConf', '1'))
    except ValueError:
        supported = 1
    if p.get('regid'):
        device['regid'] = p['regid']
    kind = s('secondFactorAuthType')
    if kind in ('fido', 'ssenstone_fido') and not supported & 2:
        kind = 'otp' if kind == 'fido' else 'ssenstone_otp'   # the client has no fingerprint
    r = reply(1, 'client configuration', secondFactorAuthType=kind,
              otpTimeout=s('otpTimeout'), otpMaxTries=s('otpMaxTries'))
    if s('mtranskey') and supported & 4:
        tok['transkey'] = tok['transkey'] or new_id()
        r['mtranskey'] = tok['transkey']
    if kind in ('fido', 'ssenstone_fido'):
        r.update(fidoURL=st.base + '/checkFidoAuth', fidoSiteId=s('fidoSiteId') or user['orgName'],
                 fidoSvcId=s('fidoSvcId') or 'login')
    return r


@with_token
def ep_check_passcode(st, p, req, tok, device, user):
    s = lambda k: st.setting(k, user, device)
    if s('deviceDisabled'):
        return reply(5, 'device disabled', **st.admin_info(user, device, 5))
    if s('userDisabled'):
        return reply(6, 'user disabled', **st.admin_info(user, device, 6))
    if user['locked']:
        return reply(4, 'passcode locked')
    if user['passcode'] is None:
        return reply(0, 'no passcode was set')
    if not check_secret(p.get('passcode', ''), user['passcode']):
        user['failures'] += 1
        if user['failures'] >= s('maxPasscodeTries'):
            st.lock_user(user, device)
            return reply(4, 'passcode locked')
        return reply(0, 'Invalid passCode')
    user['failures'] = 0
    if s('passcodeExpired'):
        return reply(7, 'passcode expired')
    tok['password'] = True
    tok['trId'] = new_id(8)
    return reply(1, 'passcode accepted', trId=tok['trId'])


@with_token
def ep_set_passcode(st, p, req, tok, device, user):
    s = lambda k: st.setting(k, user, device)
    new, old = p.get('passcode', ''), p.get('oldpasscode', '')
    if user['locked']:
        return reply(4, 'passcode locked')
    if user['passcode'] is not None and not check_secret(old, user['passcode']):
        return reply(0, 'the old passcode is not correct')
    if s('passcodeType') == 0:
        if len(new) < 6 or not new.isdigit():
            return reply(0, 'a passcode needs at least 6 digits and digits only')
    elif len(new) < s('passcodeMinChars'):
        return reply(0, 'a password needs at least %d characters' % s('passcodeMinChars'))
    if old and new == old:
        return reply(0, 'the new passcode must differ from the old one')
    user['passcode'] = hash_secret(new)
    user['failures'] = 0
    user['settings']['passcodeExpired'] = False
    tok['password'] = True
    tok['trId'] = new_id(8)
    out('EVENT passcode set for', user['email'])
    return reply(1, 'passcode set', trId=tok['trId'])


@with_token
def ep_reset_passcode(st, p, req, tok, device, user):
    action = p.get('action', '')
    if action == '3':   # the embedding app's wipe: cleared at once, no mail
        user['passcode'] = None
        user['failures'] = 0
        user['locked'] = False
        out('EVENT passcode wiped for', user['email'])
        return reply(1, 'passcode cleared')
    status = {'': 100, '4': 101, '5': 102}.get(action)
    if status is None:
        return reply(0, 'unknown action')
    what = {100: 'passcode reset', 101: 'biometric key reset', 102: 'OTP key reset'}[status]
    st.drop_links(device['deviceid'], 'reset')
    device['reset'] = status
    link = new_id()
    st.links[link] = {'kind': 'reset', 'deviceid': device['deviceid'], 'email': user['email']}
    st.mail(user['email'], what + ' link', '/resetPasscodeLink', token=link)
    if device['sms'] and user['phoneNumber']:
        st.send_sms(user['phoneNumber'], what + ' code for ' + user['email'], 'reset', device)
    return reply(1, what + ' sent to ' + user['email'])


def ep_cancel_reset(st, p, req):
    device = st.devices.get(st.keys.get(p.get('activationKey', ''), ''))
    if not device:
        return reply(2, 'activation key not found')
    if not device['reset']:
        return reply(1, 'no reset pending')
    device['reset'] = None
    st.drop_links(device['deviceid'], 'reset')
    out('EVENT reset cancelled for device', device['deviceid'])
    return reply(1, 'reset cancelled')


def ep_resend_unlock(st, p, req):
    device = st.devices.get(st.keys.get(p.get('activationKey', ''), ''))
    if not device:
        return reply(0, 'activation key not found')
    if not st.user_of(device)['locked']:
        return reply(0, 'the passcode is not locked')
    st.unlock_mail(device)
    return reply(1, 'unlock link sent to ' + device['email'])


@with_token
def ep_resend_otp(st, p, req, tok, device, user):
    if st.setting('otptype', user, device) != 1:
        return reply(0, 'this user logs in with an authenticator app (TOTP)')
    if not user['phoneNumber']:
        return reply(10, 'no valid phone number for this user')
    code = digits(6)
    device['otp'] = {'code': code, 'expires': now() + st.setting('otpTimeout', user, device)}
    device['otpAttempts'] = 0
    out('SMS', user['phoneNumber'], 'OTP code for', user['email'] + ':', code)
    return reply(1, 'OTP code sent')


@with_token
def ep_check_otp(st, p, req, tok, device, user):
    s = lambda k: st.setting(k, user, device)
    code = p.get('otpCode', '').strip()
    if TOTP_SECRET_RE.match(code):   # OTPForm registers its TOTP secret through this call
        can = s('canSetOTPToken')
        if not (user['totp'] is None if can is None else can):
            return reply(0, 'an OTP token is already registered')
        user['totp'] = code.rstrip('=')
        user['settings'].pop('canSetOTPToken', None)
        out('EVENT TOTP secret registered for', user['email'])
        return reply(1, 'TOTP secret registered')
    if s('otptype') == 1:
        otp = device['otp']
        if not otp:
            return reply(0, 'no OTP code was sent', attempts=device['otpAttempts'])
        if otp['expires'] < now():
            device['otp'] = None
            return reply(31, 'the OTP code expired')
        good = hmac.compare_digest(code, otp['code'])
    else:
        if not user['totp']:
            return reply(0, 'no TOTP secret is registered', attempts=device['otpAttempts'])
        t0 = now()
        good = any(hmac.compare_digest(code, totp(user['totp'], t0 + d)) for d in (-30, 0, 30))
    if good:
        device['otp'] = None
        device['otpAttempts'] = 0
        tok['second'] = True
        return reply(1, 'OTP code accepted')
    device['otpAttempts'] += 1
    if device['otpAttempts'] >= s('otpMaxTries'):
        device['otp'] = None
        device['otpAttempts'] = 0
        return reply(30, 'too many wrong OTP codes')
    return reply(0, 'wrong OTP code', attempts=device['otpAttempts'])


@with_token
def ep_check_biometric(st, p, req, tok, device, user):
    value = p.get('token', '')
    if not value:
        return reply(0, 'missing biometric token')
    if device['biometric'] is None:
        can = st.setting('canSetBiometricToken', user, device)
        if can is False:
            return reply(0, 'no biometric token is registered')
        device['biometric'] = hash_secret(value)
        device['settings'].pop('canSetBiometricToken', None)
        out('EVENT biometric token registered for device', device['deviceid'])
    elif not check_secret(value, device['biometric']):
        return reply(0, 'invalid biometric token')
    tok['second'] = True
    return reply(1, 'biometric token accepted')


@with_token
def ep_check_fido(st, p, req, tok, device, user):
    kind, dev_hash = p.get('requestType', '').lower(), p.get('DEVICEHASH', '')
    if req.json_body is not None:
        device['fidoLastRequest'] = req.json_body
    if dev_hash and kind.startswith('reg'):
        device['fido'] = dev_hash
        return reply(1, 'device registered', fidoUsername=user['fidoUsername'] or user['email'])
    if dev_hash:
        if device['fido'] and hmac.compare_digest(dev_hash, device['fido']):
            tok['second'] = True
            return reply(1, 'authenticated', trId=tok['trId'])
        return reply(0, 'device not registered or hash mismatch')
    return reply(1, 'fido state', registered=device['fido'] is not None,
                 fidoUsername=user['fidoUsername'] or user['email'])


@with_token
def ep_reregister_fido(st, p, req, tok, device, user):
    name = p.get('fidoUsername', '')
    if not name:
        return reply(0, 'missing fido user name')
    user['fidoUsername'] = name
    device['fido'] = None
    out('EVENT fido user for', user['email'], 'is now', name, p.get('fidoMsg', ''))
    return reply(1, 'fido user registered again', fidoUsername=name)


@with_token
def ep_sign_in(st, p, req, tok, device, user):
    name = p.get('username', '').strip().lower()
    if name not in (user['email'].lower(), user['email'].split('@')[0].lower()):
        return reply(0, 'invalid user name or password')
    account = st.setting('accountPassword', user, device)
    password = p.get('password', '')
    good = hmac.compare_digest(password, account) if account else check_secret(password, user['passcode'])
    if not good:
        return reply(0, 'invalid user name or password')
    tok['signedIn'] = True
    user['settings']['authenticationRequired'] = False
    return reply(1, 'signed in')


@with_token
def ep_logout(st, p, req, tok, device, user):
    st.revoke_tokens(device)
    st.end_sessions(lambda s: s['deviceid'] == device['deviceid'], 'logout')
    out('EVENT logged out:', user['email'], 'device', device['deviceid'])
    return reply(1, 'logged out')


@with_token
def ep_close_other_sessions(st, p, req, tok, device, user):
    n = st.end_sessions(lambda s: s['email'] == user['email'] and s['deviceid'] != device['deviceid'],
                        'closed from another device')
    return reply(1, 'closed %d session(s)' % n)


@with_token
def ep_start_session(st, p, req, tok, device, user):
    if st.setting('deviceDisabled', user, device):
        return reply(5, 'device disabled', **st.admin_info(user, device, 5))
    if st.setting('userDisabled', user, device):
        return reply(6, 'user disabled', **st.admin_info(user, device, 6))
    missing = st.factors_left(tok, user, device)
    if missing:
        return reply(0, 'login not complete: ' + missing)
    others = [s for s in st.sessions.values()
              if s['email'] == user['email'] and s['deviceid'] != device['deviceid']]
    if others:
        return reply(3, 'the user has an active session on another device')
    st.end_sessions(lambda s: s['deviceid'] == device['deviceid'], 'replaced')
    sid = new_id(48)   # 96 characters
    extra = {k: v for k, v in p.items() if k != 'loginToken'}
    st.sessions[sid] = {'sessionId': sid, 'email': user['email'], 'deviceid': device['deviceid'],
                        'loginToken': tok['loginToken'], 'started': now(), 'params': extra,
                        'audioToken': new_id()}   # the audio peer checks it (stubs/audio)
    out('EVENT session started:', user['email'], 'device', device['deviceid'], 'session', sid)
    a = st.args
    port = st.setting('platformPort', user, device) or a.platform_port
    return reply(1, 'session started', sessionId=sid, gateway=a.platform_host, port=port,
                 isSSL=a.platform_ssl, audioToken=st.sessions[sid]['audioToken'], platformVersionCode=st.setting('platformVersion', user, device))


@with_token
def ep_upload(st, p, req, tok, device, user):
    dest = p.get('destPath', '')
    if not dest:
        return reply(0, 'missing destPath')
    body = req.read_body()
    entry = {'email': user['email'], 'destPath': dest, 'size': len(body),
             'sha256': hashlib.sha256(body).hexdigest(), 'time': now()}
    if st.args.data:
        path = safe_join(os.path.join(st.args.data, 'uploads', user['email']), dest)
        if not path:
            return reply(0, 'invalid destPath')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(body)
        entry['file'] = path
    st.uploads.append(entry)
    out('EVENT upload from %s: %s (%d bytes)' % (user['email'], dest, len(body)))
    return reply(1, 'uploaded', path=dest, size=len(body))


def ep_track(st, p, req):
    data = req.json_body or {}
    event = data.get('eventData') or {}
    other = event.get('other') or {}
    st.track.append(data)
    del st.track[:-200]
    if st.args.data:
        with open(os.path.join(st.args.data, 'track.jsonl'), 'a') as f:
            f.write(json.dumps(data) + '\n')
    logs = other.get('logFiles')
    out('EVENT track %s status=%s message=%s%s' % (event.get('type'), other.get('status'), other.get('message'),
                                                   ' logFiles=%d' % len(logs) if logs else ''))
    return reply(1, 'tracked')


def ep_unknown_job_title(st, p, req):
    title = p.get('jobTitle', '').strip()
    if not title:
        return reply(0, 'missing job title')
    st.job_titles.append(title)
    out('EMAIL', st.server.get('adminEmail') or 'admin', 'unknown job title:', title)
    return reply(1, 'mail sent')


def find_file(st, *parts):
    for root in ([os.path.join(st.args.data, 'resources')] if st.args.data else []) + [st.args.resources]:
        path = safe_join(root, *parts)
        if path and os.path.isfile(path):
            return path
    return None


def ep_get_resource(st, p, req):
    pkg, name = p.get('packageName', ''), p.get('fileName', '')
    if not pkg or not name:
        return reply(10, 'invalid resource')
    path = find_file(st, pkg, name)
    if not path:
        return reply(10, 'invalid resource')
    try:
        with open(path, 'rb') as f:
            data = f.read()
    except OSError as e:
        return reply(1, 'cannot read resource: %s' % e)
    if p.get('provisioningUserId'):   # the service build decodes URL-safe, unpadded base64
        content = base64.urlsafe_b64encode(data).decode().rstrip('=')
    else:
        content = base64.b64encode(data).decode()
    return reply(0, 'resource', fileName=name, fileContent=content)


def ep_check_stream(st, p, req):
    if not st.token(p):
        return expired()
    exists = find_file(st, 'streams', p.get('streamName', '')) if p.get('streamName') else None
    return reply(1, 'exists') if exists else reply(0, 'not found')


def ep_get_stream(st, p, req):
    """The media player's URL: the file itself (HTTP 403 / 404 when it cannot have it)."""
    if not st.token(p):
        return reply(2, 'login token is not valid'), 403
    path = find_file(st, 'streams', p.get('streamName', '')) if p.get('streamName') else None
    if not path:
        return reply(0, 'not found'), 404
    with open(path, 'rb') as f:
        data = f.read()
    kind = {'.wav': 'audio/wav', '.mp4': 'video/mp4', '.txt': 'text/plain'}.get(
        os.path.splitext(path)[1].lower(), 'application/octet-stream')
    return lambda: req.send_bytes(data, kind)


def ep_bandwidth_download(st, p, req, size):
    """The network test's download: random bytes, as many as the file name says."""
    if not st.token(p):
        return reply(2, 'login token is not valid'), 401
    return lambda: req.send_random(size)


def ep_external_upload(st, p, req):
    """The external speed test's upload (POST /), which the network test sends where its
    external-host setting points."""
    return reply(1, 'received', bytes=req.body_length)


def ep_bandwidth_upload(st, p, req):
    if not st.token(p):
        return expired()
    return reply(1, 'received', bytes=req.body_length)


# ---- admin

def ep_admin_set(st, p, req):
    email, deviceid = p.pop('email', '').strip(), p.pop('deviceid', '').strip()
    user = device = None
    if deviceid:
        device = st.devices.get(deviceid)
        if not device:
            return reply(0, 'unknown device ' + deviceid)
        user = st.user_of(device)
    elif email:
        user = st.users.get(email.lower()) or st.new_user(email)
    scope = device['settings'] if device else user['settings'] if user else st.server
    changed = {}
    for key, value in p.items():
        if key in SETTINGS:
            try:
                scope[key] = parse_value(key, value)
            except ValueError:
                return reply(0, 'bad value for %s: %s' % (key, value))
            if key == 'passcodeType' and user:
                user['passcode'] = None   # a new kind of secret is asked at the next login
        elif key.startswith('prop_'):
            scope[key] = value
        elif key in USER_FIELDS and user:
            user[key] = value
        elif key in ACTIONS and user:
            if key == 'passcode':
                user['passcode'] = hash_secret(value) if value else None
                value = '***'
            elif key == 'locked':
                user['locked'] = value.strip().lower() in ('1', 'true', 'yes', 'on')
                user['failures'] = 0
                if user['locked'] and device:
                    st.unlock_mail(device)
            elif key == 'expireTokens':
                for d in st.devices.values():
                    if d['email'] == user['email'] and (device is None or d is device):
                        st.revoke_tokens(d)
            elif key == 'endSessions':
                st.end_sessions(lambda s: s['email'] == user['email'], 'admin')
        else:
            return reply(0, 'unknown key (or it needs email=): ' + key)
        changed[key] = value
    where = ('device ' + deviceid) if device else ('user ' + user['email']) if user else 'server'
    out('EVENT admin set on', where + ':', ' '.join('%s=%s' % kv for kv in changed.items()))
    return reply(1, 'set on ' + where, settings=scope)


def public_state(st):
    def clean(d, hide=('passcode', 'biometric')):
        return {k: (v is not None if k in hide else v) for k, v in d.items()}
    return {'server': st.server, 'users': [clean(u) for u in st.users.values()],
            'devices': [clean(d) for d in st.devices.values()],
            'tokens': list(st.tokens.values()), 'sessions': list(st.sessions.values()),
            'links': [dict(r, link=t) for t, r in st.links.items()], 'smsCodes': st.sms_codes,
            'unknownJobTitles': st.job_titles, 'uploads': st.uploads, 'track': st.track[-20:]}


def ep_admin_state(st, p, req):
    return reply(1, 'state', **public_state(st))


def ep_admin_session(st, p, req):
    s = st.sessions.get(p.get('sessionId', ''))
    if not s:
        return reply(0, 'no such session', valid=False)
    user = st.users.get(s['email'].lower(), {})
    device = st.devices.get(s['deviceid'])
    return reply(1, 'valid session', valid=True, firstName=user.get('firstName', ''),
                 lastName=user.get('lastName', ''),
                 platformVersionCode=st.setting('platformVersion', user or None, device), **s)


def ep_admin_end_session(st, p, req):
    sid = p.get('sessionId', '')
    n = st.end_sessions(lambda s: s['sessionId'] == sid, 'ended by the platform')
    return reply(1 if n else 0, 'ended' if n else 'no such session')


ROUTES = {
    '/validate': ep_validate, '/activate': ep_activate, '/createPlayer': ep_create_player,
    '/activationLink': ep_activation_link, '/resetPasscodeLink': person_link('reset'),
    '/unlockPasscodeLink': person_link('unlock'), '/getClientConf': ep_client_conf,
    '/checkPasscode': ep_check_passcode, '/setPasscode': ep_set_passcode,
    '/resetPasscode': ep_reset_passcode, '/cancelResetPasscode': ep_cancel_reset,
    '/resendUnlockPasswordLink': ep_resend_unlock, '/resendOtpCode': ep_resend_otp,
    '/checkOtpAuth': ep_check_otp, '/checkBiometric': ep_check_biometric,
    '/checkFidoAuth': ep_check_fido, '/reregisterFidoAuth': ep_reregister_fido,
    '/signIn': ep_sign_in, '/logoutUser': ep_logout, '/closeOtherSessions': ep_close_other_sessions,
    '/startSession': ep_start_session, '/upload': ep_upload, '/trackAPI': ep_track,
    '/sendEmailForUnknownJobTitle': ep_unknown_job_title, '/getResource': ep_get_resource,
    '/getStreamFile': ep_get_stream, '/checkStreamFile': ep_check_stream,
    '/file/uploadDummyFile': ep_bandwidth_upload,
    '/admin/set': ep_admin_set, '/admin/state': ep_admin_state,
    '/admin/session': ep_admin_session, '/admin/endSession': ep_admin_end_session,
}
DOWNLOAD_RE = re.compile(r'^/html/player/(\d{1,3})MB\.dat$')   # the network test's download
EXTERNAL_DOWNLOAD_RE = re.compile(r'^/fichiers/(\d{1,3})Mo\.dat$')   # the external speed test's
WALLPAPER_RE = re.compile(r'^/wallpapers/([0-9a-f]{6})\.png$')   # a wallpaper the platform names: that colour


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    state = None
    json_body = None
    body_length = 0
    _body = None

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_call()

    def do_POST(self):
        self.handle_call()

    def handle_call(self):
        # One handler serves every request of a kept-alive connection: nothing of the last one stays.
        self._body, self.json_body = None, None
        parts = urlsplit(self.path)
        p = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        shown = ' '.join('%s=%s' % (k, '***' if k in MASKED else v) for k, v in p.items())
        out('REQUEST', self.command, parts.path, shown)
        # Bodies are read before the state is locked, so a slow upload holds up no one.
        if parts.path in ('/file/uploadDummyFile', '/'):
            self.body_length = self.read_body(keep=False)
        elif self.command == 'POST':
            body = self.read_body()
            if 'json' in self.headers.get('Content-Type', ''):
                try:
                    self.json_body = json.loads(body or b'null')
                except ValueError:
                    self.json_body = None
        st = self.state
        try:
            with st.lock:
                m = DOWNLOAD_RE.match(parts.path)
                if m:
                    result = ep_bandwidth_download(st, p, self, min(int(m.group(1)), 100) * 1000000)
                elif EXTERNAL_DOWNLOAD_RE.match(parts.path):
                    size = min(int(EXTERNAL_DOWNLOAD_RE.match(parts.path).group(1)), 100) * 1000000
                    result = lambda: self.send_random(size)
                elif WALLPAPER_RE.match(parts.path):
                    png = make_png(bytes.fromhex(WALLPAPER_RE.match(parts.path).group(1)))
                    result = lambda: self.send_bytes(png, 'image/png')
                elif parts.path == '/' and self.command == 'POST':
                    result = ep_external_upload(st, p, self)
                elif parts.path in ROUTES:
                    result = ROUTES[parts.path](st, p, self)
                else:
                    result = reply(0, 'unknown path ' + parts.path), 404
            # A file or a stream of test bytes is sent after the lock is let go.
            if callable(result):
                result()
            elif isinstance(result, tuple):
                self.send_json(*result)
            else:
                self.send_json(result)
        except Exception as e:   # a fault here is the stand-in's, shown as HTTP 500
            out('ERROR', parts.path, repr(e))
            self.send_json(reply(0, 'Internal error'), 500)

    def read_body(self, keep=True):
        """The request body (Content-Length or chunked); with keep=False only its length."""
        if self._body is not None:
            return self._body if keep else len(self._body)
        chunks, total = [], 0

        def take(n):
            nonlocal total
            while n > 0:
                data = self.rfile.read(min(n, 65536))
                if not data:
                    break
                n -= len(data)
                total += len(data)
                if keep:
                    chunks.append(data)
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    break
                take(size)
                self.rfile.readline()
        else:
            take(int(self.headers.get('Content-Length') or 0))
        if not keep:
            return total
        self._body = b''.join(chunks)
        return self._body

    def send_json(self, obj, code=200):
        self.send_bytes(json.dumps(obj).encode(), 'application/json; charset=utf-8', code)

    def send_bytes(self, data, kind, code=200):
        rng = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range', '') or '')
        if rng and code == 200 and data:
            start = int(rng.group(1) or 0)
            end = min(int(rng.group(2) or len(data) - 1), len(data) - 1)
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, len(data)))
            data = data[start:end + 1]
        else:
            self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Accept-Ranges', 'bytes')
        self.end_headers()
        self.wfile.write(data)

    def send_random(self, size):
        self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(size))
        self.end_headers()
        left = size
        while left > 0:
            n = min(left, 65536)
            self.wfile.write(os.urandom(n))
            left -= n


def ensure_resources(root):
    """The sample files the resource and stream calls serve, made if missing."""
    samples = {os.path.join(root, 'com.taldalio.sample', 'icon.png'): make_png,
               os.path.join(root, 'streams', 'tone.wav'): make_wav}
    for path, make in samples.items():
        if not os.path.exists(path):
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(make())


def main(argv=None):
    ap = argparse.ArgumentParser(description='Management server stand-in (127.0.0.1 only).')
    ap.add_argument('--port', type=int, default=0, help='port to listen on; 0 picks a free one')
    ap.add_argument('--data', help='folder for uploads/, track.jsonl and extra resources/ (laid out as --resources)')
    ap.add_argument('--resources', default=os.path.join(HERE, 'resources'),
                    help='folder of <packageName>/<fileName> resources and streams/<name>')
    ap.add_argument('--platform-host', default='127.0.0.1', help='startSession gateway')
    ap.add_argument('--platform-port', type=int, default=7890, help='startSession port')
    ap.add_argument('--platform-ssl', action='store_true', help='startSession isSSL')
    ap.add_argument('--platform-version', type=int, default=SETTINGS['platformVersion'],
                    help='validate platformVersionCode (default %(default)s)')
    ap.add_argument('--auto-create', action='store_true', help='/activate creates unknown users')
    args = ap.parse_args(argv)
    if args.data:
        os.makedirs(args.data, exist_ok=True)
    ensure_resources(args.resources)
    Handler.state = State(args)
    httpd = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    httpd.daemon_threads = True
    port = httpd.server_address[1]
    Handler.state.base = 'http://127.0.0.1:%d' % port
    out('LISTENING', port)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == '__main__':
    sys.exit(main())
