#!/usr/bin/env python3
"""Stand-in for GarmeDor's outside servers, which are not to be had here; localhost only.
Replaces: the remote files (GET/PUT /files/NAME, kept in the data folder), the licence server
(POST /license: always refuses), the feedback address (POST /feedback: appended to feedback.txt in
the data folder) and the update check (GET /version: the content of --version-file, 404 without).
Usage: python3 stubs/server.py [PORT (default 8765, 0 = any; the port is printed)] [--data DIR]
       [--version-file FILE]"""
import argparse, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

p = argparse.ArgumentParser()
p.add_argument('port', nargs='?', type=int, default=8765)
p.add_argument('--data', default='.')
p.add_argument('--version-file')
args = p.parse_args()
os.makedirs(args.data, exist_ok=True)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=b''):
        self.send_response(code)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0)))

    def file(self):
        name = os.path.basename(unquote(self.path[7:])) if self.path.startswith('/files/') else ''
        return os.path.join(args.data, name) if name else None

    def do_GET(self):
        path = args.version_file if self.path == '/version' else self.file()
        if path and os.path.isfile(path):
            with open(path, 'rb') as f:
                self.answer(200, f.read())
        else:
            self.answer(404, b'Not found')

    def do_PUT(self):
        path, data = self.file(), self.body()
        if not path:
            return self.answer(404, b'Not found')
        with open(path, 'wb') as f:
            f.write(data)
        self.answer(200)

    def do_POST(self):
        data = self.body()
        if self.path == '/license':
            self.answer(403, b'This licence key is not valid.')
        elif self.path == '/feedback':
            with open(os.path.join(args.data, 'feedback.txt'), 'ab') as f:
                f.write(data + b'\n')
            self.answer(200)
        else:
            self.answer(404, b'Not found')


server = ThreadingHTTPServer(('localhost', args.port), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
