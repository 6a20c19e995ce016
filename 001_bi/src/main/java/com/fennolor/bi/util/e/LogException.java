/*
 * Unchecked exception for a failed log write; it carries a message and optionally the underlying
 * cause.
 */
package com.fennolor.bi.util.e;

/**
 * 写日志失败的异常(运行时异常, 由调用方或全局异常处理记录)
 */
public class LogException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogException(String message) {
        super(message);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}
