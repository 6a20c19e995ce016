/*
 * Resolves an IP against a MaxMind City database into country, most specific subdivision and city
 * names. load sets the shared static reader from a file. find(String) needs load to have run and
 * delegates to find(DatabaseReader, String), which IPMaxMind also calls with its own reader.
 */
package com.fennolor.bi.ip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.model.CityResponse;

/**
 * IP库(MaxMind DB格式，City库)：load加载库文件，find查询 {国家, 省份, 城市}
 *
 * 名字取中文(zh-CN)，没有时取英文；库里没有的部分为空串，库里没有该IP时返回null。
 */
public class IPExt {

    private static DatabaseReader reader;

    public static synchronized void load(String path) {
        try {
            reader = new DatabaseReader.Builder(new File(path)).build();
        } catch (IOException e) {
            throw new IllegalStateException("can't load ip database " + path, e);
        }
    }

    static DatabaseReader open(InputStream in) throws IOException {
        return new DatabaseReader.Builder(in).build();
    }

    public static String[] find(String ip) {
        // Calling find before any successful load fails here rather than with a
        // NullPointerException.
        if (reader == null) {
            throw new IllegalStateException("ip database not loaded");
        }
        return find(reader, ip);
    }

    static String[] find(DatabaseReader db, String ip) {
        try {
            // InetAddress.getByName accepts a hostname too, which triggers a DNS lookup; an
            // unresolvable string is wrapped as IllegalArgumentException below.
            CityResponse r = db.city(InetAddress.getByName(ip));
            return new String[] { name(r.getCountry().getNames()),
                    name(r.getMostSpecificSubdivision().getNames()), name(r.getCity().getNames()) };
        } catch (AddressNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalArgumentException("ip lookup failed: " + ip, e);
        }
    }

    private static String name(Map<String, String> names) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        String n = names.get("zh-CN");
        if (n == null) {
            n = names.get("en");
        }
        return n == null ? "" : n;
    }
}
