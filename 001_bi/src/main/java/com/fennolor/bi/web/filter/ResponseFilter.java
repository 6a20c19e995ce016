/*
 * Sets the content type of every response passing through the filter to JSON in UTF-8 before
 * handing the request down the chain. It keeps no state.
 */
package com.fennolor.bi.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 添加返回内容类型过滤器(请求返回内容编码统一设置为"application/json;charset=UTF-8")
 */
public class ResponseFilter implements Filter {

    private static final String contentType = "application/json;charset=UTF-8";

    @Override
    public void destroy() {
        // no operation
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        // The type is set before the chain runs so it is in place before any body is written; code
        // further down can still replace it.
        response.setContentType(contentType);
        fc.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // no operation
    }

}
