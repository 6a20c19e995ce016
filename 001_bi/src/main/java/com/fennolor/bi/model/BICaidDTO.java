package com.fennolor.bi.model;

import lombok.Data;

/**
 * CAID 设备参数(由 CaidUtil 组成设备信息JSON后加密)
 */
@Data
public class BICaidDTO {
    /**
     * Every value is a string, times and sizes included; the JSON key used for each field is the
     * name in its comment.
     */
    private String param1; //bootTimeInSec 开机时间(秒)
    private String param2; //countryCode 国家代码
    private String param3; //language 语言
    private String param4; //deviceName 设备名称
    private String param5; //systemVersion 系统版本
    private String param6; //machine 机型代码
    private String param7; //carrierInfo 运营商
    private String param8; //memory 内存
    private String param9; //disk 磁盘
    private String param10; //sysFileTime 系统文件时间
    private String param11; //model 型号
    private String param12; //timeZone 时区
    /**
     * Left null, this key is absent from the encrypted JSON, as the CAID test checks.
     */
    private String param13; //mntId 可为空
    private String param14; //deviceInitTime 设备初始化时间, 可为空
}
