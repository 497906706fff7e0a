#!/usr/bin/env python3
"""Stand-in for the platform's audio peer, on 127.0.0.1, for the client's audio transports
(com.taldalio.media.AudioRTPConnection and AudioTLSConnection).

The client's authentication is checked against the management stand-in (stubs/mgmt/server.py,
--mgmt URL): its /admin/session lookup of the session id must give the same email and, on RTP,
the session's audioToken (the one its startSession reply gave the client).

- RTP over UDP (--rtp-port, 50005): a client socket first sends an RTP packet whose payload type is
  1 (downstream) or 2 (upstream) and whose payload is "sessionID:email:audioToken" (RTPAuth); a
  right one gets the reply "ok". A downstream socket then gets the tone as RTP/Opus (PT 96, 20 ms
  frames); an upstream socket sends the microphone as RTP/Opus (PT 96) and keep-alives (PT 3),
  which are answered with PT 3.
- TCP (--tcp-port, 50006) and TLS (--tls-port, 50004, with --cert and --key): the client sends one
  byte (1 or 2) and a Java writeUTF of "sessionID:email", gets writeUTF("ok"), then frames of a
  big-endian int32 length and the bytes: one Opus packet of the tone per frame (1), or the
  microphone's Opus from the client (2).

The tone is encoded by GStreamer (gst-launch-1.0: audiotestsrc, opusenc, rtpopuspay). What comes
from the microphone is printed once a second per connection. The first line printed is
"LISTENING <rtp port>", once every port is bound. A line "drop" on its stdin closes every TCP and
TLS connection, as a network failure would. The peer stops after --duration s.

usage: audio_peer.py --mgmt http://127.0.0.1:PORT [--freq 440] [--duration 300]
"""
import argparse
import json
import signal
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import urllib.parse
import urllib.request

lock = threading.Lock()
listeners = []          # callables given each RTP packet of the tone
counters = {}           # connection name -> [frames, bytes, non-zero bytes]
connections = []        # open TCP and TLS connections, for "drop"


def log(msg):
    print(time.strftime("%H:%M:%S"), msg, flush=True)


def count(name, payload):
    with lock:
        counter = counters.setdefault(name, [0, 0, 0])
        counter[0] += 1
        counter[1] += len(payload)
        counter[2] += sum(1 for b in payload if b)


def report_loop():
    while True:
        time.sleep(1)
        with lock:
            for name, (frames, size, nonzero) in counters.items():
                if frames:
                    log("microphone %s: %d frames, %d bytes (%d non-zero)" % (name, frames, size, nonzero))
            counters.clear()


