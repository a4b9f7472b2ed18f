#!/usr/bin/env python3
"""Stand-in for the Kernel API that the plugin's tasks call; the real server can't be had here.

A small working replacement, standard library only, listening on 127.0.0.1:
    python3 stubs/kernel_api.py <port>
It keeps its tenants in memory (lost when it stops) and works from what it is sent:
  POST /config/createTenant                  bundle zip -> new tenant, {"locator": "<uuid>"}
  GET  /config/<locator>/developer/download  zip: config/currentlyDeployed/, config/lastUploaded/,
                                             and a data model jar made from the deployed bundle
  POST /config/<locator>/developer/build     bundle zip becomes the last uploaded -> zip with its jar
  POST /config/<locator>/deployments/deploy[?overwrite=true|false]
                                             overwrite: replace the deployed config, else lay the
                                             bundle's files over it; it also becomes the last uploaded
Every request needs "Authorization: Bearer SOCP_" plus 26 letters or digits (else 401).
Errors are JSON bodies.
"""
import io
import json
import re
import sys
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKEN = re.compile(r"Bearer SOCP_[A-Za-z0-9]{26}")
TENANTS = {}  # locator -> {"deployed": {path: bytes}, "lastUploaded": {path: bytes}}


class BadRequest(Exception):
    pass


def read_bundle(body):
    """Returns the bundle's files; a body that is no zip, or a *.json entry that does not parse, is refused."""
    try:
        with zipfile.ZipFile(io.BytesIO(body)) as archive:
            files = {i.filename: archive.read(i) for i in archive.infolist() if not i.is_dir()}
    except zipfile.BadZipFile:
        raise BadRequest("the request body is not a zip archive")
    broken = []
    for name, data in files.items():
        if name.endswith(".json"):
            try:
                json.loads(data.decode("utf-8"))
            except ValueError:
                broken.append(name)
    if broken:
        raise BadRequest("invalid JSON in: " + ", ".join(sorted(broken)))
    return files


def zip_bytes(entries):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as archive:
        for name, data in entries.items():
            archive.writestr(name, data)
    return out.getvalue()


def datamodel_jar(files):
    """A jar made from the bundle's JSON files: a manifest and the files under model/."""
    models = {"model/" + name: data for name, data in sorted(files.items()) if name.endswith(".json")}
    manifest = "Manifest-Version: 1.0\r\nCreated-By: Kernel API stand-in\r\nModel-Files: %d\r\n\r\n" % len(models)
    return zip_bytes({"META-INF/MANIFEST.MF": manifest, **models})


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_call(self, method):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not TOKEN.fullmatch(self.headers.get("Authorization") or ""):
            return self.send(401, {"error": "Unauthorized", "message": "a valid personal access token is required"})
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        try:
            if method == "POST" and parts == ["config", "createTenant"]:
                files = read_bundle(body)
                locator = str(uuid.uuid4())
                TENANTS[locator] = {"deployed": dict(files), "lastUploaded": dict(files)}
                return self.send(200, {"locator": locator})
            if len(parts) < 4 or parts[0] != "config":
                return self.send(404, {"error": "Not Found", "message": "no such endpoint: " + url.path})
            tenant = TENANTS.get(parts[1])
            route = (method, parts[2], parts[3])
            if route not in {("GET", "developer", "download"), ("POST", "developer", "build"),
                             ("POST", "deployments", "deploy")} or len(parts) != 4:
                return self.send(404, {"error": "Not Found", "message": "no such endpoint: " + url.path})
            if tenant is None:
                return self.send(404, {"error": "Not Found", "message": "unknown tenant: " + parts[1]})
            if route[2] == "download":
                entries = {"config/currentlyDeployed/" + n: d for n, d in tenant["deployed"].items()}
                entries.update({"config/lastUploaded/" + n: d for n, d in tenant["lastUploaded"].items()})
                entries["tenant-datamodel.jar"] = datamodel_jar(tenant["deployed"])
                return self.send(200, zip_bytes(entries), "application/zip")
            files = read_bundle(body)
            tenant["lastUploaded"] = files
            if route[2] == "build":
                return self.send(200, zip_bytes({"reference-datamodel.jar": datamodel_jar(files)}), "application/zip")
            if parse_qs(url.query).get("overwrite", ["false"])[0] == "true":
                tenant["deployed"] = dict(files)
            else:
                tenant["deployed"].update(files)
            return self.send(200, {"locator": parts[1], "deployed": sorted(tenant["deployed"])})
        except BadRequest as e:
            return self.send(400, {"error": "Bad Request", "message": str(e)})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("Kernel API stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
