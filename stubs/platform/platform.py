#!/usr/bin/env python3
"""Platform stand-in for the app's tests and manual runs on 127.0.0.1.

A stand-in for the remote platform the session screen (NuboClientActivity) connects to, written
from the client's side of the wire: its framing (app/stream: SendCommand, DeflatingOutputStream,
InflatingInputStream, the argument readers of VWEInputStream) and the command codes defined in
app/client/handlers/CommandDispatcher.java. It is not a copy of any published server.

It accepts a session that the management stand-in (stubs/mgmt/server.py, --mgmt URL) started: it
asks that server's /admin/session whether the session id is valid and at which platform level
(platformVersionCode) it runs, and answers in the client's framing for that level (55 and up).
It then opens one window and draws into it what it has received: the text typed, the point
touched, the keys (home, back, recents), the orientation and sensor values; an icon in the window
is a resource the client fetches from the management server. It answers the round-trip timer's
command 17 and the network test's command 35 (with 84).

What it prints to stdout, one line each, flushed:
    LISTENING <port>                              always the first line
    SESSION <started|resumed|rejected|closed> ... a session's state
    RECEIVED <code> <NAME> <k=v ...>              every command a client sends
Lines on stdin are its own commands, sent to every open session:
    notify <package> <title>|<text>    a platform notification (ADD)
    cancel <package>                   the notification of that package is gone (CANCEL)
    cancel-all <package>               every notification of that package is gone (CANCEL_ALL)
    ime <text>                         the window's text field now holds text (IME field)
    fingerprint <1|0> <title>          asks the user's fingerprint with (1) or without a dialog;
                                       answered with command 36
    surface                            creates a surface (key 7) below the window's text
    attach <threadId>                  attaches GL thread threadId to that surface
    wallpaper <type> <resource> [name] sets the wallpaper (type 1 graphic, 0 solid); with a name,
                                       the file of that path on the management server (type -1)
    sensors-off                        stops the sensor values
    remove                             removes the window
    popup <parentWndId>                a popup window (id 2) over window parentWndId
    player <name> [live]               a media player (hash 201) plays the management server's
                                       stream name (whole, as a live stream, with "live"), on
                                       the surface if made; player-release ends it
    decoder <mime> [samples]           a decoder (key 301, track 5, stream 1) on the surface
                                       (make it first) gets samples (3) of 64 bytes;
                                       decoder-release ends it
    record                             an AudioRecord (hash 401: microphone, 8000 Hz mono 16-bit)
                                       records; record-stop stops and releases it
    recorder <platform path>           a MediaRecorder (hash 501, audio, MPEG-4/AAC) records to
                                       path; recorder-stop stops, resets and releases it, and the
                                       recording is uploaded to the path's folder
    audio <playback 0|1> <streamType> <record 0|1>   the platform's audio state (AUDIO_PARAMS)
    camera-open <id>                   opens camera id (hash 71) and starts its preview; the client
                                       attaches its camera channel, whose frames (62) and events
                                       (63) are printed
    camera-focus <1|0>                 autofocus once (its result is event 4), or cancels it
    camera-picture                     takes a picture with the open camera (event 6)
    camera-capture <0|1>               a picture (0) or video (1) through the phone's camera app
                                       (hash 72), which the client uploads to the management server
    camera-release                     releases the process's cameras
An audio channel (type 4, the CHANNEL audio transport) gets a 440 Hz tone as Opus frames
(AUDIO_PACKET, encoded once by gst-launch-1.0), one each 20 ms while it is open.
Python 3 standard library only.
"""

import argparse
import json
import os
import socket
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time
import urllib.parse
import urllib.request
import zlib

