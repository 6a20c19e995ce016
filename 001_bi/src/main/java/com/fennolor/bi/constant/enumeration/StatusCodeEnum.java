/*
 * Status codes for responses, each with a number, an English message and a Chinese description.
 * Numbers are grouped by range: 0 for success, 400, 499 and 500 for generic failures, the 1000s
 * for missing or unknown callback parameters, the 2000s for the security key check and the 3000s
 * for developer-id key lookups. No lookup by number is defined here, so nothing checks that the
 * numbers stay unique.
 */
package com.fennolor.bi.constant.enumeration;

public enum StatusCodeEnum {
    /**
     * 正常成功返回
     */
    SUCCESS(0, "OK", "成功"),
    
    
    /**
     * 400 and 500 match the HTTP status codes of the same meaning.
     */
    PARAM_EXCEPTION(400, "parameter error", "参数错误"),

    /**
     * 客户端主动关闭
     */
    CLIENT_ABORT_EXCEPTION(499, "client abort exception", "客户端异常关闭"),

    INTERNAL_EXCEPTION(500, "internal exception", "内部错误"),
    

    /**
     * —————————————    1000个错误码起始标识 ——————————————————
     */
    PARAM_PROJECT_ID_NEED_ERROR(1000, "callback must contain project id", "未传projectId"),
    PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR(1001, "unknown media callback", "未知媒体回传"),
    PARAM_MEDIA_TRACK_NOT_EXIST_ERROR(1002, "media track id not exist", "监测活动ID不存在"),
    PARAM_TRACK_PROJECT_ID_NOT_EXIST_ERROR(1003, "track project id not exist", "监测活动ID不存在"),
    PARAM_MSG_NOT_EXIST_ERROR(1004, "msg must include", "未传msg"),
    PARAM_MSG_DECODE_ERROR(1005, "msg decode error", "msg解析失败"),

    /**
     * —————————————    2000个错误码起始标识 ——————————————————
     */
    TRACKING_IO_EVENT_CALLBACK_SECURITY_KEY_ERROR(2001, "invalid skey", "安全参数校验失败"),
    
    /**
     * —————————————    3000个错误码起始标识 ——————————————————
     */
    CAID_DEVID_NULL(3001, "caid devid is null", "devid是空"),
    CAID_PUBKEY_EMPTY(3002, "caid pubkey is empty", "BI接口未配置这个devid的公钥"),
    CAID_GET_ERROR(3003, "get caid is error", "API返回值为空"),
    ;

    private final int code;
    private final String msg;
    private final String desc;

    StatusCodeEnum(int code, String msg, String desc) {
        this.code = code;
        this.msg = msg;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDesc() {
        return desc;
    }
}
