#!/usr/bin/env python3
"""STAND-IN for the TV box (a device we don't have). It plays the box's side of the app's
protocols, from the state file it is given, and changes that state as the app asks:

- UDP 53456: answers a search (0x701) with "ip@#@name" and a device check (0x601) with a device
  check; prints every other message decoded, one line each.
- HTTP 36663: GET /<name>?<params> answered {"status":2000,"content":...}; POST /postString
  (launcher requests by opId, OTA requests by action, the gallery's count); POST /postData (an
  uploaded image, stored under --uploads); GET /getimagefile?path= (a file, or a folder as a zip).
- Pushes to the phone's port 36666 where a box sends them: a Wi-Fi connect result, a Bluetooth
  connect, a launcher state change.
- POST /_standin/launcher {fields} (change the launcher state and push it), POST
  /_standin/push {"id","action","userInfo",["form":true]} (push as the box would) and POST
  /_standin/reset {overrides} (back to the state file, with overrides merged in; "silent": true
  answers no search and no device check, as a box that is off; "fileDelay": seconds before a
  file is served, as over a slow network) play what happens around the
  box; they are this stand-in's, not the box's.

    box_standin.py --state stubs/box_state.json --ip 10.77.0.2 [--uploads DIR]
"""
import argparse, copy, io, json, os, socket, struct, sys, threading, time, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse
from urllib.request import urlopen

parser = argparse.ArgumentParser()
parser.add_argument("--state", required=True)
parser.add_argument("--ip", required=True, help="the box's own address, given in search replies")
parser.add_argument("--uploads", default="/tmp/box-uploads")
parser.add_argument("--phone-port", type=int, default=36666)
args = parser.parse_args()

STATE_DIR = os.path.dirname(os.path.abspath(args.state))
with open(args.state) as f:
    INITIAL = json.load(f)
state = copy.deepcopy(INITIAL)
lock = threading.RLock()
phone = {"ip": None}
LAUNCHER = "com.gartalia.boxlauncher"


log_lock = threading.Lock()


def log(*parts):
    with log_lock:
        print(*parts, flush=True)


# ---------------------------------------------------------------- pushes to the phone
def push(pid, action, info, form=False, delay=0.5):
    def send():
        time.sleep(delay)
        if not phone["ip"]:
            return
        user = json.dumps(info) if info is not None else None
        if form:
            query = "id=%s&action=%s" % (pid, action) + ("&userInfo=" + user if user else "")
        else:
            body = {"id": pid, "action": action}
            if user is not None:
                body["userInfo"] = user
            query = json.dumps(body)
        url = "http://%s:%d/?%s" % (phone["ip"], args.phone_port, quote(query, safe=""))
        try:
            urlopen(url, timeout=5).read()
            log("PUSH", pid, action, user or "")
        except Exception as e:
            log("PUSH failed", pid, action, e)
    threading.Thread(target=send, daemon=True).start()


def launcher_state():
    with lock:
        s = dict(state["launcher"])
    s.update(opId=11, errCode="0")
    return s


def push_launcher():
    push(LAUNCHER, "lauchermsg_launchersend", launcher_state())


# ---------------------------------------------------------------- Wi-Fi
def wifi():
    return state["wifi"]


def network_id(ssid):
    saved = wifi()["saved"]
    return str(saved[ssid]) if ssid in saved else None


def saved_ssid(network_id):
    """The saved network that keeps this id; ids stay as long as their network stays saved."""
    return next((s for s, i in wifi()["saved"].items() if str(i) == network_id), None)


def node(net):
    return {"ssid": net["ssid"], "bssid": net["bssid"], "rssi": net["rssi"],
            "encryption": net["encryption"], "networkId": network_id(net["ssid"])}


def find_net(ssid):
    return next((n for n in wifi()["scan"] if n["ssid"] == ssid), None)


def wifi_state():
    w = wifi()
    net = find_net(w["connected"]) if w["connected"] else None
    ap = dict(node(net), ip=args.ip) if net else None
    return {"wifiState": 3 if w["on"] else 1, "connectState": 2 if net else 0, "accessPoint": ap}


def connect(ssid, password=None):
    """The box leaves its network to try ssid; a wrong password leaves it unconnected."""
    net = find_net(ssid)
    wifi()["connected"] = None
    if net is None or (password is not None and password != net.get("password", "")):
        push("wifi", "connectFail", {"reason": 2 if net else 1, "ssid": ssid})
        return
    saved = wifi()["saved"]
    if ssid not in saved:
        saved[ssid] = max(saved.values(), default=0) + 1
    wifi()["connected"] = ssid
    push("wifi", "connected", {"ssid": ssid})


# ---------------------------------------------------------------- Bluetooth
def bt():
    return state["bluetooth"]


