/*
 * Gets the client address of an incoming servlet request and sends outbound GET requests through
 * one pooled Apache HttpClient. The client sits in a static volatile field. initHttpClient builds
 * it under the class lock and returns early once it is set, and httpGet calls initHttpClient on
 * first use, so callers need not call it first. httpGet returns null for every failure instead of
 * throwing: a non-200 status, a malformed url, or an I/O or timeout error.
 */
package com.fennolor.bi.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http工具类: 取客户端IP, 连接池方式的GET请求
 */
public class HttpUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Volatile so that a thread in httpGet, which reads it outside the class lock, sees the fully
     * built client once initHttpClient has set it.
     */
    private static volatile CloseableHttpClient httpClient;

    /**
     * 初始化连接池客户端(网关启动时调用; 计算任务第一次请求时调用)
     */
    public static synchronized void initHttpClient() {
        // Second check under the lock. Two threads can both see null in httpGet and both reach
        // this method, but only the first one builds a pool.
        if (httpClient != null) {
            return;
        }
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // The pool holds 200 connections in all and 50 for any one host route, so one slow host
        // can hold at most a quarter of the pool.
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(50);
        httpClient = HttpClients.custom().setConnectionManager(cm).build();
        log.info("[initHttpClient] http client init");
    }

    /**
     * 取客户端IP: 先取代理头X-Forwarded-For的第一个地址, 再取X-Real-IP, 最后取连接地址
     */
    public static String getRemoteIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // A literal "unknown" header value is treated as absent, and the next source is tried.
        if (StringUtils.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            int index = ip.indexOf(',');
            return index != -1 ? ip.substring(0, index).trim() : ip.trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (StringUtils.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip.trim();
        }
        // With neither header usable, the result is the socket peer address.
        return request.getRemoteAddr();
    }

    /**
     * GET请求, params拼到url的查询串; timeout毫秒(连接与读取)。
     * 失败或非200时返回null, 调用方据此重试
     */
    public static String httpGet(String url, Map<String, String> params, int timeout) {
        if (httpClient == null) {
            initHttpClient();
        }
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // addParameter URL-encodes the value and appends it to any query string the
                    // url already has.
                    builder.addParameter(entry.getKey(), entry.getValue());
                }
            }
            URI uri = builder.build();
            HttpGet get = new HttpGet(uri);
            // One timeout bounds three waits: the TCP connect, taking a connection from the pool,
            // and the gap between received packets.
            get.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
                    .setSocketTimeout(timeout).build());
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read in full before the status check, so the error log can include
                // it; closing the response then returns the connection to the pool.
                String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status != 200) {
                    log.error("[httpGet] status={},url={},body={}", status, url, body);
                    return null;
                }
                return body;
            }
        } catch (Exception e) {
            // Catches URISyntaxException from a bad url as well as I/O and timeout errors, so the
            // caller sees the same null as for a non-200 reply.
            log.error("[httpGet] request error,url={}", url, e);
            return null;
        }
    }
}
