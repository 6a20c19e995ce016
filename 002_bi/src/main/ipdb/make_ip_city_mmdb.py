#!/usr/bin/env python3
"""Writes the small IP database that ip.IPMaxMind reads (src/main/resources/ipdb/ip-city.mmdb).

It is a MaxMind DB file (format 2.0, IPv4 tree, 24-bit records, database type "BI-IP-City") with
a handful of networks only: the documentation ranges and the private range the sample data use.
Each network maps to {country, subdivisions[0], city}, each with names in zh-CN and en, which is
what the GeoIP2 City reader (com.maxmind.geoip2) decodes. Edit NETWORKS and run:
    python3 make_ip_city_mmdb.py ../resources/ipdb/ip-city.mmdb
"""
import struct
import sys
import time

NETWORKS = [
    # network, prefix, (country zh, en, iso), (province zh, en), (city zh, en)
    ("10.0.0.0", 8, ("中国", "China", "CN"), ("北京", "Beijing"), ("北京", "Beijing")),
    ("192.0.2.0", 24, ("日本", "Japan", "JP"), ("东京都", "Tokyo"), ("东京", "Tokyo")),
    ("198.51.100.0", 24, ("美国", "United States", "US"), ("加利福尼亚州", "California"), ("洛杉矶", "Los Angeles")),
    ("203.0.113.0", 24, ("中国", "China", "CN"), ("广东", "Guangdong"), ("深圳", "Shenzhen")),
]


def ctrl(type_num, size):
    """control byte(s) for a field of the given type and size (spec: Data Section)"""
    if type_num <= 7:
        first, ext = type_num << 5, b""
    else:
        first, ext = 0, bytes([type_num - 7])
    if size < 29:
        return bytes([first | size]) + ext
    if size < 285:
        return bytes([first | 29]) + ext + bytes([size - 29])
    if size < 65821:
        return bytes([first | 30]) + ext + struct.pack(">H", size - 285)
    return bytes([first | 31]) + ext + struct.pack(">I", size - 65821)[1:]


def enc(value, kind=None):
    if isinstance(value, dict):
        out = ctrl(7, len(value))
        for k, v in value.items():
            out += enc(k) + enc(v)
        return out
    if isinstance(value, list):
        out = ctrl(11, len(value))
        for v in value:
            out += enc(v)
        return out
    if isinstance(value, str):
        b = value.encode("utf-8")
        return ctrl(2, len(b)) + b
    if isinstance(value, int):
        type_num = {"uint16": 5, "uint32": 6, "uint64": 9}[kind or "uint32"]
        b = value.to_bytes(8, "big").lstrip(b"\0")
        return ctrl(type_num, len(b)) + b
    raise TypeError(value)


def record(country, province, city):
    return {
        "country": {"iso_code": country[2], "names": {"zh-CN": country[0], "en": country[1]}},
        "subdivisions": [{"names": {"zh-CN": province[0], "en": province[1]}}],
        "city": {"names": {"zh-CN": city[0], "en": city[1]}},
    }


def build():
    data = b""
    offsets = []
    for _, _, country, province, city in NETWORKS:
        offsets.append(len(data))
        data += enc(record(country, province, city))

    # binary trie over the 32 address bits; a record is None (empty), ("d", offset) or a node id
    nodes = [[None, None]]
    for (net, prefix, *_), off in zip(NETWORKS, offsets):
        ip = struct.unpack(">I", bytes(int(p) for p in net.split(".")))[0]
        node = 0
        for depth in range(prefix):
            bit = (ip >> (31 - depth)) & 1
            if depth == prefix - 1:
                nodes[node][bit] = ("d", off)
            else:
                if not isinstance(nodes[node][bit], int):
                    nodes.append([None, None])
                    nodes[node][bit] = len(nodes) - 1
                node = nodes[node][bit]

    node_count = len(nodes)

    def rec(r):
        if r is None:
            return node_count
        if isinstance(r, tuple):
            return node_count + 16 + r[1]
        return r

    tree = b"".join(struct.pack(">I", rec(l))[1:] + struct.pack(">I", rec(r))[1:] for l, r in nodes)
    metadata = {
        "node_count": node_count,
        "record_size": 24,
        "ip_version": 4,
        "database_type": "BI-IP-City",
        "languages": ["zh-CN", "en"],
        "binary_format_major_version": 2,
        "binary_format_minor_version": 0,
        "build_epoch": int(time.time()),
        "description": {"en": "Sample IP database of the BI compute jobs"},
    }
    kinds = {"record_size": "uint16", "ip_version": "uint16", "binary_format_major_version": "uint16",
             "binary_format_minor_version": "uint16", "build_epoch": "uint64"}
    meta = ctrl(7, len(metadata))
    for k, v in metadata.items():
        meta += enc(k) + enc(v, kinds.get(k))
    return tree + b"\0" * 16 + data + b"\xab\xcd\xefMaxMind.com" + meta


if __name__ == "__main__":
    with open(sys.argv[1], "wb") as f:
        f.write(build())