def device(d):
    return {"name": d["name"], "mac": d["mac"], "isProfileConnecting": d.get("connected", False)}


def find_dev(mac):
    return next((d for d in bt()["devices"] if d["mac"] == mac), None)


# ---------------------------------------------------------------- OTA
def ota_state():
    o = state["ota"]
    s = {"ota": "success", "CurOtaPackageVersion": o["installed"], "OtaPackageVersion": o["new"],
         "OtaPackageName": "update-%s.zip" % o["new"], "OtaPackageLength": str(o.get("length", 0)),
         "Description": o["notes"], "percent": str(o.get("percent", 0)) + "%", "rate": "0"}
    if not wifi()["connected"]:
        s["state"] = "Disconnect"
    elif o["installed"] == o["new"]:
        s["state"] = "NoUpdate"
    else:
        s["state"] = o["state"]
    return s


def download():
    for percent in range(0, 101, 10):
        time.sleep(0.6)
        with lock:
            if state["ota"]["state"] != "Loading":
                return
            state["ota"]["percent"] = percent
    with lock:
        state["ota"]["state"] = "Loaded"
    log("OTA downloaded", state["ota"]["new"])


def install():
    time.sleep(1)
    with lock:
        state["ota"].update(installed=state["ota"]["new"], state="NoUpdate", percent=0)
    log("OTA installed", state["ota"]["new"])


def ota(action):
    o = state["ota"]
    if action == "ReqState":
        return ota_state()
    if action == "ReqPkgInfo":
        s = ota_state()
        s.pop("state")
        return s
    if action == "ReqStartLoad":
        current = ota_state()["state"]
        if current not in ("Update", "Stopped"):
            return {"ota": "failure", "error": "no update to download (%s)" % current}
        o["state"] = "Loading"
        threading.Thread(target=download, daemon=True).start()
        return {"ota": "success"}
    if action == "ReqInstallPkg":
        if o["state"] != "Loaded":
            return {"ota": "failure", "error": "nothing downloaded"}
        o["state"] = "checking_pgk"
        threading.Thread(target=install, daemon=True).start()
        return {"ota": "success"}
    return {"ota": "failure", "error": "unknown action " + action}


# ---------------------------------------------------------------- launcher requests
def launcher(req):
    l = state["launcher"]
    op = req.get("opId")
    if op == 10:
        log("LAUNCHER state", state["launcher"]["cuApp"])
        return launcher_state()
    if op == 160 and req.get("opType") == 9:
        l["trackState"] = int(req.get("opArgv", 0))
        log("LAUNCHER eye track", l["trackState"])
    elif op == 180:
        l["playDe"], l["cacheDe"] = req["playDe"], req["cacheDe"]
        log("LAUNCHER definition play", l["playDe"], "download", l["cacheDe"])
    elif op == 90:
        log("LAUNCHER exit game", req.get("packagename"))
        l.update(cuApp=LAUNCHER, appType=0)
        push_launcher()
    else:
        return {"opId": op, "errCode": "1", "errMsg": "unknown request"}
    return {"opId": op, "errCode": "0"}


