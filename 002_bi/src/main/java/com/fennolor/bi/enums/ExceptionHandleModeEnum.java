/*
 * Two error-handling modes, each carrying a lowercase string readable through getType.
 */
package com.fennolor.bi.enums;

/**
 * 任务管理器中任务出错时的处理方式
 */
public enum ExceptionHandleModeEnum {
    /** 抛出，结束整个运行 */
    THROW("throw"),
    /** 记日志，继续下一个任务 */
    CONTINUE("continue");

    private final String type;

    ExceptionHandleModeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
