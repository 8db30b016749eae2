#!/usr/bin/env python3
"""Local stand-in for the outside services the app calls (Gemini, OpenAI-compatible chat, responses
and transcription, ElevenLabs, Cartesia, DuckDuckGo, archive.org, Wikimedia, NASA images, Chandra,
the ad-block list hosts and ntfy.sh). None of them can be reached here, so this answers the requests
the app's code makes, each answer computed from the request: nothing real is behind it.

Usage: python3 server.py PORT   (0 picks a free port; the port is printed on the first stdout line)

Requests arrive rewritten by the host side (src/test/kotlin/com/privarix/app/OutsideServices.kt) as
http://127.0.0.1:PORT/<original-host>/<original-path>?<query>. Unknown requests get 404.
Standard library only; audio is made with Debian's espeak-ng.
"""

import base64
import hashlib
import html
import io
import json
import os
import re
import shutil
import struct
import subprocess
import sys
import tempfile
import time
import urllib.parse
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ESPEAK_RATE = 22050

# ── text and audio helpers ──────────────────────────────────────────────────────────────────────


def summary(text):
    """Something computed from the asked text, added to each reply."""
    words = len(text.split())
    digest = hashlib.sha1(text.encode("utf-8")).hexdigest()[:8]
    return f"({words} words, {len(text)} characters, digest {digest})"


def answer(text):
    return f"You asked: {text} {summary(text)}"


def voice_for(text, lang=None):
    lang = (lang or "").lower()[:2]
    if lang == "ar" or re.search("[\u0600-\u06ff]", text):
        return "ar"
    return "en"


