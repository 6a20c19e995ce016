/*
 * Extends SQLBase's switches with exceptionHandleMode, read once at class load and falling back to
 * CONTINUE's type string when absent.
 */
package com.fennolor.bi.base;

import com.fennolor.bi.enums.ExceptionHandleModeEnum;

/**
 * 任务管理器的基类
 *
 * exceptionHandleMode: 任务出错时的处理方式，取自system_config的exceptionHandleMode，
 * THROW(throw)时第一个失败的任务结束整个运行，其它值记日志后继续下一个任务(默认continue)。
 */
public class TaskMangerBase extends SQLBase {

    public static String exceptionHandleMode = conf("exceptionHandleMode", ExceptionHandleModeEnum.CONTINUE.getType());
}
