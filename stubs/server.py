#!/usr/bin/env python3
"""Stand-in for the app's server (the real one is not in this repo). Python 3 stdlib only, all in memory.

Serves exactly what ApiClient calls: `/api.php?r=<route>` for auth, /state, feedback and /ai/chat,
plus `/version-android.json`. Its own extra route `/stub/team-reply` {id, message} plays the support
team. Start: python3 stubs/server.py --port 8765 [--latest-build N --min-build N --note TEXT], then run
the app with -Dtelnonor.server=http://127.0.0.1:8765. The AI answer is a plain echo, not an AI.
"""
import argparse
import itertools
import json
import random
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
USERS = {}      # identifier -> {id, identifier, nickname, ageGroup, password}
SESSIONS = {}   # token -> identifier
CODES = {}      # (identifier, purpose) -> code
STATES = {}     # user id -> appState object
THREADS = []    # {id, owner, message, imageCount, status, createdAt, updatedAt, unread, messages}
ARGS = None
NEXT_ID = itertools.count(1)  # ids for users, threads and messages


class Fail(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def id_type(s):
    s = s.strip()
    if "@" in s:
        return "email" if re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", s) else None
    return "phone" if re.fullmatch(r"1[3-9]\d{9}", s) else None


def public(u):
    return {k: u[k] for k in ("id", "identifier", "nickname", "ageGroup")}


def view(t):
    return {k: v for k, v in t.items() if k != "owner"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def handle_any(self, method):
        url = urlparse(self.path)
        route = parse_qs(url.query).get("r", [""])[0] if url.path == "/api.php" else url.path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        self.cookie = None
        try:
            body = json.loads(raw) if raw.strip() else {}
            handler = ROUTES.get((method, route))
            if handler is None:
                raise Fail(404, "NOT_FOUND", "接口不存在")
            with LOCK:
                self.reply(200, handler(self, body))
        except Fail as f:
            self.reply(f.status, {"error": {"code": f.code, "message": f.message}})
        except (ValueError, KeyError, TypeError, AttributeError):
            self.reply(400, {"error": {"code": "VALIDATION_ERROR", "message": "请求格式不正确"}})

    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if self.cookie is not None:
            self.send_header("Set-Cookie", self.cookie)
        self.end_headers()
        self.wfile.write(data)

    # ---- session helpers
    def token(self):
        m = re.search(r"(?:^|;\s*)bb_session=([^;]+)", self.headers.get("Cookie", ""))
        return m.group(1) if m else None

    def user(self):
        ident = SESSIONS.get(self.token())
        return USERS.get(ident)

    def need_user(self):
        u = self.user()
        if u is None:
            raise Fail(401, "UNAUTHORIZED", "请先登录")
        return u

    def sign_in(self, u):
        tok = secrets.token_hex(16)
        SESSIONS[tok] = u["identifier"]
        self.cookie = f"bb_session={tok}; Path=/; HttpOnly"
        return {"user": public(u)}

    def owner(self, body):
        u = self.user()
        if u is not None:
            return "u:%d" % u["id"]
        key = body.get("clientKey")
        if not isinstance(key, str) or not re.fullmatch(r"[0-9a-f]{64}", key):
            raise Fail(400, "VALIDATION_ERROR", "缺少反馈 key")
        return "k:" + key

    def thread(self, body):
        owner = self.owner(body)
        for t in THREADS:
            if t["id"] == body["id"] and t["owner"] == owner:
                return t
        raise Fail(400, "THREAD_NOT_FOUND", "找不到这条反馈")


def check_code(ident, purpose, code):
    if not code or CODES.get((ident, purpose)) != str(code):
        raise Fail(400, "VALIDATION_ERROR", "验证码不正确或已过期")
    del CODES[(ident, purpose)]


def check_password(p):
    if len(p) < 8 or not re.search("[a-z]", p) or not re.search("[A-Z]", p):
        raise Fail(400, "VALIDATION_ERROR", "密码至少 8 位，需包含大小写字母")


def send_code(h, b):
    ident, purpose = b["identifier"].strip(), b["purpose"]
    kind = id_type(ident)
    if kind is None or purpose not in ("register", "reset"):
        raise Fail(400, "VALIDATION_ERROR", "请输入正确的手机号或邮箱")
    if purpose == "register" and ident in USERS:
        raise Fail(409, "CONFLICT", "该账号已注册，请直接登录")
    if purpose == "reset" and ident not in USERS:
        raise Fail(400, "VALIDATION_ERROR", "该账号还没有注册")
    code = "%06d" % random.randint(0, 999999)
    CODES[(ident, purpose)] = code
    return {"ok": True, "channel": kind, "devCode": code, "note": "stand-in: code returned as devCode"}


def register(h, b):
    ident = b["identifier"].strip()
    if id_type(ident) is None or not b["nickname"].strip():
        raise Fail(400, "VALIDATION_ERROR", "请检查填写的信息")
    if b["ageGroup"] not in ("14+", "u14-guardian"):
        raise Fail(400, "VALIDATION_ERROR", "请选择年龄段")
    if ident in USERS:
        raise Fail(409, "CONFLICT", "该账号已注册，请直接登录")
    check_password(b["password"])
    check_code(ident, "register", b["code"])
    u = {"id": next(NEXT_ID), "identifier": ident, "nickname": b["nickname"].strip(),
         "ageGroup": b["ageGroup"], "password": b["password"]}
    USERS[ident] = u
    return h.sign_in(u)


def reset_password(h, b):
    ident = b["identifier"].strip()
    if ident not in USERS:
        raise Fail(400, "VALIDATION_ERROR", "该账号还没有注册")
    check_password(b["password"])
    check_code(ident, "reset", b["code"])
    USERS[ident]["password"] = b["password"]
    return h.sign_in(USERS[ident])


def login(h, b):
    u = USERS.get(b["identifier"].strip())
    if u is None or u["password"] != b["password"]:
        raise Fail(401, "BAD_CREDENTIALS", "账号或密码错误")
    return h.sign_in(u)


def logout(h, b):
    SESSIONS.pop(h.token(), None)
    h.cookie = "bb_session=; Path=/; Max-Age=0"
    return {"ok": True}


def delete(h, b):
    u = h.need_user()
    if u["password"] != b["password"]:
        raise Fail(401, "BAD_CREDENTIALS", "密码不正确")
    del USERS[u["identifier"]]
    STATES.pop(u["id"], None)
    THREADS[:] = [t for t in THREADS if t["owner"] != "u:%d" % u["id"]]
    for tok in [k for k, v in SESSIONS.items() if v == u["identifier"]]:
        del SESSIONS[tok]
    h.cookie = "bb_session=; Path=/; Max-Age=0"
    return {"ok": True}


def me(h, b):
    u = h.user()
    return {"user": public(u) if u else None}


def get_state(h, b):
    return {"appState": STATES.get(h.need_user()["id"], {})}


def put_state(h, b):
    u = h.need_user()
    if not isinstance(b.get("appState"), dict):
        raise Fail(400, "VALIDATION_ERROR", "appState 必须是对象")
    STATES[u["id"]] = b["appState"]
    return {"ok": True}


def feedback(h, b):
    owner = h.owner(b)
    images = b.get("images") or []
    if len(images) > 3:
        raise Fail(400, "VALIDATION_ERROR", "最多 3 张图片")
    now = time.time()
    t = {"id": next(NEXT_ID), "owner": owner, "message": b.get("message", "").strip(),
         "imageCount": len(images), "status": "open", "createdAt": now, "updatedAt": now,
         "unread": 0, "messages": []}
    THREADS.append(t)
    return {"ok": True, "id": t["id"]}


def threads(h, b):
    owner = h.owner(b)
    mine = sorted((t for t in THREADS if t["owner"] == owner), key=lambda t: -t["updatedAt"])
    return {"threads": [view(t) for t in mine], "unread": sum(t["unread"] for t in mine)}


def read(h, b):
    h.thread(b)["unread"] = 0
    return {"ok": True}


def add_message(t, author, text):
    now = time.time()
    t["messages"].append({"id": next(NEXT_ID), "author": author,
                          "body": text, "createdAt": now})
    t["updatedAt"] = now


def reply(h, b):
    t = h.thread(b)
    text = str(b["message"]).strip()
    if not text or len(text) > 1000:
        raise Fail(400, "VALIDATION_ERROR", "回复内容需在 1–1000 字之间")
    if len(t["messages"]) >= 50:
        raise Fail(400, "THREAD_FULL", "这条对话已满，请发一条新的反馈")
    add_message(t, "user", text)
    t["status"] = "open"
    return {"thread": view(t)}


def team_reply(h, b):
    t = next((t for t in THREADS if t["id"] == b["id"]), None)
    if t is None:
        raise Fail(400, "THREAD_NOT_FOUND", "找不到这条反馈")
    add_message(t, "team", str(b["message"]))
    t["status"] = "replied"
    t["unread"] += 1
    return {"thread": view(t)}


def ai_chat(h, b):
    msg = str(b["message"]).strip()
    return {"reply": f"（本地替身）你说的是「{msg}」。先停三秒想想：这是需要，还是想要？", "source": "stub"}


def version(h, b):
    return {"latest": "stub", "latestBuild": ARGS.latest_build, "minBuild": ARGS.min_build,
            "url": "https://downloads.example", "note": ARGS.note}


ROUTES = {
    ("POST", "/auth/send-code"): send_code, ("POST", "/auth/register"): register,
    ("POST", "/auth/reset-password"): reset_password, ("POST", "/auth/login"): login,
    ("POST", "/auth/logout"): logout, ("POST", "/auth/delete"): delete, ("GET", "/auth/me"): me,
    ("GET", "/state"): get_state, ("PUT", "/state"): put_state,
    ("POST", "/feedback"): feedback, ("POST", "/feedback/threads"): threads,
    ("POST", "/feedback/read"): read, ("POST", "/feedback/reply"): reply,
    ("POST", "/stub/team-reply"): team_reply, ("POST", "/ai/chat"): ai_chat,
    ("GET", "/version-android.json"): version,
}

if __name__ == "__main__":
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--latest-build", type=int, default=0)
    p.add_argument("--min-build", type=int, default=0)
    p.add_argument("--note", default=None)
    ARGS = p.parse_args()
    print(f"stand-in server on http://127.0.0.1:{ARGS.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
