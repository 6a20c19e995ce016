/*
 * Checked exception whose message lists the rejected argument array through Arrays.toString.
 */
package com.fennolor.bi.e;

import java.util.Arrays;

/**
 * 参数错误
 */
public class ParamException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParamException(String[] args) {
        super("params error, args=" + Arrays.toString(args));
    }
}
