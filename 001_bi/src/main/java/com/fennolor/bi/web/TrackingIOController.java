/*
 * Receives client events reported over GET, one endpoint for Android and one for iOS, and turns
 * each into a BI log line. Spring binds the query string into a TrackingIOEventModel. Each handler
 * checks an MD5 signature, then fills in derived fields: time, platform code, a channel or organic
 * attribution and a hashed tracker in spreadurl. It then serializes the model by reflection with a
 * field index that depends on whether the event is an install. The handlers share no state; each
 * one mutates only its own request's model and hands in-app events to LogManager.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.config.Config;
import com.fennolor.bi.constant.enumeration.BILogTypeEnum;
import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.model.TrackingIOEventModel;
import com.fennolor.bi.util.ReflectUtil;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * TrackingIO 客户端事件上报
 */
@Controller
@RequestMapping(value = "/trackingio")
public class TrackingIOController {

    private static final Logger log = LoggerFactory.getLogger(TrackingIOController.class);

    /**
     * Handles one Android event. It returns code 2001 when the signature fails, otherwise code 0,
     * and passes only non-install events on to LogManager.
     */
    @RequestMapping(value = "/android/clientLog", method = RequestMethod.GET)
    @ResponseBody
    public String clientAndroidLog(HttpServletRequest request, TrackingIOEventModel eventModel) throws Exception {

        
        // Logs the decoded raw query for tracing only; the field values come from Spring's binding
        // into eventModel, not from this string.
        String uriParam = URLDecoder.decode(request.getQueryString(),"UTF-8");
        log.info("[clientAndroidLog] eventParam[{}]", uriParam);
        //验证参数
        StringBuilder signSource = new StringBuilder();
        // The signature source is activetime_APPKEY_securityKey, with the app key upper-cased. For
        // example, activetime 1700000000000 and appkey "abc" give "1700000000000_ABC_" followed by
        // the configured key.
        signSource.append(eventModel.activetime).append("_")
                .append(eventModel.appkey.toUpperCase()).append("_")
                .append(Config.getInstance().getSecurityKey());
        String sign = Utils.md5(signSource.toString()).toUpperCase();
        // The comparison is case-sensitive, so skey must be the upper-case hex digest; a rejected
        // event is logged and never reaches LogManager.
        if (!sign.equals(eventModel.getSkey())) {
            log.error("event security sign error, event={}", eventModel);
            return "{\"code\":2001, \"msg\":\"invalid skey\"}";
        }
        //转换部分字段
        eventModel.logtime = Time.formatTime(eventModel.activetime, "yyyy-MM-dd HH:mm:ss", 8);
        // logtime has to be formatted before this division because it uses the millisecond value;
        // 1700000000123 then becomes 1700000000 seconds.
        eventModel.activetime = eventModel.activetime / 1000;
        eventModel.dtimezone = "UTC+0800";
        eventModel.logid = Config.getInstance().getLogId();
        // "3" is the platform code this handler writes; the iOS handler writes "2".
        eventModel.ryos = "3";
        eventModel.adid = eventModel.deviceid;
        if (!StringUtils.isEmpty(eventModel.ua)) {
            eventModel.ua = URLDecoder.decode(eventModel.ua, "UTF-8");
        }
        // 如果没有渠道，则当成自然量计算
        if (StringUtils.isEmpty(eventModel.channel)) {
            // An empty channel is counted as organic traffic: spreadurl gets this fixed value, no
            // tracker hash is built and spreadname is left unchanged.
            eventModel.channel = "organic";
            eventModel.spreadurl = "6251766af5493088e72c0b3b53d8b974";
        } else {
            if (eventModel.getClicktime() != null){
                // clicktime is formatted in the same pattern and with the same offset argument as
                // logtime.
                eventModel.clicktimeDate = Time.formatTime(eventModel.getClicktime(), "yyyy-MM-dd HH:mm:ss", 8);
            }
            // In the channel branch the five name fields are decoded only when present; missing
            // ones stay null.
            String ry_adgroup_name = eventModel.ry_adgroup_name == null ? null : URLDecoder.decode(eventModel.ry_adgroup_name, "UTF-8");
            String ry_adplan_name = eventModel.ry_adplan_name == null ? null : URLDecoder.decode(eventModel.ry_adplan_name, "UTF-8");
            String ry_adcreative_name = eventModel.ry_adcreative_name == null ? null : URLDecoder.decode(eventModel.ry_adcreative_name, "UTF-8");
            String advert_name = eventModel.advert_name == null ? null : URLDecoder.decode(eventModel.advert_name, "UTF-8");
            String project_name = eventModel.project_name == null ? null : URLDecoder.decode(eventModel.project_name, "UTF-8");
            // The decoded values are written back before the project and advert overrides below,
            // so those overrides copy decoded names.
            eventModel.ry_adgroup_name = ry_adgroup_name;
            eventModel.ry_adplan_name = ry_adplan_name;
            eventModel.ry_adcreative_name = ry_adcreative_name;
            eventModel.advert_name = advert_name;
            eventModel.project_name = project_name;
            if (StringUtils.isNotEmpty(eventModel.project_id)) {
                // A project id replaces the ad group id and name.
                eventModel.ry_adgroup_id = eventModel.project_id;
                eventModel.ry_adgroup_name = project_name;
            }
            if (StringUtils.isNotEmpty(eventModel.advert_id)) {
                eventModel.ry_adplan_id = eventModel.advert_id;
                eventModel.ry_adplan_name = advert_name;
                // Prefers mid3, then mid1, and skips any value equal to "0". If mid3 is null,
                // "0".equals(null) is false, so ry_adcreative_id becomes null.
                if (!"0".equals(eventModel.mid3)) {
                    eventModel.ry_adcreative_id = eventModel.mid3;
                } else if (!"0".equals(eventModel.mid1)) {
                    eventModel.ry_adcreative_id = eventModel.mid1;
                }
            }
            // csite falls back to site_set_name only when csite is empty and site_set_name is not.
            if (StringUtils.isEmpty(eventModel.getCsite()) && StringUtils.isNotEmpty(eventModel.getSite_set_name())) {
                eventModel.csite = eventModel.getSite_set_name();
            }
            // The tracker is channel-groupId-planId-creativeId. For example, channel "x" with ids
            // 1, 2 and 3 gives "x-1-2-3"; a null part is appended as "null".
            String tracker = new StringBuilder().append(eventModel.channel).append("-").append(eventModel.ry_adgroup_id).append("-")
                    .append(eventModel.ry_adplan_id).append("-").append(eventModel.ry_adcreative_id).toString();
            // When all three ids are empty the names are used instead, for example
            // "x-null-null-null" if the names are also missing.
            if (StringUtils.isEmpty(eventModel.ry_adgroup_id) && StringUtils.isEmpty(eventModel.ry_adplan_id) && StringUtils.isEmpty(eventModel.ry_adcreative_id)) {
                tracker = new StringBuilder().append(eventModel.channel).append("-").append(eventModel.ry_adgroup_name).append("-")
                        .append(eventModel.ry_adplan_name).append("-").append(eventModel.ry_adcreative_name).toString();
            }
            // The incoming spreadurl is kept after the colon in spreadname before spreadurl is
            // overwritten with the tracker's MD5, so these two lines must stay in this order.
            eventModel.spreadname = eventModel.spreadname + ":" + eventModel.spreadurl;
            eventModel.spreadurl = Utils.md5(tracker);
        }
        String content;
        // Only the exact value "install" takes the ad-event path. Any other value, including null,
        // is logged as an in-app event and serialized with the other index.
        if ("install".equals(eventModel.what)) {
            // 广告日志
            eventModel.logtype = BILogTypeEnum.AD_EVENT.getCode();
            content = ReflectUtil.classFieldsToBiLogOrderByIndex(eventModel, TrackingIOEventModel.class,46);
        } else {
            //行为日志
            eventModel.logtype = BILogTypeEnum.INAPP_EVENT.getCode();
            content = ReflectUtil.classFieldsToBiLogOrderByIndex(eventModel, TrackingIOEventModel.class,62);
        }
        // This check is true only on the in-app path, so install events are serialized but not
        // handed on here; projectid is converted with Utils.parseInt.
        if (!BILogTypeEnum.AD_EVENT.getCode().equals(eventModel.logtype)) {
            LogManager.instance().processAdEventCallbackLog(Utils.parseInt(eventModel.projectid), content, null);
        }
        return "{\"code\":0, \"msg\":\"OK\"}";
    }

