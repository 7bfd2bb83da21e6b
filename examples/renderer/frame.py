#!/usr/bin/env python3
# Frames a render request for the trusted renderer program (4-byte little-endian length + JSON):
#   frame.py naive.json | <renderer command>
# With --decode it reads the framed response on stdin, prints it and the base64url config decoded.
import base64, json, struct, sys
if sys.argv[1:] == ["--decode"]:
    data = sys.stdin.buffer.read()
    response = json.loads(data[4:4 + struct.unpack("<I", data[:4])[0]])
    print(json.dumps(response, indent=2))
    if response.get("ok"):
        print(base64.urlsafe_b64decode(response["config"] + "=" * (-len(response["config"]) % 4)).decode())
else:
    body = open(sys.argv[1], "rb").read()
    sys.stdout.buffer.write(struct.pack("<I", len(body)) + body)
