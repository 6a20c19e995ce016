/*
 * Lazily opens one process-wide MaxMind reader on the first find and reuses it, while IPExt does
 * the lookup and name selection.
 */
package com.fennolor.bi.ip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.maxmind.geoip2.DatabaseReader;

/**
 * 默认IP库：系统属性ipdb.file指定的文件，否则classpath上的ipdb/ip-city.mmdb
 */
public class IPMaxMind {

    private static final String RESOURCE = "ipdb/ip-city.mmdb";

    private static DatabaseReader reader;

    /**
     * Synchronized so concurrent first calls open the database once; if opening fails, reader
     * stays null and the next call tries again.
     */
    private static synchronized DatabaseReader reader() throws IOException {
        if (reader == null) {
            String file = System.getProperty("ipdb.file");
            // An empty ipdb.file counts as unset; a missing file fails in FileInputStream, while a
            // missing resource yields null.
            try (InputStream in = file != null && !file.isEmpty() ? new FileInputStream(file)
                    : IPMaxMind.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IOException(RESOURCE + " not found on the classpath");
                }
                reader = IPExt.open(in);
            }
        }
        return reader;
    }

    /**
     * {国家, 省份, 城市}，库里没有该IP时返回null
     */
    public static String[] find(String ip) throws IOException {
        return IPExt.find(reader(), ip);
    }
}