# Platform -> client (CommandDispatcher)
SESSION_STARTED, SESSION_REJECTED, ROUND_TRIP_REPLY, TOP_TASK = 65, 66, 67, 68
WINDOW_CREATE, WINDOW_SHOW, WINDOW_REMOVE = 69, 70, 71
DRAW_COLOR, DRAW_TEXT, DRAW_BITMAP = 74, 76, 77
NOTIFICATION, IME_TEXT, SENSOR_ON, SENSOR_OFF, WALLPAPER = 78, 79, 81, 82, 83
NETWORK_TEST_REPLY, SURFACE_CREATE, SURFACE_ATTACH, FINGERPRINT = 84, 85, 87, 89
MEDIA_PLAYER, MEDIA_DECODER, AUDIO_RECORD, MEDIA_RECORDER = 92, 93, 94, 95
AUDIO_PARAMS, AUDIO_PACKET = 90, 91
CAMERA, CAMERA_HASH, CAPTURE_HASH = 96, 71, 72   # CAMERA: int hash, int op, the op's arguments

# Client -> platform: names for the printout
NAMES = {3: 'START_SESSION', 5: 'RESUME_SESSION', 6: 'TOUCH', 7: 'KEY', 8: 'IME_COMMIT_TEXT',
         9: 'IME_COMPOSING_TEXT', 10: 'IME_COMPOSING_REGION', 11: 'IME_DELETE_SURROUNDING',
         12: 'IME_FINISH_COMPOSING', 13: 'IME_SET_SELECTION', 14: 'CACHE_EVICT', 15: 'IME_EDITOR_ACTION',
         16: 'IME_KEY', 17: 'ROUND_TRIP', 18: 'HOME', 19: 'DUMP', 20: 'RECENTS', 21: 'ORIENTATION',
         22: 'KEYBOARD_RESIZE', 23: 'NOTIFICATION_OPEN', 24: 'NOTIFICATION_CANCEL', 25: 'MEDIA_ERROR',
         26: 'MEDIA_COMPLETED', 27: 'MEDIA_BUFFERING', 28: 'MEDIA_INFO', 29: 'MEDIA_SEEK_COMPLETE',
         30: 'MEDIA_PROGRESS', 31: 'MEDIA_VIDEO_SIZE', 32: 'AUDIO_RECORD_DATA', 33: 'MEDIA_RECORDER_EVENT',
         34: 'SURFACE', 35: 'NETWORK_TEST', 36: 'FINGERPRINT_RESULT', 37: 'MEDIA_DURATION', 38: 'AUDIO_CHANNEL',
         39: 'CALL_DECLINE', 40: 'GL_RESPONSE', 41: 'DECODER_STATE', 42: 'CAMERA_INFO', 61: 'SYNC',
         62: 'CAMERA_FRAME', 63: 'CAMERA_EVENT', 64: 'SENSOR'}
KEY_NAMES = {3: 'home', 4: 'back', 187: 'recents', 66: 'enter', 67: 'del'}
PID, TASK, WND = 1001, 1, 1
ACTIVITY = 0
POPUPWINDOW = 2

_print_lock = threading.Lock()


def out(*words):
    with _print_lock:
        print(' '.join(str(w) for w in words), flush=True)


# ---- encoding (what VWEInputStream reads) ----

def i32(v):
    return struct.pack('>i', v)


def i64(v):
    return struct.pack('>q', v)


def f32(v):
    return struct.pack('>f', v)


def boolean(v):
    return b'\1' if v else b'\0'


def utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def opt_string(s):
    """readOptionalString: a null flag, then writeUTF."""
    return b'\1' if s is None else b'\0' + utf(s)


def item_string(s):
    """readString: null flag, kind 1 (sent whole), hash -1 (not cached), UTF."""
    return b'\0' + b'\1' + i64(-1) + utf(s)


def rect(l, t, r, b):
    return b'\0' + i32(l) + i32(t) + i32(r) + i32(b)


def rectf(l, t, r, b):
    return b'\0' + f32(l) + f32(t) + f32(r) + f32(b)


IDENTITY = b'\0' + b'\0'   # readMatrix: not null, mask 0


