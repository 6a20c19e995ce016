/*
 * Accepts ad-event JSON posted by Android and PC clients, enriches it and hands one flattened BI
 * log line to LogManager. Both handlers run the same steps in the same order: strip CRLF, parse
 * the body into FennolorAdeventModel, stamp time, zone, log id, type and platform, hash a tracker,
 * URL-decode the name fields, serialize the model and pass it on keyed by pid. They differ only in
 * their log tag and in the platform value, 3 for Android and 4 for PC.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.config.Config;
import com.fennolor.bi.constant.enumeration.BILogTypeEnum;
import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.model.fennolor.FennolorAdeventModel;
import com.fennolor.bi.util.JsonUtil;
import com.fennolor.bi.util.ReflectUtil;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/fennolor")
@RestController
public class FennolorAdvController {

    private static final Logger log = LoggerFactory.getLogger(FennolorAdvController.class);

    /**
     * No HTTP method is given in the mapping, so any method reaches this handler, but the whole
     * body must be present as the JSON string.
     */
    @RequestMapping("/android/clientLog")
    public String clientAndroidLog(HttpServletRequest request, @RequestBody String jsonContent) throws Exception {
        //过滤异常字符
        jsonContent=jsonContent.replaceAll("\r\n","");
        log.info("[clientAndroidLog] jsonContent={}", jsonContent);

        // A null parse result is the only rejection path; the reply still goes out with HTTP
        // status 200 and carries the 400 only inside the JSON body.
        FennolorAdeventModel adeventModel = JsonUtil.transToObject(jsonContent, FennolorAdeventModel.class);
        if (adeventModel == null) {
            log.error("[clientAndroidLog] param error,jsonContent={}", jsonContent);
            return "{\"code\":400, \"msg\":\"parameter error\"}";
        }

        // eventtime is treated as seconds and widened to milliseconds with a long multiply, since
        // 1700000000 * 1000 would overflow an int; the 8 matches the UTC+0800 written to dtimezone
        // next.
        adeventModel.logtime = Time.formatTime((adeventModel.eventtime * 1000L), "yyyy-MM-dd HH:mm:ss", 8);
        adeventModel.dtimezone = "UTC+0800";
        adeventModel.logid = Config.getInstance().getLogId();
        adeventModel.logtype = BILogTypeEnum.AD_EVENT.getCode();
        // Platform 3 tags Android events; the PC handler writes 4 instead.
        adeventModel.platform = 3;

        // 根据广告计划、广告及创意id生成tracker，id均为空时改用名称
        String tracker = adeventModel.networkname + "-" + adeventModel.campaignid + "-" + adeventModel.adgroupid + "-" + adeventModel.creativeid;
        // isEmpty treats null and "" alike, and concatenating a null id yields "null", so names
        // are used only when all three ids are missing: networkname "fb" with names "Spring",
        // "G1", "Banner" gives "fb-Spring-G1-Banner".
        if (StringUtils.isEmpty(adeventModel.campaignid) && StringUtils.isEmpty(adeventModel.adgroupid) && StringUtils.isEmpty(adeventModel.creativeid)) {
            tracker = adeventModel.networkname + "-" + adeventModel.campaignname + "-" + adeventModel.adgroup + "-" + adeventModel.creativename;
        }
        // The hash is taken before the names are decoded below, so a name-based tracker depends on
        // the still-encoded names.
        adeventModel.tracker = Utils.md5(tracker);

        //广告渠道为organic时，不对广告名称、创意名称等做urldecode
        if (!"organic".equals(adeventModel.getNetworkname())) {
            // 名称解码
            if (StringUtils.isNotBlank(adeventModel.campaignname)) {
                // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                // broken % escape; that exception leaves the handler and reaches the controller
                // advice, so nothing is logged.
                adeventModel.campaignname = URLDecoder.decode(adeventModel.campaignname, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.adgroup)) {
                adeventModel.adgroup = URLDecoder.decode(adeventModel.adgroup, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.creativename)) {
                adeventModel.creativename = URLDecoder.decode(adeventModel.creativename, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.advertName)) {
                adeventModel.advertName = URLDecoder.decode(adeventModel.advertName, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.projectName)) {
                adeventModel.projectName = URLDecoder.decode(adeventModel.projectName, "UTF-8");
            }
        }
        // ua is decoded for every network, including organic, whenever it is present.
        if (StringUtils.isNotBlank(adeventModel.ua)) {
            adeventModel.ua = URLDecoder.decode(adeventModel.ua, "UTF-8");
        }

        // Serialization must come after every field change above, because the resulting string is
        // what gets logged.
        String content = ReflectUtil.classFieldsToBiLog(adeventModel, FennolorAdeventModel.class);

        // The pid from the client body selects how LogManager processes the line.
        LogManager.instance().processAdEventCallbackLog(adeventModel.pid, content, adeventModel.logtype);
        return "{\"code\":0, \"msg\":\"OK\"}";
    }


    @RequestMapping("/pc/clientLog")
    public String clientPcLog(HttpServletRequest request, @RequestBody String jsonContent) throws Exception {
        //过滤异常字符
        jsonContent=jsonContent.replaceAll("\r\n","");
        log.info("[clientPcLog] jsonContent={}", jsonContent);
        FennolorAdeventModel adeventModel = JsonUtil.transToObject(jsonContent, FennolorAdeventModel.class);
        if (adeventModel == null) {
            log.error("[clientPcLog] param error,jsonContent={}", jsonContent);
            return "{\"code\":400, \"msg\":\"parameter error\"}";
        }

        adeventModel.logtime = Time.formatTime((adeventModel.eventtime * 1000L), "yyyy-MM-dd HH:mm:ss", 8);
        adeventModel.dtimezone = "UTC+0800";
        adeventModel.logid = Config.getInstance().getLogId();
        adeventModel.logtype = BILogTypeEnum.AD_EVENT.getCode();
        // Platform 4 tags PC events; everything else matches the Android handler.
        adeventModel.platform = 4;

        // 根据广告计划、广告及创意id生成tracker，id均为空时改用名称
        String tracker = adeventModel.networkname + "-" + adeventModel.campaignid + "-" + adeventModel.adgroupid + "-" + adeventModel.creativeid;
        if (StringUtils.isEmpty(adeventModel.campaignid) && StringUtils.isEmpty(adeventModel.adgroupid) && StringUtils.isEmpty(adeventModel.creativeid)) {
            tracker = adeventModel.networkname + "-" + adeventModel.campaignname + "-" + adeventModel.adgroup + "-" + adeventModel.creativename;
        }
        adeventModel.tracker = Utils.md5(tracker);

        //广告渠道为organic时，不对广告名称、创意名称等做urldecode
        if (!"organic".equals(adeventModel.getNetworkname())) {
            // 名称解码
            if (StringUtils.isNotBlank(adeventModel.campaignname)) {
                adeventModel.campaignname = URLDecoder.decode(adeventModel.campaignname, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.adgroup)) {
                adeventModel.adgroup = URLDecoder.decode(adeventModel.adgroup, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.creativename)) {
                adeventModel.creativename = URLDecoder.decode(adeventModel.creativename, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.advertName)) {
                adeventModel.advertName = URLDecoder.decode(adeventModel.advertName, "UTF-8");
            }
            if (StringUtils.isNotBlank(adeventModel.projectName)) {
                adeventModel.projectName = URLDecoder.decode(adeventModel.projectName, "UTF-8");
            }
        }
        // ua is decoded for every network, organic included, whenever it is present.
        if (StringUtils.isNotBlank(adeventModel.ua)) {
            adeventModel.ua = URLDecoder.decode(adeventModel.ua, "UTF-8");
        }

        String content = ReflectUtil.classFieldsToBiLog(adeventModel, FennolorAdeventModel.class);

        LogManager.instance().processAdEventCallbackLog(adeventModel.pid, content, adeventModel.logtype);
        return "{\"code\":0, \"msg\":\"OK\"}";
    }

}