def start_tone(freq):
    """Runs the encoder; each RTP packet it makes goes to every listener."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", 0))
    proc = subprocess.Popen([
        "gst-launch-1.0", "-q", "audiotestsrc", "is-live=true", "wave=sine", "freq=%d" % freq,
        "!", "audio/x-raw,rate=48000,channels=2", "!", "opusenc", "frame-size=20",
        "!", "rtpopuspay", "pt=96", "!", "udpsink", "host=127.0.0.1", "port=%d" % sock.getsockname()[1]])

    def pump():
        while True:
            packet = sock.recv(65536)
            with lock:
                targets = list(listeners)
            for send in targets:
                send(packet)

    threading.Thread(target=pump, daemon=True).start()
    return proc


def add_listener(send):
    with lock:
        listeners.append(send)


def remove_listener(send):
    with lock:
        if send in listeners:
            listeners.remove(send)


def authorized(mgmt, token, rtp):
    """Whether token ("sessionID:email", on RTP with ":audioToken") names a session the management
    stand-in knows, of that email (and with that audio token)."""
    sid = token.split(':', 1)[0]
    url = mgmt.rstrip('/') + '/admin/session?' + urllib.parse.urlencode({'sessionId': sid})
    try:
        with urllib.request.urlopen(url, timeout=10) as reply:
            session = json.loads(reply.read().decode())
    except (OSError, ValueError):
        return False
    return bool(session.get('valid')) and token == ':'.join([sid, session.get('email', '')] + [session.get('audioToken', '')] * rtp)


def rtp_server(sock, mgmt):
    port = sock.getsockname()[1]
    peers = {}   # address -> payload type of its auth
    log("RTP on udp %d" % port)
    while True:
        data, addr = sock.recvfrom(65536)
        if len(data) < 12:
            continue
        pt = data[1] & 0x7f
        payload = data[12:]
        if addr not in peers:
            token = payload.decode("utf-8", "replace")
            if pt in (1, 2) and authorized(mgmt, token, True):
                peers[addr] = pt
                sock.sendto(b"ok", addr)
                log("RTP %s authenticated, %s" % (addr, "downstream" if pt == 1 else "upstream"))
                if pt == 1:
                    def send(packet, addr=addr):
                        try:
                            sock.sendto(packet, addr)
                        except OSError:
                            remove_listener(send)
                    add_listener(send)
            else:
                log("RTP %s rejected: payload type %d, token %r" % (addr, pt, token))
        elif pt == 3:
            sock.sendto(data[:12], addr)
        elif pt == 96:
            count("rtp %s:%d" % addr, payload)


def read_exact(conn, n):
    buf = b""
    while len(buf) < n:
        chunk = conn.recv(n - len(buf))
        if not chunk:
            raise EOFError()
        buf += chunk
    return buf


def drop_on_stdin():
    for line in sys.stdin:
        if line.strip() == "drop":
            with lock:
                for conn in connections:
                    try:
                        conn.shutdown(socket.SHUT_RDWR)
                    except OSError:
                        pass    # the client has closed it already
                log("dropped %d connections" % len(connections))


def tcp_client(conn, addr, mgmt):
    name = "tcp %s:%d" % addr
    with lock:
        connections.append(conn)
    try:
        pt = read_exact(conn, 1)[0]
        token = read_exact(conn, struct.unpack(">H", read_exact(conn, 2))[0]).decode("utf-8", "replace")
        if pt not in (1, 2) or not authorized(mgmt, token, False):
            log("%s rejected: payload type %d, token %r" % (name, pt, token))
            return
        conn.sendall(struct.pack(">H", 2) + b"ok")
        log("%s authenticated, %s" % (name, "downstream" if pt == 1 else "upstream"))
        if pt == 1:
            done = threading.Event()

            def send(packet):
                try:
                    conn.sendall(struct.pack(">i", len(packet) - 12) + packet[12:])
                except OSError:
                    remove_listener(send)
                    done.set()
            add_listener(send)
            done.wait()
        else:
            while True:
                length = struct.unpack(">i", read_exact(conn, 4))[0]
                count(name, read_exact(conn, length))
    except (EOFError, OSError) as e:
        log("%s closed (%s)" % (name, e.__class__.__name__))
    finally:
        with lock:
            connections.remove(conn)
        conn.close()


def tcp_server(server, mgmt, context):
    port = server.getsockname()[1]
    log("%s on tcp %d" % ("TLS" if context else "TCP", port))
    while True:
        conn, addr = server.accept()
        if context:
            try:
                conn = context.wrap_socket(conn, server_side=True)
            except (ssl.SSLError, OSError) as e:
                log("TLS handshake from %s failed: %s" % (addr, e))
                conn.close()
                continue
        threading.Thread(target=tcp_client, args=(conn, addr, mgmt), daemon=True).start()


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--mgmt", required=True, help="the management stand-in, e.g. http://127.0.0.1:8080")
    parser.add_argument("--rtp-port", type=int, default=50005)
    parser.add_argument("--tcp-port", type=int, default=50006)
    parser.add_argument("--tls-port", type=int, default=50004)
    parser.add_argument("--cert", help="PEM certificate for the TLS port (no TLS port without it)")
    parser.add_argument("--key", help="PEM key for the TLS port")
    parser.add_argument("--freq", type=int, default=440)
    parser.add_argument("--duration", type=float, default=300, help="seconds before the peer stops")
    args = parser.parse_args()

    # every port is bound before anything starts, so a port in use ends the peer at once
    rtp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    rtp.bind(("127.0.0.1", args.rtp_port))
    servers = [(args.tcp_port, None)]
    if args.cert and args.key:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        servers.append((args.tls_port, context))
    for i, (port, context) in enumerate(servers):
        server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        server.bind(("127.0.0.1", port))
        server.listen(8)
        servers[i] = (server, context)

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    tone = start_tone(args.freq)
    try:
        print("LISTENING", rtp.getsockname()[1], flush=True)
        threading.Thread(target=report_loop, daemon=True).start()
        threading.Thread(target=drop_on_stdin, daemon=True).start()
        threading.Thread(target=rtp_server, args=(rtp, args.mgmt), daemon=True).start()
        for server, context in servers:
            threading.Thread(target=tcp_server, args=(server, args.mgmt, context), daemon=True).start()
        time.sleep(args.duration)
    except KeyboardInterrupt:
        pass
    finally:
        tone.terminate()
        tone.wait()


if __name__ == "__main__":
    main()
