# Example HTTP services for examples/velocity.js: python3 examples/velocity/services.py 9181
import http.server, sys
class Services(http.server.BaseHTTPRequestHandler):
    def send(self, body, ctype):
        self.send_response(200); self.send_header('Content-Type', ctype); self.send_header('Content-Length', str(len(body))); self.end_headers(); self.wfile.write(body)
    def do_GET(self):
        city = self.path.split('city=')[1] if 'city=' in self.path else ''
        if self.path.startswith('/json'): self.send(('{"city": "%s", "temp": 21.5}' % city).encode(), 'application/json')
        elif self.path.startswith('/xml'): self.send(b'<weather><city>Paris</city><temp>19</temp></weather>', 'text/xml')
        elif self.path.startswith('/text'): self.send(b'hello there', 'text/plain')
        elif self.path.startswith('/bin'): self.send(bytes([0, 1, 2, 250]), 'application/octet-stream')
        else: self.send_error(404)
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        self.send(('%s, %d bytes, auth %s' % (self.headers['Content-Type'].split(';')[0], len(body), self.headers['Authorization'])).encode(), 'text/plain')
http.server.HTTPServer(('127.0.0.1', int(sys.argv[1])), Services).serve_forever()