# ---------------------------------------------------------------- HTTP GET names
def get(name, q):
    w, b = wifi(), bt()
    one = lambda key: q.get(key, [""])[0]
    if name == "getwifistate":
        return wifi_state()
    if name == "getscanwifilist":
        return [node(n) for n in w["scan"]] if w["on"] else []
    if name == "getconfigurednetworks":
        return [{"ssid": s, "networkId": network_id(s)} for s in w["saved"]]
    if name == "configwifi":
        connect(one("ssid"), one("password"))
        return {}
    if name == "connectnetwork":
        ssid = saved_ssid(one("networkId"))
        if ssid:
            connect(ssid)
        return {}
    if name == "forgetnetwork":
        ssid = saved_ssid(one("networkId"))
        if ssid:
            del w["saved"][ssid]
            if w["connected"] == ssid:
                w["connected"] = None
                push("wifi", "connectFail", {"reason": 1, "ssid": ssid})
        return {}
    if name in ("openwifi", "closewifi"):
        w["on"] = name == "openwifi"
        if not w["on"]:
            w["connected"] = None
        return {}
    if name == "getVolumes":
        return {"Volumes": state["volume"]}
    if name == "setVolumes":
        state["volume"] = int(one("volumes"))
        return {"Volumes": state["volume"]}
    if name == "getBrightness":
        return {"Brightness": state["brightness"]}
    if name == "setBrightness":
        state["brightness"] = int(one("Brightness"))
        return {"Brightness": state["brightness"]}
    if name == "getbtstate":
        return {"btState": "stateOn" if b["on"] else "stateOff", "isscanbtfinish": True,
                "isProfileConnecting": any(d.get("connected") for d in b["devices"])}
    if name in ("openbt", "closebt"):
        b["on"] = name == "openbt"
        if not b["on"]:
            for d in b["devices"]:
                d["connected"] = False
        return {"openBTStatus" if b["on"] else "closeBTStatus": True}
    if name == "scanBTAndGetScanData":
        return [device(d) for d in b["devices"] if not d.get("bonded")] if b["on"] else []
    if name in ("getbtbondeddevices", "getbtscandata"):
        return [device(d) for d in b["devices"] if d.get("bonded")] if b["on"] else []
    if name == "choosebt":
        d = find_dev(one("mac"))
        if d and b["on"] and d.get("connectable", True):
            d.update(bonded=True, connected=True)
            push("BT", "Connected", {"name": d["name"], "mac": d["mac"], "isProfileConnecting": True})
        return {}
    if name == "removeBond":
        d = find_dev(one("mac"))
        if d:
            d.update(bonded=False, connected=False)
        return {}
    if name == "restoreToFactoryFully":
        state.clear()
        state.update(copy.deepcopy(INITIAL))
        log("FACTORY RESTORE")
        return {"restore": True}
    if name in ("enableVirtualJoystickSwitch", "disableVirtualJoystickSwitch"):
        state["virtualJoystick"] = name.startswith("enable")
        log("VIRTUAL JOYSTICK", "on" if state["virtualJoystick"] else "off")
        return {name: "true"}
    if name == "getVirtualJoystickSwitchState":
        return {name: "true" if state.get("virtualJoystick") else "false"}
    if name == "setTimeAndDate":
        state["time"] = {k: v[0] for k, v in q.items()}
        log("TIME", json.dumps(state["time"], sort_keys=True))
        return {}
    return None


def merge(base, overrides):
    for key, value in overrides.items():
        if isinstance(value, dict) and isinstance(base.get(key), dict):
            merge(base[key], value)
        else:
            base[key] = value
    return base


def file_bytes(path):
    local = state.get("files", {}).get(path)
    if local is None:
        return None
    local = os.path.join(STATE_DIR, local)
    if not os.path.isdir(local):
        with open(local, "rb") as f:
            return f.read()
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        top = os.path.dirname(local.rstrip("/"))
        for root, _, files in os.walk(local):
            z.writestr(os.path.relpath(root, top) + "/", "")  # a folder entry, as zip tools write
            for name in sorted(files):
                full = os.path.join(root, name)
                z.write(full, os.path.relpath(full, top))
    return buf.getvalue()


