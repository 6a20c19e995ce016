/*
 * Wraps an API reply as a numeric code, a message and an optional payload; static factories fill
 * code and msg from a StatusCodeEnum or from given values, and chained setters add data.
 * @JsonInclude NON_NULL drops null msg and data from the JSON, while code, a primitive int, is
 * always written.
 */
package com.fennolor.bi.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fennolor.bi.constant.enumeration.StatusCodeEnum;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseModel<T> {
    private int code;
    private String msg;
    private T data;

    private void setStatusCode(StatusCodeEnum statusCodeEnum) {
        this.setCode(statusCodeEnum.getCode());
        this.setMsg(statusCodeEnum.getMsg());
    }

    public static <T> ResponseModel<T> success() {
        ResponseModel<T> resultObject = new ResponseModel<T>();
        resultObject.setStatusCode(StatusCodeEnum.SUCCESS);
        return resultObject;
    }

    public static <T> ResponseModel<T> error(StatusCodeEnum statusCodeEnum) {
        ResponseModel<T> resultObject = new ResponseModel<T>();
        resultObject.setStatusCode(statusCodeEnum);
        return resultObject;
    }

    // 重载一个，传入错误码和错误信息
    public static <T> ResponseModel<T> error(int code, String msg) {
        ResponseModel<T> resultObject = new ResponseModel<T>();
        resultObject.setCode(code).setMsg(msg);
        return resultObject;
    }

    public int getCode() {
        return code;
    }

    public ResponseModel setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public ResponseModel setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public T getData() {
        return data;
    }

    public ResponseModel setData(T data) {
        this.data = data;
        return this;
    }
}