def paint(color, text_size):
    """readPaint: anti-alias, fill, SRC_OVER (27-31 = 3), no shader (20-25 all set), the text
    size in bits 32-43 and a colour (bit 56)."""
    flags = 1 | (0x3F << 20) | (3 << 27) | ((text_size & 0xFFF) << 32) | (1 << 56)
    return b'\0' + i64(flags) + i32(color)


def asset_bitmap(path):
    """readBitmap kind 4: a resource the client loads from the management server."""
    return b'\0' + b'\4' + opt_string(path)


def message(cmd, pid, wnd, payload=b''):
    return struct.pack('>iiBi', 13 + len(payload), pid, cmd, wnd) + payload


def media_op(cmd, key, op, args=b''):
    """MEDIA_PLAYER .. CAMERA: int hash (or key), int op, the op's arguments."""
    return message(cmd, PID, 0, i32(key) + i32(op) + args)


# ---- decoding (what SendCommand writes) ----

class Reader:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, n):
        if self.pos + n > len(self.data):
            raise ValueError('short frame')
        b = self.data[self.pos:self.pos + n]
        self.pos += n
        return b

    def left(self):
        return len(self.data) - self.pos

    def i32(self):
        return struct.unpack('>i', self.take(4))[0]

    def i64(self):
        return struct.unpack('>q', self.take(8))[0]

    def f32(self):
        return round(struct.unpack('>f', self.take(4))[0], 2)

    def byte(self):
        return struct.unpack('>b', self.take(1))[0]

    def boolean(self):
        return self.take(1) != b'\0'

    def string(self):
        if self.boolean():
            return None
        n = struct.unpack('>H', self.take(2))[0]
        return self.take(n).decode('utf-8', 'replace')

    def motion(self):
        """writeMotionEventCompact: pointer 0's action and position."""
        if self.boolean():
            return None
        self.i64(), self.i64()
        n, action = self.i32(), self.i32()
        for _ in range(n):
            self.i32(), self.i32()
        points = []
        for _ in range(n):
            if action != 2:
                for _ in range(5):
                    self.f32()
            self.f32(), self.f32()
            points.append((self.f32(), self.f32()))
        self.f32(), self.f32()
        if action != 2:
            for _ in range(5):
                self.i32()
        return action, points

    def key(self):
        if self.boolean():
            return None
        self.i64(), self.i64()
        action, code = self.i32(), self.i32()
        for _ in range(6):
            self.i32()
        chars = self.string()
        return action, code, chars