def speak_pcm(text, rate=ESPEAK_RATE, lang=None):
    """16-bit mono PCM of espeak-ng saying the text, at the given sample rate."""
    with tempfile.TemporaryDirectory() as d:
        out = os.path.join(d, "out.wav")
        subprocess.run(["espeak-ng", "-v", voice_for(text, lang), "-w", out, text or " "],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        with wave.open(out, "rb") as w:
            src_rate = w.getframerate()
            frames = w.readframes(w.getnframes())
    return resample(frames, src_rate, rate)


def resample(pcm, src, dst):
    if src == dst or not pcm:
        return pcm
    n = len(pcm) // 2
    s = struct.unpack("<%dh" % n, pcm[: n * 2])
    m = max(1, n * dst // src)
    out = []
    for i in range(m):
        pos = i * src / dst
        j = int(pos)
        f = pos - j
        a = s[min(j, n - 1)]
        b = s[min(j + 1, n - 1)]
        out.append(int(a + (b - a) * f))
    return struct.pack("<%dh" % m, *out)


def wav_bytes(pcm, rate):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(pcm)
    return buf.getvalue()


def mp3_bytes(pcm, rate):
    """mp3 through lame when Debian's lame is installed, else None."""
    if not shutil.which("lame"):
        return None
    p = subprocess.run(["lame", "--quiet", "-r", "-s", str(rate / 1000), "--bitwidth", "16",
                        "--signed", "--little-endian", "-m", "m", "-", "-"],
                       input=pcm, stdout=subprocess.PIPE, check=True)
    return p.stdout


def words_of(query):
    return [w for w in re.split(r"[^\w]+", query) if w]


# ── message extraction ──────────────────────────────────────────────────────────────────────────


def gemini_last(body):
    """(text, function responses) of the last content of a generateContent body."""
    contents = body.get("contents") or []
    if not contents:
        return "", []
    parts = contents[-1].get("parts") or []
    text = " ".join(p["text"] for p in parts if isinstance(p.get("text"), str)).strip()
    images = [p for p in parts if "inline_data" in p or "inlineData" in p]
    if images and not text:
        text = "describe this image"
    if images:
        d = images[0].get("inline_data") or images[0].get("inlineData")
        text += f" [image of {len(base64.b64decode(d.get('data', '')))} bytes]"
    responses = [p["functionResponse"] for p in parts if "functionResponse" in p]
    return text, responses


def gemini_tools(body):
    names = []
    for t in body.get("tools") or []:
        for d in t.get("functionDeclarations") or t.get("function_declarations") or []:
            names.append(d)
    return names


def chat_text(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return " ".join(p.get("text", "") for p in content if isinstance(p, dict)).strip()
    return ""


def chat_tools(body):
    out = []
    for t in body.get("tools") or []:
        f = t.get("function") if isinstance(t.get("function"), dict) else t
        if f.get("name"):
            out.append(f)
    return out


WORD_FORMS = {"twice": "double", "thrice": "triple", "torch": "flashlight"}


def rule_reply(prompt, asked):
    """One rule as the AI rule builder's schema prompt asks: the trigger and the action listed in the
    prompt whose names share the most words with the request (the trigger first, the action from the
    words left), the request as its name."""
    def listed(title):
        m = re.search(re.escape(title) + r"[^\n]*\n((?:- .*\n?)+)", prompt)
        return [line[2:].split(":")[0].strip() for line in m.group(1).splitlines()] if m else []
    said = {WORD_FORMS.get(w, w) for w in words_of(asked.lower())}

    def best(names):
        def score(name):
            parts = name.lower().split("_")
            hits = sum(p in said for p in parts)
            return hits, hits - len(parts)
        top = max(names, key=score, default=None)
        return top if top and score(top)[0] else None
    trigger = best(listed("TRIGGER values:"))
    # The words the trigger took are not read again for the action.
    said -= set((trigger or "").lower().split("_"))
    action = best(listed("ACTION_TYPE values"))
    rule = {"name": asked[:60], "trigger": trigger, "enabled": True, "actions": [{"type": action}] if action else []}
    return json.dumps(rule)


def named_tool(text, decls):
    """The first offered tool whose name the text names, or None."""
    for d in decls:
        name = d.get("name", "")
        if name and re.search(r"(?<![\w])" + re.escape(name) + r"(?![\w])", text):
            return d
    return None


def tool_args(decl, text):
    """Required parameters take the words after the tool's name: the first ones a word each, the
    last one the rest; integer and number parameters a number (left out when the word is none)."""
    params = decl.get("parameters") or {}
    props = params.get("properties") or {}
    req = params.get("required") or []
    words = re.split(r"(?<![\w])" + re.escape(decl.get("name", "")) + r"(?![\w])", text, maxsplit=1)[-1].split()
    args = {}
    for i, k in enumerate(req):
        t = str((props.get(k) or {}).get("type", "string")).lower()
        w = " ".join(words[i:]) if i == len(req) - 1 else (words[i] if i < len(words) else "")
        if t == "string":
            args[k] = w
        elif t in ("integer", "number") and re.fullmatch(r"-?\d+(\.\d+)?", w):
            args[k] = int(float(w)) if t == "integer" else float(w)
        elif t == "boolean":
            args[k] = w.lower() not in ("false", "off", "no", "0")
    return args


def chunks(text, size=3):
    w = text.split(" ")
    return [" ".join(w[i:i + size]) + (" " if i + size < len(w) else "") for i in range(0, len(w), size)]


# ── the handler ─────────────────────────────────────────────────────────────────────────────────

LIST_HOSTS = {"easylist.to", "ublockorigin.github.io", "filters.adtidy.org", "pgl.yoyo.org",
              "big.oisd.nl", "easylist-downloads.adblockplus.org"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "OutsideServicesStandIn/1"

    def log_request(self, code="-", size="-"):
        # Only failed requests are logged, to keep test output short.
        if isinstance(code, int) and code >= 400:
            super().log_request(code, size)

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + (fmt % args) + "\n")

    # request parts
    def split(self):
        u = urllib.parse.urlsplit(self.path)
        segs = u.path.lstrip("/").split("/", 1)
        self.host = segs[0].lower()
        self.rest = "/" + (segs[1] if len(segs) > 1 else "")
        self.query = urllib.parse.parse_qs(u.query)

    def body_bytes(self):
        n = int(self.headers.get("Content-Length") or 0)
        if n:
            return self.rfile.read(n)
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return b""

    def body_json(self):
        try:
            return json.loads(self.body_bytes().decode("utf-8") or "{}")
        except ValueError:
            return None

    # replies
    def send(self, code, data, ctype="application/json"):
        if isinstance(data, (dict, list)):
            data = json.dumps(data)
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def not_found(self):
        self.send(404, {"error": {"message": f"stand-in: no such endpoint {self.host}{self.rest}",
                                  "status": "NOT_FOUND"}})

    def bad(self, msg):
        self.send(400, {"error": {"message": msg, "status": "INVALID_ARGUMENT"}})

    def sse(self, events):
        """Server-sent events, written as they are made; each item is (event name or None, data)."""
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            for name, data in events:
                line = (f"event: {name}\n" if name else "") + "data: " + (
                    data if isinstance(data, str) else json.dumps(data)) + "\n\n"
                self.wfile.write(line.encode("utf-8"))
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass

    # dispatch
    def do_GET(self):
        self.split()
        if self.headers.get("Upgrade", "").lower() == "websocket" and self.host == "generativelanguage.googleapis.com":
            return self.live()
        self.route("GET")

    def do_POST(self):
        self.split()
        self.route("POST")

    def route(self, method):
        h, p = self.host, self.rest
        try:
            if h == "generativelanguage.googleapis.com" and p.startswith("/v1beta/openai/"):
                return self.openai(method, p[len("/v1beta/openai"):])
            if h == "generativelanguage.googleapis.com":
                return self.gemini(method, p)
            if h == "api.elevenlabs.io":
                return self.eleven(method, p)
            if h == "api.cartesia.ai":
                return self.cartesia(method, p)
            if h in ("html.duckduckgo.com", "duckduckgo.com"):
                return self.search(method, p)
            if h == "archive.org":
                return self.archive(method, p)
            if h in ("commons.wikimedia.org", "upload.wikimedia.org"):
                return self.wikimedia(method, p)
            if h in ("images-api.nasa.gov", "images-assets.nasa.gov"):
                return self.nasa(method, p)
            if h == "chandra.si.edu":
                return self.chandra(method, p)
            if h in LIST_HOSTS and method == "GET":
                return self.filter_list(p)
            if h == "ntfy.sh":
                return self.ntfy(method, p)
            m = re.match(r"^(/.*?)?/(chat/completions|responses|models|audio/transcriptions)$", p)
            if m:
                return self.openai(method, "/" + m.group(2))
            return self.not_found()
        except (BrokenPipeError, ConnectionResetError):
            pass

    # ── Gemini ──────────────────────────────────────────────────────────────────────────────
    def gemini(self, method, p):
        if method == "GET" and p.rstrip("/") == "/v1beta/models":
            n = int((self.query.get("pageSize") or ["50"])[0])
            names = ["gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.5-flash-preview-tts",
                     "gemini-2.0-flash"][:max(1, n)]
            return self.send(200, {"models": [{"name": "models/" + m, "displayName": m,
                                               "supportedGenerationMethods": ["generateContent"]}
                                              for m in names]})
        m = re.match(r"^/v1beta/models/([^/:]+)(?::(generateContent|streamGenerateContent))?$", p)
        if not m:
            return self.not_found()
        model, verb = m.group(1), m.group(2)
        if method == "GET" and not verb:
            return self.send(200, {"name": "models/" + model, "supportedGenerationMethods": ["generateContent"]})
        if method != "POST" or not verb:
            return self.not_found()
        body = self.body_json()
        if body is None:
            return self.bad("body is not JSON")
        modalities = ((body.get("generationConfig") or {}).get("responseModalities") or [])
        text, responses = gemini_last(body)
        if "AUDIO" in [str(x).upper() for x in modalities]:
            return self.gemini_tts(text)
        parts = self.gemini_parts(text, responses, gemini_tools(body))
        if verb == "generateContent":
            return self.send(200, {"candidates": [{"content": {"role": "model", "parts": parts},
                                                   "finishReason": "STOP"}], "modelVersion": model})

        def events():
            for part in parts:
                pieces = chunks(part["text"]) if "text" in part else [None]
                for piece in pieces:
                    one = {"text": piece} if piece is not None else part
                    yield None, {"candidates": [{"content": {"role": "model", "parts": [one]}}],
                                 "modelVersion": model}
            yield None, {"candidates": [{"content": {"role": "model", "parts": [{"text": ""}]},
                                         "finishReason": "STOP"}], "modelVersion": model}
        self.sse(events())

    def gemini_parts(self, text, responses, decls):
        if responses:
            r = responses[-1]
            return [{"text": f"Done: {r.get('name', '')} returned {json.dumps(r.get('response', {}))[:300]}"}]
        tool = named_tool(text, decls)
        if tool:
            return [{"functionCall": {"name": tool["name"], "args": tool_args(tool, text)}}]
        return [{"text": answer(text)}]

    def gemini_tts(self, text):
        pcm = speak_pcm(text, 24000)
        step = 24000  # half a second of 16-bit samples per event

        def events():
            for i in range(0, len(pcm), step):
                yield None, {"candidates": [{"content": {"role": "model", "parts": [{"inlineData": {
                    "mimeType": "audio/L16;codec=pcm;rate=24000",
                    "data": base64.b64encode(pcm[i:i + step]).decode("ascii")}}]}}]}
            yield None, {"candidates": [{"content": {"role": "model", "parts": []}, "finishReason": "STOP"}]}
        self.sse(events())

    # ── OpenAI-compatible (OpenAI, Groq, Gemini's openai path, presets) ─────────────────────
    def openai(self, method, p):
        if p == "/models" and method == "GET":
            ids = {"api.groq.com": ["llama-3.3-70b-versatile", "openai/gpt-oss-120b", "whisper-large-v3-turbo"],
                   "generativelanguage.googleapis.com": ["gemini-2.5-flash"]}.get(
                self.host, ["gpt-4.1-mini", "gpt-4.1", "gpt-4o-mini"])
            return self.send(200, {"object": "list", "data": [{"id": i, "object": "model", "owned_by": self.host}
                                                              for i in ids]})
        if method != "POST":
            return self.not_found()
        if p == "/audio/transcriptions":
            return self.transcribe()
        body = self.body_json()
        if body is None:
            return self.bad("body is not JSON")
        if p == "/chat/completions":
            return self.chat(body)
        if p == "/responses":
            return self.responses_api(body)
        return self.not_found()

    def chat(self, body):
        model = body.get("model") or "stand-in"
        msgs = body.get("messages") or []
        last = msgs[-1] if msgs else {}
        if last.get("role") == "tool":
            text, call = f"Done: tool returned {chat_text(last.get('content'))[:300]}", None
        else:
            asked = chat_text(last.get("content"))
            tool = named_tool(asked, chat_tools(body))
            text, call = (None, tool and {"id": "call_" + hashlib.sha1(asked.encode()).hexdigest()[:12],
                                          "type": "function",
                                          "function": {"name": tool["name"],
                                                       "arguments": json.dumps(tool_args(tool, asked))}})
            if not call:
                system = chat_text(msgs[0].get("content")) if msgs and msgs[0].get("role") == "system" else ""
                text = rule_reply(system, asked) if "TRIGGER values:" in system else answer(asked)
        if not body.get("stream"):
            msg = {"role": "assistant", "content": text}
            if call:
                msg["tool_calls"] = [call]
            return self.send(200, {"id": "chatcmpl-standin", "object": "chat.completion", "model": model,
                                   "choices": [{"index": 0, "message": msg,
                                                "finish_reason": "tool_calls" if call else "stop"}]})

        def events():
            base = {"id": "chatcmpl-standin", "object": "chat.completion.chunk", "model": model}
            if text:
                for piece in chunks(text):
                    yield None, dict(base, choices=[{"index": 0, "delta": {"content": piece}}])
            if call:
                yield None, dict(base, choices=[{"index": 0, "delta": {"tool_calls": [dict(call, index=0)]}}])
            yield None, dict(base, choices=[{"index": 0, "delta": {}, "finish_reason": "tool_calls" if call else "stop"}])
            yield None, "[DONE]"
        self.sse(events())

    def responses_api(self, body):
        model = body.get("model") or "stand-in"
        items = body.get("input")
        if isinstance(items, str):
            items = [{"role": "user", "content": items}]
        last = (items or [{}])[-1]
        output = []
        if last.get("type") == "function_call_output":
            text = f"Done: tool returned {str(last.get('output', ''))[:300]}"
        else:
            asked = chat_text(last.get("content"))
            tool = named_tool(asked, chat_tools(body))
            text = None if tool else answer(asked)
            if tool:
                output.append({"type": "function_call", "id": "fc_standin", "status": "completed",
                               "call_id": "call_" + hashlib.sha1(asked.encode()).hexdigest()[:12],
                               "name": tool["name"], "arguments": json.dumps(tool_args(tool, asked))})
        if text:
            output.append({"type": "message", "id": "msg_standin", "role": "assistant", "status": "completed",
                           "content": [{"type": "output_text", "text": text, "annotations": []}]})
        final = {"id": "resp_standin", "object": "response", "status": "completed", "model": model,
                 "output": output}
        if not body.get("stream"):
            return self.send(200, final)

        def events():
            yield "response.created", {"type": "response.created", "response": dict(final, status="in_progress", output=[])}
            for piece in chunks(text or ""):
                if piece:
                    yield "response.output_text.delta", {"type": "response.output_text.delta", "delta": piece}
            yield "response.completed", {"type": "response.completed", "response": final}
        self.sse(events())

    def transcribe(self):
        ctype = self.headers.get("Content-Type", "")
        m = re.search(r"boundary=([^;]+)", ctype)
        if not m:
            return self.bad("multipart body expected")
        raw = self.body_bytes()
        fields, audio = {}, None
        for part in raw.split(b"--" + m.group(1).strip('"').encode()):
            head, _, data = part.partition(b"\r\n\r\n")
            name = re.search(rb'name="([^"]+)"', head)
            if not name:
                continue
            data = data[:-2] if data.endswith(b"\r\n") else data
            if b"filename=" in head:
                audio = data
            else:
                fields[name.group(1).decode()] = data.decode("utf-8", "replace")
        if audio is None:
            return self.bad("no file part")
        try:
            with wave.open(io.BytesIO(audio), "rb") as w:
                rate, frames = w.getframerate(), w.readframes(w.getnframes())
        except (wave.Error, EOFError):
            return self.bad("file is not a WAV")
        n = len(frames) // 2
        samples = struct.unpack("<%dh" % n, frames[: n * 2]) if n else ()
        rms = (sum(s * s for s in samples) / n) ** 0.5 if n else 0.0
        # No speech recogniser is available here: the "transcript" only tells what the audio was
        # (its length and loudness). Near-silence gives an empty text, as a recogniser would.
        text = "" if rms < 100 else f"Heard {n / rate:.1f} seconds of audio (level {int(rms)})"
        self.send(200, {"text": text, "language": fields.get("language", "")})

    # ── speech ──────────────────────────────────────────────────────────────────────────────
    def eleven(self, method, p):
        if method == "GET" and p == "/v1/voices":
            return self.send(200, {"voices": [
                {"voice_id": "JBFqnCBsd6RMkjVDRZzb", "name": "George", "category": "premade",
                 "labels": {"language": "en", "gender": "male"}},
                {"voice_id": "EXAVITQu4vr4xnSDxMaL", "name": "Sarah", "category": "premade",
                 "labels": {"language": "en", "gender": "female"}}]})
        m = re.match(r"^/v1/text-to-speech/([^/]+)(/stream)?$", p)
        if method != "POST" or not m:
            return self.not_found()
        body = self.body_json() or {}
        text = body.get("text") or ""
        if not self.headers.get("xi-api-key"):
            return self.send(401, {"detail": {"status": "invalid_api_key", "message": "missing xi-api-key"}})
        fmt = (self.query.get("output_format") or ["mp3_44100_128"])[0]
        kind, _, rest = fmt.partition("_")
        rate = int(rest.split("_")[0]) if rest.split("_")[0].isdigit() else 0
        if kind == "pcm" and rate:
            return self.send(200, speak_pcm(text, rate, body.get("language_code")), "audio/pcm")
        if kind == "mp3" and rate:
            mp3 = mp3_bytes(speak_pcm(text, rate, body.get("language_code")), rate)
            if mp3 is not None:
                return self.send(200, mp3, "audio/mpeg")
        self.send(400, {"detail": {"status": "invalid_output_format",
                                   "message": f"output_format {fmt} is not available on this stand-in"}})

    def cartesia(self, method, p):
        if method == "GET" and p == "/voices":
            lang = (self.query.get("language") or ["en"])[0]
            return self.send(200, {"data": [{"id": f"standin-{lang}-{i}", "name": f"Stand-in {lang} {i}",
                                             "language": lang} for i in (1, 2)]})
        if method != "POST" or p != "/tts/sse":
            return self.not_found()
        body = self.body_json() or {}
        fmt = body.get("output_format") or {}
        if fmt.get("encoding") != "pcm_s16le":
            return self.bad("only pcm_s16le is served by this stand-in")
        rate = int(fmt.get("sample_rate") or 24000)
        pcm = speak_pcm(body.get("transcript") or "", rate, body.get("language"))
        step = rate  # half a second per event

        def events():
            for i in range(0, len(pcm), step):
                yield None, {"type": "chunk", "data": base64.b64encode(pcm[i:i + step]).decode("ascii"),
                             "done": False, "status_code": 206}
            yield None, {"type": "done", "done": True, "status_code": 200}
        self.sse(events())

    # ── search and media ────────────────────────────────────────────────────────────────────
    def search(self, method, p):
        if method not in ("GET", "POST") or p not in ("/html/", "/html", "/"):
            return self.not_found()
        if method == "POST":
            self.query = urllib.parse.parse_qs(self.body_bytes().decode())
        q = (self.query.get("q") or [""])[0]
        rows = []
        for i, w in enumerate(words_of(q)[:5] or ["query"]):
            target = f"https://{w.lower()}.example.org/{i + 1}?q={urllib.parse.quote(q)}"
            href = "//duckduckgo.com/l/?uddg=" + urllib.parse.quote(target, safe="") + "&rut=standin"
            rows.append(
                f'<div class="result results_links web-result"><h2 class="result__title">'
                f'<a rel="nofollow" class="result__a" href="{html.escape(href)}">'
                f'<b>{html.escape(w)}</b> - result {i + 1} for {html.escape(q)}</a></h2>'
                f'<a class="result__snippet" href="{html.escape(href)}">Stand-in result about '
                f'<b>{html.escape(w)}</b>, built from the query &quot;{html.escape(q)}&quot;.</a></div>')
        page = (f"<!DOCTYPE html><html><head><title>{html.escape(q)} at DuckDuckGo</title></head>"
                f"<body><div id=\"links\">{''.join(rows)}</div></body></html>")
        self.send(200, page, "text/html; charset=UTF-8")

    def audio_file(self, name, head=False):
        """A small WAV (or mp3 where named so and lame is there) saying the file's own name."""
        words = re.sub(r"[_\-.%]+|\d+", " ", urllib.parse.unquote(name.rsplit("/", 1)[-1].rsplit(".", 1)[0]))
        pcm = speak_pcm(words.strip() or "sound", ESPEAK_RATE)
        if name.lower().endswith(".mp3"):
            data = mp3_bytes(pcm, ESPEAK_RATE)
            if data is None:
                return self.not_found()
            return self.send(200, data, "audio/mpeg")
        if name.lower().endswith(".wav"):
            return self.send(200, wav_bytes(pcm, ESPEAK_RATE), "audio/wav")
        return self.not_found()

    def ident(self, q):
        return "standin-" + ("-".join(w.lower() for w in words_of(q)[:4]) or "sound")

    def archive(self, method, p):
        if method != "GET":
            return self.not_found()
        if p == "/advancedsearch.php":
            q = (self.query.get("q") or [""])[0]
            asked = re.sub(r"\) AND mediatype:.*$", "", q).lstrip("(")
            ident = self.ident(asked)
            return self.send(200, {"responseHeader": {"status": 0}, "response": {"numFound": 1, "start": 0, "docs": [
                {"identifier": ident, "title": f"{asked} (stand-in recording)",
                 "description": f"Stand-in recording for \"{asked}\", made locally by espeak-ng."}]}})
        m = re.match(r"^/metadata/([^/]+)$", p)
        if m:
            ident = urllib.parse.unquote(m.group(1))
            # archive.org items are taken only with an mp3 or ogg file; mp3 needs lame.
            ext = "mp3" if shutil.which("lame") else "wav"
            return self.send(200, {"metadata": {"identifier": ident},
                                   "files": [{"name": f"{ident}.{ext}", "format": ext.upper()}]})
        if p.startswith("/download/"):
            return self.audio_file(p)
        self.not_found()

    def wikimedia(self, method, p):
        if method != "GET":
            return self.not_found()
        if self.host == "upload.wikimedia.org":
            return self.audio_file(p)
        if p != "/w/api.php":
            return self.not_found()
        q = re.sub(r"\s*filetype:\w+", "", (self.query.get("gsrsearch") or [""])[0]).strip()
        name = "_".join(w.capitalize() for w in words_of(q)[:4]) or "Sound"
        digest = hashlib.md5(f"{name}_recording.wav".encode()).hexdigest()
        url = f"https://upload.wikimedia.org/wikipedia/commons/{digest[0]}/{digest[:2]}/{name}_recording.wav"
        meta = {"ImageDescription": {"value": f"Stand-in recording for \"{q}\", made locally by espeak-ng."},
                "LicenseShortName": {"value": "Public domain"}, "Artist": {"value": "Stand-in recorder"}}
        self.send(200, {"batchcomplete": "", "query": {"pages": {"-1": {
            "ns": 6, "title": f"File:{name}_recording.wav",
            "imageinfo": [{"url": url, "extmetadata": meta}]}}}})

    def nasa(self, method, p):
        if method != "GET":
            return self.not_found()
        if self.host == "images-api.nasa.gov" and p == "/search":
            q = (self.query.get("q") or [""])[0]
            ident = self.ident(q)
            return self.send(200, {"collection": {"version": "1.0", "items": [{
                "href": f"https://images-assets.nasa.gov/audio/{ident}/collection.json",
                "data": [{"nasa_id": ident, "media_type": "audio", "title": f"{q} (stand-in audio recording)",
                          "description": f"Stand-in recording for \"{q}\", made locally by espeak-ng."}]}]}})
        m = re.match(r"^/audio/([^/]+)/collection\.json$", p)
        if self.host == "images-assets.nasa.gov" and m:
            return self.send(200, [f"http://images-assets.nasa.gov/audio/{m.group(1)}/{m.group(1)}~orig.wav"])
        if self.host == "images-assets.nasa.gov" and p.startswith("/audio/"):
            return self.audio_file(p)
        self.not_found()

    def chandra(self, method, p):
        m = re.match(r"^/sound/([\w-]+)\.(html|wav)$", p)
        if method != "GET" or not m:
            return self.not_found()
        page, ext = m.groups()
        if ext == "wav":
            return self.audio_file(p)
        self.send(200, f"<html><body><h1>{html.escape(page)} sonification (stand-in)</h1>"
                       f"<a href=\"{page}_sonification.wav\">audio</a></body></html>", "text/html")

    # ── lists and posts ─────────────────────────────────────────────────────────────────────
    def filter_list(self, p):
        """A small filter list in Adblock Plus syntax (the form the lists are asked in), its
        domains built from the list's own host and path under the reserved .test name."""
        slug = re.sub(r"[^a-z0-9]+", "-", (self.host + p).lower()).strip("-")
        lines = [f"! Title: stand-in for {self.host}{p}", "! Expires: 7 days", f"! Homepage: https://{self.host}/"]
        lines += [f"||ad{i}.{slug}.test^" for i in range(1000)]
        lines += [f"##.standin-{slug}-banner", f"@@||ok.{slug}.test^"]
        self.send(200, "\n".join(lines) + "\n", "text/plain; charset=utf-8")

    def ntfy(self, method, p):
        topic = p.strip("/")
        if method != "POST" or not re.match(r"^[\w-]{1,64}$", topic):
            return self.not_found()
        message = self.body_bytes().decode("utf-8", "replace")
        self.send(200, {"id": hashlib.sha1(message.encode()).hexdigest()[:12], "time": int(time.time()),
                        "event": "message", "topic": topic, "title": self.headers.get("Title", ""),
                        "message": message[:4096]})

    # ── Gemini Live over WebSocket ──────────────────────────────────────────────────────────
    def live(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.close_connection = True
        tools, heard = [], bytearray()
        # Automatic activity detection (the service's default): an utterance ends after
        # silenceDurationMs of quiet audio that follows speech.
        vad, spoke, quiet_ms = None, False, 0
        while True:
            frame = self.ws_read()
            if frame is None:
                return
            op, data = frame
            if op == 8:
                self.ws_send(data[:2] or struct.pack(">H", 1000), 8)
                return
            if op == 9:
                self.ws_send(data, 10)
                continue
            if op not in (1, 2):
                continue
            try:
                msg = json.loads(data.decode("utf-8"))
            except ValueError:
                self.ws_json({"error": {"message": "bad json"}})
                continue
            if "setup" in msg:
                for t in msg["setup"].get("tools") or []:
                    tools += t.get("functionDeclarations") or []
                aad = (msg["setup"].get("realtimeInputConfig") or {}).get("automaticActivityDetection") or {}
                vad = None if aad.get("disabled") else int(aad.get("silenceDurationMs") or 500)
                self.ws_json({"setupComplete": {}})
            elif "clientContent" in msg:
                turns = msg["clientContent"].get("turns") or []
                text = " ".join(p.get("text", "") for t in turns[-1:] for p in t.get("parts", []))
                if msg["clientContent"].get("turnComplete"):
                    self.live_reply(text, tools)
            elif "realtimeInput" in msg:
                ri = msg["realtimeInput"]
                if "text" in ri:
                    self.live_reply(ri["text"], tools)
                elif "audio" in ri:
                    chunk = base64.b64decode(ri["audio"].get("data", ""))
                    heard += chunk
                    if vad is not None and len(chunk) >= 2:
                        n = len(chunk) // 2
                        s = struct.unpack("<%dh" % n, chunk[:n * 2])
                        loud = (sum(x * x for x in s) / n) ** 0.5 > 500  # about -36 dBFS
                        if loud:
                            spoke, quiet_ms = True, 0
                        elif spoke:
                            quiet_ms += n * 1000 // 16000
                            if quiet_ms >= vad:
                                said = f"{len(heard) / 32000:.1f} seconds of audio"
                                self.ws_json({"serverContent": {"inputTranscription": {"text": said}}})
                                self.live_reply(said, tools)
                                heard.clear()
                                spoke, quiet_ms = False, 0
                        else:
                            heard.clear()
                elif "activityEnd" in ri or ri.get("audioStreamEnd"):
                    if heard:
                        # No recogniser here: what was "heard" is the audio's length.
                        said = f"{len(heard) / 32000:.1f} seconds of audio"
                        self.ws_json({"serverContent": {"inputTranscription": {"text": said}}})
                        self.live_reply(said, tools)
                        heard.clear()
            elif "toolResponse" in msg:
                fr = msg["toolResponse"].get("functionResponses") or []
                names = ", ".join(f.get("name", "") for f in fr)
                self.live_reply(f"done with {names}", [], prefix="")

    def live_reply(self, text, tools, prefix=None):
        tool = named_tool(text, tools)
        if tool:
            return self.ws_json({"toolCall": {"functionCalls": [
                {"id": "fc-" + hashlib.sha1(text.encode()).hexdigest()[:8], "name": tool["name"],
                 "args": tool_args(tool, text)}]}})
        reply = answer(text) if prefix is None else text
        pcm = speak_pcm(reply, 24000)
        self.ws_json({"serverContent": {"outputTranscription": {"text": reply}}})
        for i in range(0, len(pcm), 24000):
            self.ws_json({"serverContent": {"modelTurn": {"parts": [{"inlineData": {
                "mimeType": "audio/pcm;rate=24000", "data": base64.b64encode(pcm[i:i + 24000]).decode("ascii")}}]}}})
        self.ws_json({"serverContent": {"turnComplete": True}})

    def ws_frame(self):
        """One raw frame: (fin, opcode, unmasked payload), or None when the socket ends."""
        head = self.rfile.read(2)
        if len(head) < 2:
            return None
        n = head[1] & 0x7F
        if n == 126:
            n = struct.unpack(">H", self.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.rfile.read(8))[0]
        mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = bytearray(self.rfile.read(n))
        for i in range(len(data)):
            data[i] ^= mask[i % 4]
        return bool(head[0] & 0x80), head[0] & 0x0F, bytes(data)

    def ws_read(self):
        """One message (opcode, payload), continuation frames joined; None when the socket ends."""
        try:
            first = self.ws_frame()
            if first is None:
                return None
            fin, op, data = first
            while not fin:
                more = self.ws_frame()
                if more is None:
                    return None
                fin, _, part = more
                data += part
            return op, data
        except (OSError, struct.error):
            return None

    def ws_send(self, data, op=1):
        n = len(data)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else
                                     bytes([126]) + struct.pack(">H", n) if n < 65536 else
                                     bytes([127]) + struct.pack(">Q", n))
        self.wfile.write(head + data)
        self.wfile.flush()

    def ws_json(self, obj):
        self.ws_send(json.dumps(obj).encode("utf-8"), 1)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
