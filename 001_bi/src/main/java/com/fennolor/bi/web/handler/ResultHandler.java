/*
 * Acts as global controller advice: response bodies pass through unchanged, and any exception
 * escaping a controller is logged with its request details and turned into a ResponseModel error.
 * A client abort gets its own status without logging, and every other exception becomes the
 * internal-exception status.
 */
package com.fennolor.bi.web.handler;

import com.fennolor.bi.constant.enumeration.StatusCodeEnum;
import com.fennolor.bi.model.ResponseModel;
import com.fennolor.bi.util.HttpUtil;

import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;
import org.springframework.web.util.ContentCachingRequestWrapper;

@ControllerAdvice
public class ResultHandler implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(ResultHandler.class);

    /**
     * Returning true applies this advice to every response, but beforeBodyWrite leaves each body
     * untouched.
     */
    @Override
    public boolean supports(MethodParameter returnType, Class converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        return body;
    }

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseModel<?> handleException(HttpServletRequest request, Exception e) {
        try {
            // A client abort is recognised only by the exception's text, and returns early without
            // logging.
            if (e.toString().contains("ClientAbortException")) {
                return ResponseModel.error(StatusCodeEnum.CLIENT_ABORT_EXCEPTION);
            }
            // 获取request请求相关的参数
            ContentCachingRequestWrapper wrapper = (ContentCachingRequestWrapper) request;
            String uri = wrapper.getRequestURI();
            String method = wrapper.getMethod();
            // A request without a query string makes decode throw on null, and a request that is
            // not a ContentCachingRequestWrapper fails the cast; both land in the catch below.
            String uriParam = URLDecoder.decode(wrapper.getQueryString(), "UTF-8");
            // The cached content holds only the body bytes already read; a null character encoding
            // makes Charset.forName throw.
            String bodyParam = URLDecoder.decode(new String(wrapper.getContentAsByteArray(), Charset.forName(wrapper.getCharacterEncoding())), "UTF-8");
            String ip = HttpUtil.getRemoteIp(request);

            // Passing e as the last argument makes SLF4J print its stack trace after the filled
            // placeholders.
            log.error("[handleException] request exception,method={},uri={},uriParam={},bodyParam={},ip={}", method, uri, uriParam, bodyParam, ip, e);
        } catch (Exception ex) {
            // The fallback logs the original exception e, not the one raised while gathering
            // details, and then still returns the internal-exception status.
            log.error("[handleException] unknown exception", e);
        }

        // 处理系统异常
        return ResponseModel.error(StatusCodeEnum.INTERNAL_EXCEPTION);
    }
}
