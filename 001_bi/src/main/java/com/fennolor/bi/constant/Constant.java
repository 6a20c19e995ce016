package com.fennolor.bi.constant;

/**
 * Shared string constants for log parsing, response fields and cache keys; changing a value
 * changes every caller's wire or cache format.
 */
public interface Constant {
    /** 每条日志以竖线分割 */
    String LOG_SEPARATOR = "|";
    /** 橫線 */
    String ENGLISH_HYPHEN = "-";
    /** 冒號符號 */
    String ENGLISH_COLON = ":";
    /** 雙冒號符號 */
    String ENGLISH_DOUBLE_COLON = "::";
    /** 日志ID用于EFK */
    String TRACE_ID= "traceId";
    /** 返回结果用于EFK*/
    String RESPONSE_RESULT="responseResult";
    /** 字符集 */
    String CHARSET_UTF8 = "UTF-8";
    /** 时区 */
    String TIMEZONE_UTC = "UTC";
    /** gameId */
    String GAME_ID_TAG = "gameId";
    /** msg */
    String MSG_TAG = "msg";
    /** code */
    String RESPONSE_CODE = "code";
    /** data */
    String RESPONSE_DATA = "data";
    /** 缓存caid key */
    String CAID_REDIS_STRING_KEY = "loggate:caid:string:key:";
}