def form_fields(handler, body):
    ctype = handler.headers.get("Content-Type", "")
    if "multipart/form-data" in ctype:
        boundary = ctype.split("boundary=")[1].strip('"').encode()
        fields = {}
        for part in body.split(b"--" + boundary)[1:-1]:
            head, _, data = part.strip(b"\r\n").partition(b"\r\n\r\n")
            disp = head.decode("utf-8", "replace")
            name = disp.split('name="')[1].split('"')[0]
            filename = disp.split('filename="')[1].split('"')[0] if 'filename="' in disp else None
            fields[name] = (filename, data) if filename else data.decode("utf-8")
        return fields
    text = body.decode("utf-8")
    fields = {}
    for item in text.split("&"):
        key, _, value = item.partition("=")
        fields[key] = value
    return fields


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def answer(self, code, body, ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        name, q = url.path.strip("/"), parse_qs(url.query, keep_blank_values=True)
        if not self.client_address[0].startswith("127."):
            phone["ip"] = self.client_address[0]
        if name == "getimagefile":
            time.sleep(state.get("fileDelay", 0))
            data = file_bytes(q.get("path", [""])[0])
            log("FILE", q.get("path", [""])[0], "missing" if data is None else "%d bytes" % len(data))
            return self.answer(404, "") if data is None else self.answer(200, data, "application/zip")
        with lock:
            content = get(name, q)
        if content is None:
            return self.answer(404, {"status": 4040})
        log("GET", self.path)
        self.answer(200, {"status": 2000, "content": content})

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.client_address[0].startswith("127.") and not url.path.startswith("/_standin"):
            phone["ip"] = self.client_address[0]
        with lock:
            if url.path == "/_standin/launcher":
                state["launcher"].update(json.loads(body or b"{}"))
                push_launcher()
                return self.answer(200, launcher_state())
            if url.path == "/_standin/reset":
                state.clear()
                state.update(merge(copy.deepcopy(INITIAL), json.loads(body or b"{}")))
                log("RESET")
                return self.answer(200, {})
            if url.path == "/_standin/push":
                p = json.loads(body)
                push(p["id"], p["action"], p.get("userInfo"), p.get("form", False), delay=0)
                return self.answer(200, {})
            fields = form_fields(self, body)
            if url.path == "/postData":
                filename, data = fields["userData"]
                os.makedirs(args.uploads, exist_ok=True)
                path = os.path.join(args.uploads, filename)
                with open(path, "wb") as f:
                    f.write(data)
                log("GALLERY image", filename, len(data), "bytes stored at", path)
                return self.answer(200, {"status": 2000})
            if url.path != "/postString":
                return self.answer(404, "")
            if fields.get("id") == "OTA":
                result = ota(fields.get("action"))
                log("OTA", fields.get("action"), "->", result.get("state", result.get("ota")))
                return self.answer(200, result)
            if fields.get("id") == "com.gartalia.gallery":
                log("GALLERY", fields.get("action"), fields.get("userInfo"))
                return self.answer(200, {"status": 2000})
            result = launcher(json.loads(fields.get("userInfo", "{}")))
            return self.answer(200, result)


# ---------------------------------------------------------------- UDP
KEYS = {3: "HOME", 4: "BACK", 19: "DPAD_UP", 20: "DPAD_DOWN", 21: "DPAD_LEFT", 22: "DPAD_RIGHT",
        23: "DPAD_CENTER", 82: "MENU", 96: "BUTTON_A", 97: "BUTTON_B", 99: "BUTTON_X",
        100: "BUTTON_Y", 102: "BUTTON_L1", 103: "BUTTON_R1", 104: "BUTTON_L2", 105: "BUTTON_R2",
        108: "BUTTON_START", 109: "BUTTON_SELECT"}
AXES = {0: "X", 1: "Y", 11: "Z", 14: "RZ", 15: "HAT_X", 16: "HAT_Y"}


def decode(kind, p):
    if kind == 0x301:
        long_press, key, caps = struct.unpack(">BiB", p)
        return "SOFTKEY key=%d (%s) long=%d caps=%d" % (key, KEYS.get(key, "?"), long_press, caps)
    if kind == 0xB01:
        action, key = struct.unpack(">Hi", p)
        return "KEYEVENT action=%s key=%d (%s)" % ({0: "DOWN", 1: "UP"}.get(action, action), key, KEYS.get(key, "?"))
    if kind == 0xA01:
        parts = [struct.unpack(">Hf", p[i:i + 6]) for i in range(0, len(p), 6)]
        return "MOTIONEVENT " + " ".join("%s=%.2f" % (AXES.get(a, a), v) for a, v in parts)
    if kind == 0x201:
        mode, count, action, w, h = struct.unpack(">BBHHH", p[:8])
        pts = [struct.unpack(">Bff", p[8 + 9 * i:17 + 9 * i]) for i in range(count)]
        return "TOUCHEVENT %s action=%d screen=%dx%d %s" % ("mouse" if mode == 0 else "touch", action, w, h,
                                                           " ".join("#%d(%.0f,%.0f)" % t for t in pts))
    if kind == 0x901:
        return "TEXT %r" % p.decode("utf-8")
    if kind == 0x101:
        sensor = struct.unpack(">H", p[:2])[0]
        values = struct.unpack(">%df" % ((len(p) - 2) // 4), p[2:])
        return "SENSOR type=%d %s" % (sensor, " ".join("%.3f" % v for v in values))
    names = {0x102: "ACCELEROMETER_ENABLED", 0x103: "ACCELEROMETER_DISABLED",
             0x104: "GYROSCOPE_ENABLED", 0x105: "GYROSCOPE_DISABLED"}
    return names.get(kind, "UNKNOWN 0x%x %s" % (kind, p.hex()))


def udp():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
    sock.bind(("0.0.0.0", 53456))
    while True:
        data, addr = sock.recvfrom(2048)
        if len(data) < 4:
            continue
        kind, length = struct.unpack(">HH", data[:4])
        payload = data[4:]
        if length != len(payload):
            log("INVALID length", length, "for", len(payload), "bytes")
            continue
        phone["ip"] = addr[0]
        with lock:
            silent = state.get("silent")
        if silent and kind in (0x701, 0x601):
            continue
        if kind == 0x701:
            with lock:
                reply = ("%s@#@%s" % (args.ip, state["name"])).encode()
            log("SEARCH from", addr[0])
            sock.sendto(struct.pack(">HH", 0x701, len(reply)) + reply, addr)
        elif kind == 0x601:
            sock.sendto(struct.pack(">HH", 0x601, 0), addr)
        else:
            try:
                log(decode(kind, payload))
            except Exception as e:
                log("UNDECODED 0x%x %s (%s)" % (kind, payload.hex(), e))


threading.Thread(target=udp, daemon=True).start()
log("box stand-in", state["name"], "at", args.ip)
ThreadingHTTPServer(("0.0.0.0", 36663), Handler).serve_forever()
