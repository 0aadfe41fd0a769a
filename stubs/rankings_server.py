#!/usr/bin/env python3
"""Stand-in for the game's rankings server, for trying the game and for its tests.

An HTTP server on localhost (python3's standard library only). ChoiceScreen asks for lists by
query parameters, l=<list>,<most rows>[,<argument>], in the order it reads them back. The answer
is UTF-8 lines: the format number 3, one line per list asked (its strings, tab-separated), the
message, then "end". The lists come from rankings.txt beside this file (see its header), keyed
by <list> or <list>.<argument>.

  python3 stubs/rankings_server.py [--port 8089] [--status CODE] [--cut BYTES] [--data FILE]

--status answers every request with that code; --cut sends only the first BYTES of the body
(with the whole body's Content-Length), to try the game's error paths.
"""
import argparse
import datetime
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def load(path):
    """rankings.txt: {key: {"head": [...], "top": [rows], "near": [rows], "you": index}}."""
    lists, message = {}, ""
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            key, kind, *fields = line.split("\t")
            if key == "message":
                message = kind
                continue
            entry = lists.setdefault(key, {"head": [], "top": [], "near": [], "you": 0})
            if kind == "head":
                entry["head"] = fields
            elif kind == "you":
                entry["you"] = len(entry["near"])
                entry["near"].append(fields)
            else:
                entry[kind].append(fields)
    return lists, message


def list_line(entry, most):
    """The strings openList reads: total and headings, the top block with its count, then the
    count of the block round the player, pageItem (total less the player's row in that block,
    so the page opens at it) and its rows, each with a mark (1 for the player's row)."""
    total = int(entry["head"][0])
    top, near = entry["top"][:most], entry["near"][:most]
    you = min(entry["you"], len(near) - 1)
    out = entry["head"] + [str(len(top))]
    for row in top:
        out += row
    out += [str(len(near)), str(total - you)]
    for i, row in enumerate(near):
        out += row + ["1" if i == you else "0"]
    return "\t".join(out)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        opts = self.server.opts
        if opts.status:
            return self.send(opts.status, "error\n")
        lists, message = load(opts.data)
        asked = []
        for value in parse_qs(urlparse(self.path).query).get("l", []):
            f = value.split(",")
            if len(f) < 2 or not f[1].isdigit():
                return self.send(400, "bad list %s\n" % value)
            asked.append((".".join([f[0]] + f[2:]), int(f[1])))
        if not asked:
            return self.send(400, "no lists asked\n")
        if any(key not in lists for key, _ in asked):
            return self.send(404, "unknown list\n")
        players = lists[asked[0][0]]["head"][0]
        text = message.format(date=datetime.date.today().strftime("%d %b %Y"), players=players)
        lines = [list_line(lists[key], most) for key, most in asked]
        body = "\n".join(["3"] + lines + [text, "end"]) + "\n"
        self.send(200, body)

    def send(self, code, body):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data[: self.server.opts.cut] if self.server.opts.cut else data)
        self.close_connection = True

    def log_message(self, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Stand-in rankings server")
    p.add_argument("--port", type=int, default=8089)
    p.add_argument("--status", type=int, default=0)
    p.add_argument("--cut", type=int, default=0)
    p.add_argument("--data", default=os.path.join(here, "rankings.txt"))
    opts = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    server.opts = opts
    print("rankings stand-in on http://localhost:%d/rank" % opts.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