class Session:
    """One client connection: the session itself (channel 0) or one of its channels."""
    sessions = []
    lock = threading.Lock()

    def __init__(self, server, sock):
        self.server, self.sock = server, sock
        self.send_lock = threading.Lock()
        self.level, self.session_id = 0, ''
        self.width, self.height = 0, 0
        self.channel = 0
        self.typed, self.touch, self.keys = '', '-', []
        self.rotation, self.sensor, self.window = '-', '-', False
        self.requests = 0

    # -- output: one raw block per message (InflatingInputStream) --
    def send(self, *messages):
        data = b''.join(messages)
        with self.send_lock:
            self.sock.sendall(b'\0' + struct.pack('>I', len(data)) + data)

    # -- input --
    def read_exact(self, n):
        buf = b''
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError()
            buf += chunk
        return buf

    def raw_string(self):
        if self.read_exact(1) != b'\0':
            return None
        n = struct.unpack('>H', self.read_exact(2))[0]
        return self.read_exact(n).decode('utf-8', 'replace')

    def raw_int(self):
        return struct.unpack('>i', self.read_exact(4))[0]

    def run(self):
        try:
            cmd = self.raw_int()
            if cmd == 35:
                self.network_test()
            elif cmd in (3, 5):
                self.start(cmd)
            else:
                out('RECEIVED', cmd, 'UNEXPECTED first command; closing')
        except (EOFError, OSError, ValueError):
            pass
        finally:
            with Session.lock:
                if self in Session.sessions:
                    Session.sessions.remove(self)
            if self.session_id:
                out('SESSION closed', self.session_id, 'channel=%d' % self.channel)
            try:
                self.sock.close()
            except OSError:
                pass

    def network_test(self):
        """Command 35 (raw, cmdArg left out): String loginToken, int packetNum, long sendTime."""
        cmd = 35
        while cmd == 35:
            self.raw_string()
            packet, sent = self.raw_int(), struct.unpack('>q', self.read_exact(8))[0]
            out('RECEIVED 35 NETWORK_TEST packet=%d' % packet)
            self.send(message(NETWORK_TEST_REPLY, 0, 0, i32(packet) + i64(sent)))
            cmd = self.raw_int()

    def start(self, cmd):
        """3/5 (raw): String sessionId, int channelType, int process, int channelId, int width,
        int height, int densityDpi, int frameRate (0 the server's choice, 1 low, 2 normal, 3 high)."""
        sid = self.raw_string() or ''
        channel, process, channel_id = self.raw_int(), self.raw_int(), self.raw_int()
        self.width, self.height, dpi, rate = self.raw_int(), self.raw_int(), self.raw_int(), self.raw_int()
        out('RECEIVED %d %s session=%s channel=%d size=%dx%d dpi=%d frameRate=%d'
            % (cmd, NAMES[cmd], sid, channel, self.width, self.height, dpi, rate))
        info = self.server.check_session(sid)
        if not info.get('valid'):
            out('SESSION rejected', sid, info.get('message', ''))
            self.send(message(SESSION_REJECTED, 0, 0, opt_string('unknown session')))
            return
        self.level = self.server.args.level or int(info.get('platformVersionCode', 300))
        if self.level < 55:
            out('SESSION rejected', sid, 'level %d (below 55) is not served' % self.level)
            self.send(message(SESSION_REJECTED, 0, 0, opt_string('platform level below 55')))
            return
        self.session_id, self.channel = sid, channel
        if channel:
            self.send(message(SESSION_STARTED, 0, 0, i32(0) + i32(0)))
        else:
            self.send(message(SESSION_STARTED, 0, 0, i32(self.width) + i32(self.height)),
                      message(TOP_TASK, PID, 0, i32(TASK)))
            self.create_window()
            self.send(message(SENSOR_ON, PID, 0, i32(1) + i32(1) + i32(200000)))
            with Session.lock:
                Session.sessions.append(self)
        out('SESSION', 'started' if cmd == 3 else 'resumed', sid, 'user=%s' % info.get('email', ''),
            'level=%d' % self.level, 'channel=%d' % channel)
        if channel == 4:
            threading.Thread(target=self.stream_tone, daemon=True).start()
        self.read_frames()

    def stream_tone(self):
        """The audio channel's downstream: one Opus frame of the tone every 20 ms until it closes."""
        frames = tone_frames()
        try:
            for n in range(1 << 30):   # until the channel closes
                frame = frames[n % len(frames)]
                self.send(message(AUDIO_PACKET, 0, 0, i32(len(frame)) + frame))
                time.sleep(0.02)
        except OSError:
            pass

    # -- the window --
    def create_window(self):
        self.window = True
        self.send(message(WINDOW_CREATE, PID, WND, i32(TASK << 9 | WND) + bytes([ACTIVITY]) + i32(self.width)
                          + i32(self.height) + i32(0) + i32(0) + i32(0) + i32(0) + b'\0'))
        self.redraw()

    def redraw(self):
        if not self.window:
            return
        w, h = self.width, self.height
        size = max(12, w // 16)
        full = rect(0, 0, w, h)
        lines = ['Platform stand-in', 'typed: ' + self.typed, 'touch: ' + self.touch,
                 'keys: ' + ' '.join(self.keys[-6:]), 'orientation: ' + self.rotation, 'sensor: ' + self.sensor]
        msgs = [message(DRAW_COLOR, PID, WND, full + IDENTITY + i32(-0xE1C5A1)),   # 0xFF1E3A5F
                message(DRAW_BITMAP, PID, WND, full + IDENTITY + asset_bitmap('com.taldalio.sample/icon.png')
                        + rectf(w - size * 2, size // 2, w - size // 2, size * 2) + b'\1')]
        for n, line in enumerate(lines):
            msgs.append(message(DRAW_TEXT, PID, WND, full + IDENTITY + item_string(line) + f32(size // 2)
                                + f32(size * (2 + n * 1.5)) + paint(-1, size)))
        msgs.append(message(WINDOW_SHOW, PID, WND, full + b'\1'))
        self.send(*msgs)

    # -- the client's frames after the start: blocks of segments --
    def read_frames(self):
        pending = b''
        while True:
            flag = self.read_exact(1)[0]
            n = struct.unpack('>I', self.read_exact(4))[0]
            data = self.read_exact(n)
            pending += zlib.decompress(data) if flag == 1 else data
            while len(pending) >= 4:
                seg = struct.unpack('>i', pending[:4])[0]
                if seg < 5 or len(pending) < seg:
                    break
                self.segment(Reader(pending[4:seg]))
                pending = pending[seg:]

    def segment(self, r):
        cmd = r.byte() & 0xFF
        if self.level >= 78:
            r.string()
        name = NAMES.get(cmd, 'UNKNOWN')
        arg = r.i32() if cmd not in (38, 42) else None
        try:
            fields, changed = self.fields(cmd, arg, r)
        except ValueError:
            fields, changed = 'undecoded bytes=%d' % r.left(), False
        out('RECEIVED %d %s %s' % (cmd, name, fields))
        if changed:
            self.redraw()

    def fields(self, cmd, arg, r):
        """The command's fields as text, and whether the window shows them."""
        if cmd in (6, 7, 8, 9, 10, 11, 12, 13, 15, 16):
            wnd = r.i32()
            head = 'pid=%d wnd=%d' % (arg, wnd)
            if cmd == 6:
                action, points = r.motion()
                x, y = points[0]
                up = (action & 0xFF) == 1
                if up:
                    self.touch = '%d,%d' % (x, y)
                return '%s action=%d x=%s y=%s' % (head, action, x, y), up
            if cmd in (7, 16):
                action, code, chars = r.key()
                if action == 0 and code in KEY_NAMES:
                    self.keys.append(KEY_NAMES[code])
                elif action == 0 and 29 <= code <= 54:
                    self.typed += chr(ord('a') + code - 29)
                return '%s action=%d code=%d' % (head, action, code), action == 0
            if cmd in (8, 9):
                text = r.string()
                pos = r.i32()
                if cmd == 8:
                    self.typed += text or ''
                return '%s text=%s cursor=%d' % (head, text, pos), cmd == 8
            if cmd == 12:
                return head, False
            if cmd == 15:
                return '%s action=%d' % (head, r.i32()), False
            return '%s a=%d b=%d' % (head, r.i32(), r.i32()), False
        if cmd == 14:
            return 'item=%d' % arg, False
        if cmd == 17:
            r.i32()
            ts = r.i64()
            latency = r.i64() if r.left() >= 8 else None
            self.send(message(ROUND_TRIP_REPLY, 0, 0, i32(arg) + i64(ts)))
            return 'track=%d ts=%d latency=%s' % (arg, ts, latency), False
        if cmd in (18, 20):
            self.keys.append('home' if cmd == 18 else 'recents')
            return 'pid=%d' % arg, True
        if cmd == 21:
            self.rotation = str(r.i32())
            return 'pid=%d rotation=%s' % (arg, self.rotation), True
        if cmd == 22:
            return 'pid=%d size=%d' % (arg, r.i32()), False
        if cmd == 23:
            return 'pid=%d package=%s' % (arg, r.string()), False
        if cmd == 24:
            return 'pid=%d package=%s key=%s' % (arg, r.string(), r.string()), False
        if cmd == 34:
            key = r.i64() if self.level >= 250 else r.i32()
            return 'pid=%d key=%d state=%d w=%d h=%d' % (arg, key, r.i32(), r.i32(), r.i32()), False
        if cmd == 36:
            status = r.i32()
            return 'request=%d status=%d %s' % (arg, status, r.string() if r.left() else ''), False
        if cmd == 39:
            return 'pid=%d package=%s' % (arg, r.string()), False
        if cmd == 40:
            tid, req, n = r.i32(), r.i32(), r.i32()
            return 'pid=%d thread=%d request=%d bytes=%d' % (arg, tid, req, n), False
        if cmd == 38:
            return 'opus bytes=%d' % r.i32(), False
        if cmd == 41:
            return 'track=%d state=%d stream=%d' % (arg, r.i32(), r.i32()), False
        if 25 <= cmd <= 33 or cmd == 37:
            head = 'pid=%d hash=%d' % (arg, r.i32())
            if cmd == 32:
                data = r.take(r.i32())
                return '%s bytes=%d read=%d' % (head, len(data), r.i32()), False
            names = {25: ('what', 'extra'), 27: ('percent',), 28: ('what', 'extra'), 30: ('position',),
                     31: ('width', 'height'), 33: ('kind', 'what', 'extra'), 37: ('duration',)}
            return ' '.join([head] + ['%s=%d' % (n, r.i32()) for n in names.get(cmd, ())]), False
        if cmd == 64:
            r.i32()
            tid, kind = r.i32(), r.i32()
            values = [r.f32() for _ in range(r.i32())]
            self.sensor = '%d %s' % (kind, ','.join(str(v) for v in values))
            return 'pid=%d thread=%d type=%d values=%s' % (arg, tid, kind, ','.join(str(v) for v in values)), True
        if cmd == 42:   # int count, then (up to 10) int facing, int orientation, String parameters
            n, cameras = r.i32(), []
            for _ in range(n if 0 < n < 11 else 0):
                facing, orientation = r.i32(), r.i32()
                r.string()
                cameras.append('%d/%d' % (facing, orientation))
            return 'count=%d cameras=%s' % (n, ','.join(cameras)), False
        if cmd == 62:   # on the camera channel: int hash, byte[] one JPEG preview frame
            return 'pid=%d hash=%d jpeg=%d' % (arg, r.i32(), r.i32()), False
        if cmd == 63:   # int hash, int subtype (1 error .. 6 picture), the subtype's values
            hash_, subtype = r.i32(), r.i32()
            return 'pid=%d hash=%d subtype=%d%s' % (arg, hash_, subtype,
                                                    ' size=%d' % r.i32() if subtype == 6 else ''), False
        return 'arg=%s bytes=%d' % (arg, r.left()), False

    # -- stdin commands --
    def command(self, words):
        verb, rest = words[0], words[1:]
        text = ' '.join(rest)
        if verb == 'notify' and rest:
            title, _, body = ' '.join(rest[1:]).partition('|')
            self.send(message(NOTIFICATION, PID, 0, opt_string('ADD') + opt_string(title.strip())
                              + opt_string(body.strip()) + opt_string(rest[0])))
        elif verb == 'cancel' and rest:
            self.send(message(NOTIFICATION, PID, 0, opt_string('CANCEL') + opt_string(None) + opt_string(None)
                              + opt_string(rest[0])))
        elif verb == 'cancel-all' and rest:
            self.send(message(NOTIFICATION, PID, 0, opt_string('CANCEL_ALL') + opt_string(None) + opt_string(None)
                              + opt_string(rest[0])))
        elif verb == 'ime':
            self.send(message(IME_TEXT, PID, WND, opt_string(text) + i32(1) + i32(6) + opt_string('type here')
                              + opt_string(None) + i32(len(text)) + i32(len(text))))
        elif verb == 'fingerprint' and rest:
            self.requests += 1
            self.send(message(FINGERPRINT, PID, 0, i32(self.requests) + boolean(rest[0] != '0')
                              + opt_string(' '.join(rest[1:]))))
        elif verb == 'surface':
            self.send(message(SURFACE_CREATE, PID, 0, i64(7) + i32(self.width // 2) + i32(self.height // 4)
                              + i32(0) + i32(self.height // 2) + boolean(True) + i32(0) + i32(0)))
        elif verb == 'attach' and rest:
            self.send(message(SURFACE_ATTACH, PID, 0, i64(7) + i32(int(rest[0]))))
        elif verb == 'wallpaper' and len(rest) >= 2:
            self.send(message(WALLPAPER, PID, 0, i32(int(rest[0])) + i32(int(rest[1]))
                              + opt_string(rest[2] if rest[2:] else None)))
        elif verb == 'sensors-off':
            self.send(message(SENSOR_OFF, PID, 0))
        elif verb == 'audio' and len(rest) >= 3:
            # recordInputSource 7 (VOICE_COMMUNICATION), speakerphone off, top process
            self.send(message(AUDIO_PARAMS, PID, 0, boolean(rest[0] != '0') + i32(int(rest[1]))
                              + boolean(rest[2] != '0') + i32(7) + boolean(False) + boolean(True)))
        elif verb == 'remove':
            self.window = False
            self.send(message(WINDOW_REMOVE, PID, WND))
        elif verb == 'popup' and rest:
            self.send(message(WINDOW_CREATE, PID, 2, i32(TASK << 9 | 2) + bytes([POPUPWINDOW]) + i32(self.width // 2)
                              + i32(self.height // 4) + i32(0) + i32(int(rest[0])) + i32(0) + i32(0) + b'\0'))
        elif verb == 'player' and rest:
            # create, data source (name, live), display (surface 7), prepareAsync, start
            self.send(media_op(MEDIA_PLAYER, 201, 1),
                      media_op(MEDIA_PLAYER, 201, 2, opt_string(rest[0]) + boolean(rest[1:] == ['live'])),
                      media_op(MEDIA_PLAYER, 201, 3, i64(7)), media_op(MEDIA_PLAYER, 201, 4),
                      media_op(MEDIA_PLAYER, 201, 5))
        elif verb == 'player-release':
            self.send(media_op(MEDIA_PLAYER, 201, 10))
        elif verb == 'decoder' and rest:
            # init: codec 0, mime, 320x240, 48000 Hz, 2 channels, surface 7, track 5, stream 1
            msgs = [media_op(MEDIA_DECODER, 301, 1, i32(0) + opt_string(rest[0]) + i32(320) + i32(240)
                             + i32(48000) + i32(2) + i64(7) + i32(5) + i32(1))]
            for n in range(int(rest[1]) if rest[1:] else 3):
                data = bytes([n + 1]) * 64
                # queue input: data, offset, size, presentation time (30 per second), flags
                msgs.append(media_op(MEDIA_DECODER, 301, 2, i32(len(data)) + data + i32(0) + i32(len(data))
                                     + i64(n * 33333) + i32(0)))
            self.send(*msgs)
        elif verb == 'decoder-release':
            self.send(media_op(MEDIA_DECODER, 301, 4))
        elif verb == 'record':
            # MIC, 8000 Hz, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, 2048 bytes; startRecording
            self.send(media_op(AUDIO_RECORD, 401, 1, i32(1) + i32(8000) + i32(16) + i32(2) + i32(2048)),
                      media_op(AUDIO_RECORD, 401, 2))
        elif verb == 'record-stop':
            self.send(media_op(AUDIO_RECORD, 401, 3), media_op(AUDIO_RECORD, 401, 4))
        elif verb == 'recorder' and rest:
            # MPEG_4 to the path, no size or duration limit, no video (camera hash 0); start
            self.send(media_op(MEDIA_RECORDER, 501, 1, i32(2) + opt_string(rest[0]) + i64(-1) + i32(-1) + i32(-1)
                               + i32(0) + i32(0) + i32(0) + i32(0)), media_op(MEDIA_RECORDER, 501, 2))
        elif verb == 'recorder-stop':
            self.send(media_op(MEDIA_RECORDER, 501, 3), media_op(MEDIA_RECORDER, 501, 4),
                      media_op(MEDIA_RECORDER, 501, 5))
        elif verb == 'camera-open' and rest:   # ops 1 (open) and 2 (preview)
            self.send(media_op(CAMERA, CAMERA_HASH, 1, i32(int(rest[0]))),
                      media_op(CAMERA, CAMERA_HASH, 2))
        elif verb == 'camera-focus' and rest:
            self.send(media_op(CAMERA, CAMERA_HASH, 3, boolean(rest[0] != '0')))
        elif verb == 'camera-picture':
            self.send(media_op(CAMERA, CAMERA_HASH, 6))
        elif verb == 'camera-capture' and rest:
            self.send(media_op(CAMERA, CAPTURE_HASH, 7, boolean(rest[0] != '0')))
        elif verb == 'camera-release':
            self.send(media_op(CAMERA, CAMERA_HASH, 8))
        else:
            out('UNKNOWN command:', ' '.join(words))


_tone, _tone_lock = [], threading.Lock()


def tone_frames():
    """One second of a 440 Hz tone, 48 kHz stereo, as 20 ms Opus frames (gst-launch-1.0's
    opusenc writes one file per frame)."""
    with _tone_lock:
        if not _tone:
            with tempfile.TemporaryDirectory() as d:
                subprocess.run(['gst-launch-1.0', '-q', 'audiotestsrc', 'num-buffers=50', 'samplesperbuffer=960',
                                'freq=440', '!', 'audio/x-raw,rate=48000,channels=2', '!', 'opusenc',
                                'frame-size=20', '!', 'multifilesink', 'location=' + os.path.join(d, '%03d')],
                               check=True, timeout=60)
                for name in sorted(os.listdir(d)):
                    with open(os.path.join(d, name), 'rb') as f:
                        _tone.append(f.read())
    return _tone


class Server:
    def __init__(self, args):
        self.args = args

    def check_session(self, sid):
        url = self.args.mgmt.rstrip('/') + '/admin/session?' + urllib.parse.urlencode({'sessionId': sid})
        try:
            with urllib.request.urlopen(url, timeout=10) as reply:
                return json.loads(reply.read().decode())
        except (OSError, ValueError) as e:
            return {'valid': False, 'message': 'management server: %s' % e}


def stdin_commands():
    for line in sys.stdin:
        words = line.split()
        if not words:
            continue
        if words[0] == 'quit':
            os._exit(0)
        with Session.lock:
            targets = list(Session.sessions)
        for s in targets:
            try:
                s.command(words)
            except OSError:
                pass


def main(argv=None):
    ap = argparse.ArgumentParser(description='Platform stand-in (127.0.0.1 only).')
    ap.add_argument('--port', type=int, default=7890, help='port to listen on; 0 picks a free one')
    ap.add_argument('--mgmt', required=True, help='the management stand-in, e.g. http://127.0.0.1:8080')
    ap.add_argument('--level', type=int, default=0,
                    help='platform level to serve (default: the session\'s platformVersionCode)')
    ap.add_argument('--tls-cert', help='certificate (PEM) for TLS sessions')
    ap.add_argument('--tls-key', help='its private key (PEM)')
    args = ap.parse_args(argv)
    context = None
    if args.tls_cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.tls_cert, args.tls_key)
    server = Server(args)
    listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind(('127.0.0.1', args.port))
    listener.listen(8)
    out('LISTENING', listener.getsockname()[1])
    threading.Thread(target=stdin_commands, daemon=True).start()
    try:
        while True:
            sock, _ = listener.accept()
            sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
            if context:
                try:
                    sock = context.wrap_socket(sock, server_side=True)
                except (ssl.SSLError, OSError) as e:
                    out('TLS handshake failed:', e)
                    sock.close()
                    continue
            threading.Thread(target=Session(server, sock).run, daemon=True).start()
    except KeyboardInterrupt:
        pass
    finally:
        listener.close()


if __name__ == '__main__':
    sys.exit(main())