    /**
     * Handles one iOS event. The steps match the Android handler except for the platform code and
     * an Apple Search Ads branch for events that have no channel.
     */
    @RequestMapping(value = "/ios/clientLog", method = RequestMethod.GET)
    @ResponseBody
    public String clientIOSLog(HttpServletRequest request, TrackingIOEventModel eventModel) throws Exception {

        String uriParam = URLDecoder.decode(request.getQueryString(),"UTF-8");
        log.info("[clientIOSLog] eventParam[{}]", uriParam);
        //验证参数
        StringBuilder signSource = new StringBuilder();
        // Same signature scheme and rejection path as the Android handler.
        signSource.append(eventModel.activetime).append("_")
                .append(eventModel.appkey.toUpperCase()).append("_")
                .append(Config.getInstance().getSecurityKey());
        String sign = Utils.md5(signSource.toString()).toUpperCase();
        if (!sign.equals(eventModel.getSkey())) {
            log.error("event security sign error, event={}", eventModel);
            return "{\"code\":2001, \"msg\":\"invalid skey\"}";
        }
        //转换部分字段
        eventModel.logtime = Time.formatTime(eventModel.activetime, "yyyy-MM-dd HH:mm:ss", 8);
        eventModel.activetime = eventModel.activetime / 1000;
        eventModel.dtimezone = "UTC+0800";
        eventModel.logid = Config.getInstance().getLogId();
        // iOS platform code.
        eventModel.ryos = "2";
        eventModel.adid = eventModel.deviceid;
        if (!StringUtils.isEmpty(eventModel.ua)) {
            eventModel.ua = URLDecoder.decode(eventModel.ua, "UTF-8");
        }
        // 如果没有渠道，则当成自然量计算
        if (StringUtils.isEmpty(eventModel.channel)) {
            // appleSearchAds渠道校验
            if ("true".equals(eventModel.getAttribution())) {
                // When attribution is "true", campaign, ad group and creative-set ids fill the
                // three tracker id slots and orgId becomes accountid. No names are set in this
                // branch.
                eventModel.channel = "Apple Search Ads";
                eventModel.ry_adgroup_id = eventModel.getCampaignId();
                eventModel.ry_adplan_id = eventModel.getAdGroupId();
                eventModel.ry_adcreative_id = eventModel.getCreativeSetId();
                eventModel.accountid = eventModel.getOrgId();
                // The tracker is built in the same way as on the channel path, for example "Apple
                // Search Ads-11-22-33". The name fallback uses whatever names arrived, without URL
                // decoding.
                String tracker = new StringBuilder().append(eventModel.channel).append("-").append(eventModel.ry_adgroup_id).append("-")
                        .append(eventModel.ry_adplan_id).append("-").append(eventModel.ry_adcreative_id).toString();
                if (StringUtils.isEmpty(eventModel.ry_adgroup_id) && StringUtils.isEmpty(eventModel.ry_adplan_id) && StringUtils.isEmpty(eventModel.ry_adcreative_id)) {
                    tracker = new StringBuilder().append(eventModel.channel).append("-").append(eventModel.ry_adgroup_name).append("-")
                            .append(eventModel.ry_adplan_name).append("-").append(eventModel.ry_adcreative_name).toString();
                }
                // Unlike the channel branch, spreadname is not rewritten here.
                eventModel.spreadurl = Utils.md5(tracker);
                if (StringUtils.isNotBlank(eventModel.getClickDate())){
                    // clickDate is parsed with the literal 'T'/'Z' pattern and then reformatted
                    // like the other times; a blank clickDate leaves clicktimeDate unset.
                    eventModel.clicktimeDate = Time.formatTime(Time.formatDateStr(eventModel.getClickDate(),
                            "yyyy-MM-dd'T'HH:mm:ss'Z'"), "yyyy-MM-dd HH:mm:ss", 8);
                }
            } else if (StringUtils.isEmpty(eventModel.channel)) {
                // Neither a channel nor an attribution flag: counted as organic with the same
                // fixed spreadurl as on Android.
                eventModel.channel = "organic";
                eventModel.spreadurl = "6251766af5493088e72c0b3b53d8b974";
            }
        } else {
            if (eventModel.getClicktime() != null){
                eventModel.clicktimeDate = Time.formatTime(eventModel.getClicktime(), "yyyy-MM-dd HH:mm:ss", 8);
            }
            // Same decode, override and tracker steps as in the Android channel branch.
            String ry_adgroup_name = eventModel.ry_adgroup_name == null ? null : URLDecoder.decode(eventModel.ry_adgroup_name, "UTF-8");
            String ry_adplan_name = eventModel.ry_adplan_name == null ? null : URLDecoder.decode(eventModel.ry_adplan_name, "UTF-8");
            String ry_adcreative_name = eventModel.ry_adcreative_name == null ? null : URLDecoder.decode(eventModel.ry_adcreative_name, "UTF-8");
            String advert_name = eventModel.advert_name == null ? null : URLDecoder.decode(eventModel.advert_name, "UTF-8");
            String project_name = eventModel.project_name == null ? null : URLDecoder.decode(eventModel.project_name, "UTF-8");
            eventModel.ry_adgroup_name = ry_adgroup_name;
            eventModel.ry_adplan_name = ry_adplan_name;
            eventModel.ry_adcreative_name = ry_adcreative_name;
            eventModel.advert_name = advert_name;
            eventModel.project_name = project_name;
            if (StringUtils.isNotEmpty(eventModel.project_id)) {
                eventModel.ry_adgroup_id = eventModel.project_id;
                eventModel.ry_adgroup_name = project_name;
            }
            if (StringUtils.isNotEmpty(eventModel.advert_id)) {
                eventModel.ry_adplan_id = eventModel.advert_id;
                eventModel.ry_adplan_name = advert_name;
                if (!"0".equals(eventModel.mid3)) {
                    eventModel.ry_adcreative_id = eventModel.mid3;
                } else if (!"0".equals(eventModel.mid1)) {
                    eventModel.ry_adcreative_id = eventModel.mid1;
                }
            }
            if (StringUtils.isEmpty(eventModel.getCsite()) && StringUtils.isNotEmpty(eventModel.getSite_set_name())) {
                eventModel.csite = eventModel.getSite_set_name();
            }
            String tracker = new StringBuilder().append(eventModel.channel).append("-").append(eventModel.ry_adgroup_id).append("-")
                    .append(eventModel.ry_adplan_id).append("-").append(eventModel.ry_adcreative_id).toString();
            if (StringUtils.isEmpty(eventModel.ry_adgroup_id) && StringUtils.isEmpty(eventModel.ry_adplan_id) && StringUtils.isEmpty(eventModel.ry_adcreative_id)) {
                tracker = new StringBuilder().append(eventModel.channel).append("-").append(eventModel.ry_adgroup_name).append("-")
                        .append(eventModel.ry_adplan_name).append("-").append(eventModel.ry_adcreative_name).toString();
            }
            eventModel.spreadname = eventModel.spreadname + ":" + eventModel.spreadurl;
            eventModel.spreadurl = Utils.md5(tracker);
        }
        String content;
        // Event-type split, index arguments and forwarding rule are the same as in the Android
        // handler.
        if ("install".equals(eventModel.what)) {
            // 广告日志
            eventModel.logtype = BILogTypeEnum.AD_EVENT.getCode();
            content = ReflectUtil.classFieldsToBiLogOrderByIndex(eventModel, TrackingIOEventModel.class,46);
        } else {
            //行为日志
            eventModel.logtype = BILogTypeEnum.INAPP_EVENT.getCode();
            content = ReflectUtil.classFieldsToBiLogOrderByIndex(eventModel, TrackingIOEventModel.class,62);
        }
        if (!BILogTypeEnum.AD_EVENT.getCode().equals(eventModel.logtype)) {
            LogManager.instance().processAdEventCallbackLog(Utils.parseInt(eventModel.projectid), content, null);
        }
        return "{\"code\":0, \"msg\":\"OK\"}";
    }


}
