/*
 * Receives AppsFlyer callback posts as JSON, keyed by a project id in the URL, and flattens each
 * one into a single pipe-separated line that is handed to
 * LogManager.instance().processAdEventCallbackLog together with a log type. The two
 * clientEventLogV2 handlers accept only login events, tag them as adevent and write a fixed
 * 24-field line. The two clientLog handlers map any event name to one of five log types and write
 * 25 common fields followed by a tail whose layout depends on that type. Android and iOS handlers
 * differ mainly in the platform code (3 or 2) and in which device identifiers they read. Each
 * handler parses the body with JsonUtil, builds the line in a local StringBuilder, shares nothing
 * but the static logger, and replies with the literal text {ok} unless it filters the event out or
 * throws.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.model.appsflyer.EventByAndroidBean;
import com.fennolor.bi.model.appsflyer.EventByiOSBean;
import com.fennolor.bi.model.appsflyer.NonOrganicInAppEventByAndroidV2Bean;
import com.fennolor.bi.model.appsflyer.NonOrganicInAppEventByiOSV2Bean;
import com.fennolor.bi.util.HttpUtil;
import com.fennolor.bi.util.JsonUtil;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Stateless controller under /appsflyer; every handler accepts both GET and POST, and every
 * handler except test binds the request body, which Spring requires by default, so a request
 * without a body is rejected before the method runs.
 */
@Controller
@RequestMapping("/appsflyer")
public class AppsFlyerController {

    /**
     * The only shared member; the handlers log the raw body, and the V2 handlers also log the
     * built line, through it.
     */
    private static final Logger log = LoggerFactory.getLogger(AppsFlyerController.class);

    /**
     * Liveness probe: it ignores the request and returns the literal text {ok}, which is not
     * quoted JSON.
     */
    @RequestMapping(value = "/test", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String test(HttpServletRequest request) {
        return "{ok}";
    }

    /**
     * Handles in-app event posts for an Android app of the project in the path. The line holds 24
     * pipe-terminated fields in this order: project-local time, epoch seconds, timezone, unique
     * id, logtype, project id, platform 3, app id, OS version, device type, device id, AppsFlyer
     * id, IP, an always-empty user agent, click time, two always-empty tracker fields, media
     * source, campaign, adset, ad, campaign id, country, and the device id again.
     */
    @RequestMapping(value = "/{projectid}/android/clientEventLogV2", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String clientAndroidEventLogV2(
            @PathVariable(value = "projectid") String projectid,
            HttpServletRequest request,
            @RequestBody String jsonContent
    ) throws Exception {
        StringBuilder sb = new StringBuilder();

        // Only CRLF pairs are removed so that the body fits on one log line; a lone LF is left in
        // place.
        log.info("[clientAndroidEventLogV2] jsonContent=" + jsonContent.replaceAll("\r\n", ""));
        // Parsing is done by JsonUtil, and whatever it throws on a malformed body leaves the
        // handler, because the method declares throws Exception.
        NonOrganicInAppEventByAndroidV2Bean bean = JsonUtil.transToObject(jsonContent, NonOrganicInAppEventByAndroidV2Bean.class);

        String eventName = "login";

        // The incoming name is lowercased before the comparison, so LOGIN and Login both pass.
        // event_name must be present, because toLowerCase is called on it directly.
        if (!eventName.equals(bean.getEvent_name().toLowerCase())) {
            // 过滤掉 不需要处理的日志
            return "{break}";
        }

        // 将 Android 回调数据 格式化
        String logtime = bean.getEvent_time();
        // Field 1 is the event time in the project's zone. event_time is read as UTC with the
        // pattern yyyy-MM-dd HH:mm:ss, turned into epoch millis and reformatted in the zone that
        // LogManager reports for the projectid. With no event_time, the current clock is used. A
        // projectid that is not an integer makes Integer.parseInt throw NumberFormatException.
        if (!StringUtils.isEmpty(logtime)) {
            // A new SimpleDateFormat is made for each use because that class keeps mutable parse
            // state and is not thread-safe across concurrent requests.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Without this the pattern would be read in the JVM default zone, and every timestamp
            // would shift by that zone's offset.
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            sb.append(Time.formatTime(df.parse(logtime).getTime(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        } else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }
        // Field 2 is the same instant in whole epoch seconds, parsed again with a fresh formatter.
        // Integer division truncates, so 3661999 ms becomes 3661.
        if (!StringUtils.isEmpty(logtime)) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));

            long longtime = df.parse(logtime).getTime();
            sb.append(longtime / 1000L).append("|");
        } else {
            sb.append(System.currentTimeMillis() / 1000L).append("|");
        }
        // Field 3 defaults to UTC+0000. The selected timezone is split on a literal plus sign:
        // UTC+0800 gives [UTC, 0800] and is rebuilt as UTC+0800. A value with no plus, such as
        // UTC-0500, gives one piece, and a value with two pluses gives three, so in both cases the
        // default stays.
        String timezone = "UTC+0000";
        if (bean.getEvent_time_selected_timezone() != null) {
            String[] timeZone = bean.getEvent_time_selected_timezone().split("\\+");
            if (timeZone != null && timeZone.length == 2) {
                timezone = "UTC+" + timeZone[1];
            }
        }
        // timezone is never empty at this point, so this append always goes through
        // Utils.replaceStr.
        sb.append(StringUtils.isEmpty(timezone) ? "" : Utils.replaceStr(timezone)).append("|");
        // Field 4 joins System.nanoTime() and a random number below 100000 with no separator; for
        // example, nanoTime 987654321 and random 42 give 98765432142.
        sb.append(System.nanoTime()).append((new Random()).nextInt(100000)).append("|");

        // in-app事件Android
        String logtype = "adevent";

        sb.append(logtype).append("|");

        // Field 6 keeps the path text, with 0 used only when that text is empty; Utils.parseInt
        // turns the same string into the project key at the hand-off.
        String projectId = StringUtils.isEmpty(projectid) ? "0" : projectid;
        sb.append(projectId).append("|");

        // platform
        sb.append("3").append("|");

        // bundle id/包名
        String appid = bean.getApp_id();
        // Optional text fields follow one rule: null or empty gives an empty field, anything else
        // goes through Utils.replaceStr, and a pipe always follows, so the field count never
        // changes.
        sb.append(StringUtils.isEmpty(appid) ? "" : Utils.replaceStr(appid)).append("|");

        // os version/sdk版本号
        String osVersion = bean.getOs_version();
        sb.append(StringUtils.isEmpty(osVersion) ? "" : Utils.replaceStr(osVersion)).append("|");

        // platform system/设备型号
        String devicetype = bean.getDevice_type();
        sb.append(StringUtils.isEmpty(devicetype) ? "" : Utils.replaceStr(devicetype)).append("|");

        // gaid/android_id
        String deviceinfo = "";
        String gaid = bean.getAdvertising_id();
        // Field 11 takes the advertising id and falls back to android_id only when the advertising
        // id is null or empty. The chosen value is kept in deviceinfo because it is written again
        // as the last field. If both ids are missing, the field is empty.
        if (gaid != null && !gaid.isEmpty()) {
            deviceinfo = StringUtils.isEmpty(gaid) ? "" : Utils.replaceStr(gaid);
            sb.append(deviceinfo).append("|");
        } else {
            String android_id = bean.getAndroid_id();
            deviceinfo = StringUtils.isEmpty(android_id) ? "" : Utils.replaceStr(android_id);
            sb.append(deviceinfo).append("|");
        }

        // appsflyer_id
        String appsflyer_id = bean.getAppsflyer_id();
        sb.append(StringUtils.isEmpty(appsflyer_id) ? "" : Utils.replaceStr(appsflyer_id)).append("|");

        // IP
        String ip = bean.getIp();
        // Field 13 uses the IP from the payload. Only when that is empty is the caller's address
        // from HttpUtil.getRemoteIp written, and that fallback does not go through
        // Utils.replaceStr.
        sb.append(StringUtils.isEmpty(ip) ? HttpUtil.getRemoteIp(request) : Utils.replaceStr(ip)).append("|");

        // user agent
        String ua = "";
        // ua is fixed to empty in this handler, so this field is always blank.
        sb.append(StringUtils.isEmpty(ua) ? "" : Utils.replaceStr(ua)).append("|");

        // 点击时间
        String clicktime = bean.getAttributed_touch_time();
        // Field 15: a supplied attributed touch time is copied as text without reformatting.
        // Otherwise the current time is formatted by the two-argument Time.formatTime, which takes
        // no project zone, unlike field 1.
        if (!StringUtils.isEmpty(clicktime)) {
            sb.append(Utils.replaceStr(clicktime)).append("|");
        } else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append("|");
        }

        // tracking_id
        String tracker = "";
        // Fields 16 and 17 are constant empty strings here; they only hold their positions in the
        // line.
        sb.append(StringUtils.isEmpty(tracker) ? "" : Utils.replaceStr(tracker)).append("|");
        // tracker name
        String trackerName = "";
        sb.append(StringUtils.isEmpty(trackerName) ? "" : Utils.replaceStr(trackerName)).append("|");
        // media_source/agency
        String networkname = bean.getMedia_source();
        sb.append(StringUtils.isEmpty(networkname) ? "" : Utils.replaceStr(networkname)).append("|");

        // Fields 19 to 22: whether or not af_c_id is present, the branch writes campaign, adset,
        // ad and campaign id in that order, each one empty when missing.
        String campaignid = bean.getAf_c_id();
        if (campaignid != null && !campaignid.isEmpty()) {
            // campaign name
            String CampaignName = bean.getCampaign();
            sb.append(StringUtils.isEmpty(CampaignName) ? "" : Utils.replaceStr(CampaignName)).append("|");
            // adgroup name
            String adgroupname = bean.getAf_adset();
            sb.append(StringUtils.isEmpty(adgroupname) ? "" : Utils.replaceStr(adgroupname)).append("|");
            // creative name
            String creative_name = bean.getAf_ad();
            sb.append(StringUtils.isEmpty(creative_name) ? "" : Utils.replaceStr(creative_name)).append("|");
            // campaign id
            campaignid = bean.getAf_c_id();
            sb.append(StringUtils.isEmpty(campaignid) ? "" : Utils.replaceStr(campaignid)).append("|");
        } else {
            // campaign name
            String CampaignName = bean.getCampaign();
            sb.append(StringUtils.isEmpty(CampaignName) ? "" : Utils.replaceStr(CampaignName)).append("|");
            // adgroup name
            String adgroupname = bean.getAf_adset();
            sb.append(StringUtils.isEmpty(adgroupname) ? "" : Utils.replaceStr(adgroupname)).append("|");
            // creative name
            String creative_name = bean.getAf_ad();
            sb.append(StringUtils.isEmpty(creative_name) ? "" : Utils.replaceStr(creative_name)).append("|");
            // campaign id
            campaignid = bean.getAf_c_id();
            sb.append(StringUtils.isEmpty(campaignid) ? "" : Utils.replaceStr(campaignid)).append("|");
        }

        // country_code
        String country = bean.getCountry_code();
        // Field 23 is written with its case unchanged, unlike the clientLog handlers, which
        // lowercase it.
        sb.append(StringUtils.isEmpty(country) ? "" : Utils.replaceStr(country)).append("|");

        // reserve2: gaid/android_id
        sb.append(deviceinfo).append("|");

        // The finished line ends with a trailing pipe after the repeated device id.
        String content = sb.toString();
        // The logged ip is the payload value, which can be null even when the line carries the
        // remote address instead.
        log.info("[clientADEventLog] ip={}, content={}", ip, content);
        // 统一处理接入日志
        LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);

        // Reached only after processAdEventCallbackLog returns; an exception it throws escapes in
        // place of this reply.
        return "{ok}";
    }

    /**
     * Same flow and 24-field layout as the Android V2 handler, with platform code 2 and idfa or
     * idfv as the device id. Only login events, in any letter case, are processed; all others get
     * {break}.
     */
    @RequestMapping(value = "/{projectid}/ios/clientEventLogV2", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String clientIOSEventLogV2(
            @PathVariable(value = "projectid") String projectid,
            HttpServletRequest request,
            @RequestBody String jsonContent
    ) throws Exception {
        StringBuilder sb = new StringBuilder();

        log.info("[clientIOSEventLogV2] jsonContent = " + jsonContent.replaceAll("\r\n", ""));
        NonOrganicInAppEventByiOSV2Bean bean = JsonUtil.transToObject(jsonContent, NonOrganicInAppEventByiOSV2Bean.class);

        String eventName = "login";

        // event_name must be non-null here because it is lowercased directly; LOGIN, Login and
        // login all pass.
        if (!eventName.equals(bean.getEvent_name().toLowerCase())) {
            // 过滤掉 不需要处理的日志
            return "{break}";
        }

        // 将 iOS 回调数据 格式化
        String logtime = bean.getEvent_time();
        if (!StringUtils.isEmpty(logtime)) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            sb.append(Time.formatTime(df.parse(logtime).getTime(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        } else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }
        if (!StringUtils.isEmpty(logtime)) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            long longtime = df.parse(logtime).getTime();
            sb.append(longtime / 1000L).append("|");
        } else {
            sb.append(System.currentTimeMillis() / 1000L).append("|");
        }
        String timezone = "UTC+0000";
        if (bean.getEvent_time_selected_timezone() != null) {
            String[] timeZone = bean.getEvent_time_selected_timezone().split("\\+");
            if (timeZone != null && timeZone.length == 2) {
                timezone = "UTC+" + timeZone[1];
            }
        }
        sb.append(StringUtils.isEmpty(timezone) ? "" : Utils.replaceStr(timezone)).append("|");
        sb.append(System.nanoTime()).append((new Random()).nextInt(100000)).append("|");

        // in-app事件IOS
        String logtype = "adevent";

        sb.append(logtype).append("|");

        String projectId = StringUtils.isEmpty(projectid) ? "0" : projectid;
        sb.append(projectId).append("|");

        // platform
        sb.append("2").append("|");

        // bundle id/包名
        String appid = bean.getApp_id();
        sb.append(StringUtils.isEmpty(appid) ? "" : Utils.replaceStr(appid)).append("|");

        // os version/sdk版本号
        String osVersion = bean.getOs_version();
        sb.append(StringUtils.isEmpty(osVersion) ? "" : Utils.replaceStr(osVersion)).append("|");

        // platform system/设备型号
        String devicetype = bean.getDevice_type();
        sb.append(StringUtils.isEmpty(devicetype) ? "" : Utils.replaceStr(devicetype)).append("|");

        // idfa/idfv
        String deviceinfo = "";
        String idfv = bean.getIdfv();
        String idfa = bean.getIdfa();
        // Both ids are read first. idfa is used when it is non-empty, otherwise idfv, and if both
        // are empty the field is blank. deviceinfo is reused for the last field.
        if (idfa != null && !idfa.isEmpty()) {
            deviceinfo = StringUtils.isEmpty(idfa) ? "" : Utils.replaceStr(idfa);
            sb.append(deviceinfo).append("|");
        } else {
            deviceinfo = StringUtils.isEmpty(idfv) ? "" : Utils.replaceStr(idfv);
            sb.append(deviceinfo).append("|");
        }

        // appsflyer_id
        String appsflyer_id = bean.getAppsflyer_id();
        sb.append(StringUtils.isEmpty(appsflyer_id) ? "" : Utils.replaceStr(appsflyer_id)).append("|");

        // IP
        String ip = bean.getIp();
        // As on Android, the request's remote address is used only when the payload IP is empty.
        sb.append(StringUtils.isEmpty(ip) ? HttpUtil.getRemoteIp(request) : Utils.replaceStr(ip)).append("|");

        // user agent
        String ua = "";
        sb.append(StringUtils.isEmpty(ua) ? "" : Utils.replaceStr(ua)).append("|");

        // 点击时间
        String clicktime = bean.getAttributed_touch_time();
        if (!StringUtils.isEmpty(clicktime)) {
            sb.append(Utils.replaceStr(clicktime)).append("|");
        } else {
            // The fallback click time uses the two-argument formatter, so it does not follow the
            // project zone used for field 1.
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append("|");
        }

        // tracking_id
        String tracker = "";
        sb.append(StringUtils.isEmpty(tracker) ? "" : Utils.replaceStr(tracker)).append("|");
        // tracker name
        String trackerName = "";
        sb.append(StringUtils.isEmpty(trackerName) ? "" : Utils.replaceStr(trackerName)).append("|");
        // media_source/agency
        String networkname = bean.getMedia_source();
        sb.append(StringUtils.isEmpty(networkname) ? "" : Utils.replaceStr(networkname)).append("|");

        // campaign name
        String CampaignName = bean.getCampaign();
        // There is no af_c_id branch here: campaign, adset, ad and campaign id are written
        // directly in that order.
        sb.append(StringUtils.isEmpty(CampaignName) ? "" : Utils.replaceStr(CampaignName)).append("|");
        // adgroup name
        String adgroupname = bean.getAf_adset();
        sb.append(StringUtils.isEmpty(adgroupname) ? "" : Utils.replaceStr(adgroupname)).append("|");
        // creative name
        String creative_name = bean.getAf_ad();
        sb.append(StringUtils.isEmpty(creative_name) ? "" : Utils.replaceStr(creative_name)).append("|");
        // campaign id
        String campaignid = bean.getAf_c_id();
        sb.append(StringUtils.isEmpty(campaignid) ? "" : Utils.replaceStr(campaignid)).append("|");

        // country_code
        String country = bean.getCountry_code();
        sb.append(StringUtils.isEmpty(country) ? "" : Utils.replaceStr(country)).append("|");

        // idfa/idfv
        sb.append(deviceinfo).append("|");

        // The line ends with a trailing pipe after the repeated idfa or idfv value.
        String content = sb.toString();
        log.info("[clientADEventLog] ip={}, content={}", ip, content);
        // 统一处理接入日志
        LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);

        return "{ok}";
    }

    /**
     * Handles every AppsFlyer event type for an Android app. The event name picks one of five log
     * types, 25 common fields are written, and then a tail whose layout depends on that type is
     * added. Unlike the V2 handlers, both time fields that come from the payload are shown in the
     * project zone, the user agent is URL-decoded, and the tracker fields are derived from the
     * campaign data. No event is filtered out.
     */
    @RequestMapping(value = "/{projectid}/android/clientLog", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String clientAndroidLog(
            @PathVariable(value = "projectid") String projectid,
            HttpServletRequest request,
            @RequestBody String jsonContent
    )throws Exception {
        StringBuilder sb = new StringBuilder();

        // This uses placeholder logging, but the CRLF removal still runs whether or not info level
        // is enabled.
        log.info("[clientAndroidLog] jsonContent={}", jsonContent.replaceAll("\r\n", ""));

        EventByAndroidBean bean = JsonUtil.transToObject(jsonContent, EventByAndroidBean.class);

        // The first two fields are the same as in the V2 handlers: project-zone text, then epoch
        // seconds. A malformed event_time throws ParseException before anything is handed on.
        String logtime = bean.getEvent_time();
        if (!StringUtils.isEmpty(logtime)){
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            sb.append(Time.formatTime(df.parse(logtime).getTime(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }

        if (!StringUtils.isEmpty(logtime)){
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            long longtime = df.parse(logtime).getTime();
            sb.append(longtime/1000L).append("|");
        }else {
            sb.append(System.currentTimeMillis()/1000L).append("|");
        }
        // A selected timezone such as UTC+0530 keeps the digits after its plus. Any value that
        // does not split into exactly two pieces on the plus sign leaves UTC+0000.
        String timezone = "UTC+0000";
        if (bean.getEvent_time_selected_timezone() != null) {
            String[] timeZone = bean.getEvent_time_selected_timezone().split("\\+");
            if (timeZone != null && timeZone.length == 2) {
                timezone = "UTC+" + timeZone[1];
            }
        }
        sb.append(StringUtils.isEmpty(timezone) ? "" : Utils.replaceStr(timezone)).append("|");
        sb.append(System.nanoTime()).append((new Random()).nextInt(100000)).append("|");

        // in-app事件Android
        String logtype = "";
        // Event names are matched ignoring case: install gives adevent, re-engagement or
        // re-attribution gives adreattribution, purchase or s2s_purchase gives adaddcash,
        // reinstall gives reinstall, and anything else gives inappevent. A missing name also gives
        // inappevent, since equalsIgnoreCase returns false for null. For example, Re-Attribution
        // becomes adreattribution. The chosen type decides the tail layout below.
        if ("install".equalsIgnoreCase(bean.getEvent_name())) {
            logtype = "adevent";
        } else if ("re-engagement".equalsIgnoreCase(bean.getEvent_name()) || "re-attribution".equalsIgnoreCase(bean.getEvent_name())) {
            logtype = "adreattribution";
        }else if ("purchase".equalsIgnoreCase(bean.getEvent_name()) || "s2s_purchase".equalsIgnoreCase(bean.getEvent_name())){// 充值事件(包括内购)
            logtype = "adaddcash";
        }else if ("reinstall".equalsIgnoreCase(bean.getEvent_name())){
            logtype = "reinstall";
        }else {
            logtype = "inappevent";
        }
        sb.append(logtype).append("|");

        // Field 6 keeps the raw path text; Utils.parseInt turns it into the project key at the
        // end.
        String projectId = StringUtils.isEmpty(projectid) ? "0" : projectid;
        sb.append(projectId).append("|");

        // platform
        sb.append("3").append("|");

        // bundle id/包名
        String appid =  bean.getApp_id();
        sb.append(StringUtils.isEmpty(appid) ? "" : Utils.replaceStr(appid)).append("|");

        // os version/sdk版本号
        String osVersion = bean.getOs_version();
        sb.append(StringUtils.isEmpty(osVersion) ? "" : Utils.replaceStr(osVersion)).append("|");

        // platform system/设备型号
        String devicetype = bean.getDevice_model();
        // Field 10 comes from device_model here, whereas the V2 beans supply device_type.
        sb.append(StringUtils.isEmpty(devicetype) ? "" : Utils.replaceStr(devicetype)).append("|");

        // gaid/android_id
        String deviceinfo = "";
        // The advertising id comes first, with android_id used when it is null or empty. Unlike in
        // the V2 handlers, this value is not repeated at the end of the line.
        String gaid = bean.getAdvertising_id();
        if (gaid != null && !gaid.isEmpty()) {
            deviceinfo = StringUtils.isEmpty(gaid) ? "" : Utils.replaceStr(gaid);
            sb.append(deviceinfo).append("|");
        }else {
            String android_id = bean.getAndroid_id();
            deviceinfo = StringUtils.isEmpty(android_id) ? "" : Utils.replaceStr(android_id);
            sb.append(deviceinfo).append("|");
        }

        // appsflyer_id
        String appsflyer_id = bean.getAppsflyer_id();
        sb.append(StringUtils.isEmpty(appsflyer_id) ? "" : Utils.replaceStr(appsflyer_id)).append("|");

        // IP
        String ip = bean.getIp();
        // The payload IP is used, or the request's remote address when the payload has none.
        sb.append(StringUtils.isEmpty(ip) ? HttpUtil.getRemoteIp(request) : Utils.replaceStr(ip)).append("|");

        // user agent
        String ua = bean.getUser_agent();
        // The user agent is URL-decoded as UTF-8 before Utils.replaceStr, so %2F becomes a slash
        // and a plus becomes a space. A malformed percent escape makes URLDecoder throw
        // IllegalArgumentException, and the request fails.
        sb.append(StringUtils.isEmpty(ua) ? "" : Utils.replaceStr(URLDecoder.decode(ua, "UTF-8"))).append("|");

        // 点击时间
        String clicktime = bean.getAttributed_touch_time();
        // Field 15: the click time is parsed as UTC and reformatted in the project zone, the same
        // way as field 1, or the current time is used when it is absent. A click time that does
        // not match yyyy-MM-dd HH:mm:ss throws ParseException.
        if (!StringUtils.isEmpty(clicktime)){
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            sb.append(Time.formatTime(df.parse(clicktime).getTime(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }

        // These defaults apply only to null. A missing af_prt becomes empty, and media_source
        // falls back to the partner only when it is null, so an empty media_source stays empty.
        String partner = (bean.getAf_prt() == null) ? "" : bean.getAf_prt();
        String network_id = (bean.getMedia_source() == null) ? partner : bean.getMedia_source();
        String campaign_id = (bean.getAf_c_id() == null) ? "" : bean.getAf_c_id();
        String adgroup_id = (bean.getAf_adset_id() == null) ? "" : bean.getAf_adset_id();
        String creative_id = (bean.getAf_ad_id() == null) ? "" : bean.getAf_ad_id();
        // The tracker key joins the network and the three ids with dashes; net, c7, empty and
        // empty give net-c7--.
        String tracker = network_id + "-" + campaign_id + "-" + adgroup_id + "-" + creative_id;

        String campaign_name = (bean.getCampaign() == null) ? "" : bean.getCampaign();
        String adgroup_name = (bean.getAf_adset() == null) ? "" : bean.getAf_adset();
        String creative_name = (bean.getAf_ad() == null) ? "" : bean.getAf_ad();
        // When all three ids are empty, the key is built from the names instead: net, camp, set1
        // and ad9 give net-camp-set1-ad9. Field 16 is this key passed through Utils.md5.
        if (StringUtils.isEmpty(campaign_id) && StringUtils.isEmpty(adgroup_id) && StringUtils.isEmpty(creative_id)) {
            tracker = network_id + "-" + campaign_name + "-" + adgroup_name + "-" + creative_name;
        }
        // tracking_id
        sb.append(Utils.md5(tracker)).append("|");

        // network_name
        String network_name = network_id;
        // Field 17 joins the network and the three names with double colons, such as
        // net::camp::set1::ad9; with empty names the separators run together, giving net::::::.
        // The remaining attribution fields up to creative id need no emptiness check because each
        // was defaulted to an empty string above.
        String trackerName = network_name + "::" + campaign_name + "::" + adgroup_name + "::" + creative_name;
        sb.append(Utils.replaceStr(trackerName)).append("|");
        // media_source/agency
        sb.append(Utils.replaceStr(network_name)).append("|");
        // campaign name
        sb.append(Utils.replaceStr(campaign_name)).append("|");
        // adgroup name
        sb.append(Utils.replaceStr(adgroup_name)).append("|");
        // creative name
        sb.append(Utils.replaceStr(creative_name)).append("|");
        // campaign id
        sb.append(Utils.replaceStr(campaign_id)).append("|");
        // country_code
        String country = bean.getCountry_code();
        // The country code is lowercased after Utils.replaceStr, so US becomes us; a missing code
        // leaves the field empty.
        sb.append(StringUtils.isEmpty(country) ? "" : Utils.replaceStr(country).toLowerCase()).append("|");
        // adgroup id
        sb.append(Utils.replaceStr(adgroup_id)).append("|");
        // creatvie id
        sb.append(Utils.replaceStr(creative_id)).append("|");

        // 针对不同的回调数据类型的解析处理
        // 安装/重定向/重装事件
        if ("adevent".equals(logtype) || "adreattribution".equals(logtype) || "reinstall".equals(logtype)){
            // This is the tail for install, re-attribution and reinstall. Its first pipe closes an
            // extra empty field after creative id, so the tail reads: empty, site id, sub-site id,
            // channel, partner, network account id, two empty fields, customer user id, with no
            // trailing pipe. A value is written only when it is non-empty, but the pipes are
            // always written, so positions hold.
            sb.append("|");// af_sub1/siteid
            String afSiteId = bean.getAf_siteid();
            if (!StringUtils.isEmpty(afSiteId)) {
                sb.append(Utils.replaceStr(afSiteId));
            }
            sb.append("|");// af_sub2/sub_site_id/reserve3
            String afSubSiteId = bean.getAf_sub_siteid();
            if (!StringUtils.isEmpty(afSubSiteId)) {
                sb.append(Utils.replaceStr(afSubSiteId));
            }
            sb.append("|");// af_sub3/channel/reserve4
            String afChannel = bean.getAf_channel();
            if (!StringUtils.isEmpty(afChannel)) {
                sb.append(Utils.replaceStr(afChannel));
            }
            // The partner written here is the raw af_prt value, not the media-source fallback used
            // for the network fields.
            sb.append("|");// af_sub4 == partner
            if (!StringUtils.isEmpty(partner)){
                sb.append(Utils.replaceStr(partner));
            }
            sb.append("|");// af_sub5
            String accountId = bean.getNetwork_account_id();
            if (!StringUtils.isEmpty(accountId)){
                sb.append(Utils.replaceStr(accountId));
            }
            sb.append("|");// referrel_url
            // These two pipes leave two empty fields before the customer user id, which closes the
            // line.
            sb.append("|").append("|");
            String cuid = bean.getCustomer_user_id();
            if (!StringUtils.isEmpty(cuid)){
                sb.append(Utils.replaceStr(cuid));
            }
        }else if (logtype.equals("adaddcash")){// 充值事件(包括内购)
            // revenue_currency
            String revenue_currency = (bean.getEvent_revenue_currency() == null) ? "" : bean.getEvent_revenue_currency();
            // This is the purchase tail: currency, revenue, revenue in the selected currency,
            // selected currency, USD revenue, partner, event source, network account id, two empty
            // fields, customer user id. Missing amounts default to 0 and missing currencies to
            // empty; only a null triggers the default, and an empty string is written as it is.
            sb.append(Utils.replaceStr(revenue_currency)).append("|");
            // revenue
            String revenue = (bean.getEvent_revenue() == null) ? "0" : bean.getEvent_revenue();
            sb.append(Utils.replaceStr(revenue)).append("|");
            // 选定货币金额
            String revenue_in_selected_currency = (bean.getRevenue_in_selected_currency() == null) ? "0" : bean.getRevenue_in_selected_currency();
            sb.append(Utils.replaceStr(revenue_in_selected_currency)).append("|");
            // 充值货币
            String selected_currency = (bean.getSelected_currency() == null) ? "" : bean.getSelected_currency();
            sb.append(Utils.replaceStr(selected_currency)).append("|");
            // 美元
            String revenue_usd = (bean.getEvent_revenue_usd() == null) ? "0" : bean.getEvent_revenue_usd();
            sb.append(Utils.replaceStr(revenue_usd)).append("|");

            // No separator precedes the partner because the USD revenue field already ended with
            // one.
            if (!StringUtils.isEmpty(partner)){
                sb.append(Utils.replaceStr(partner));
            }
            sb.append("|");// af_sub4/Event Source
            String eventSource = bean.getEvent_source();
            if (!StringUtils.isEmpty(eventSource)){
                sb.append(Utils.replaceStr(eventSource));
            }
            sb.append("|");// af_sub5 == sub_site_id
            String accountId = bean.getNetwork_account_id();
            if (!StringUtils.isEmpty(accountId)){
                sb.append(Utils.replaceStr(accountId));
            }
            sb.append("|");// 广告联盟官网
            sb.append("|").append("|");// fb_adset_name,fb_adset_name_id reserved.
            String cuid = bean.getCustomer_user_id();
            if (!StringUtils.isEmpty(cuid)){
                sb.append(Utils.replaceStr(cuid));
            }
        }else {// 其他 in-app 事件
            // event_name
            String event_name = (bean.getEvent_name() == null) ? "" : bean.getEvent_name();
            // This is the in-app tail: event name, event value, site id, sub-site id, channel,
            // partner, network account id, two empty fields, customer user id. A missing event
            // name, which was also classified as inappevent, is written as an empty field.
            sb.append(Utils.replaceStr(event_name)).append("|");
            // event_value
            String event_value = (bean.getEvent_value() == null) ? "" : bean.getEvent_value();
            // event_value is copied as a string through Utils.replaceStr, without being parsed.
            sb.append(Utils.replaceStr(event_value)).append("|");

            // From here on, each value is written before its pipe, so the site id sits directly
            // after the event value's separator.
            String afSiteId = bean.getAf_siteid();
            if (!StringUtils.isEmpty(afSiteId)){
                sb.append(Utils.replaceStr(afSiteId));
            }
            sb.append("|");// af_sub4= sub_site_id
            String afSubSiteId = bean.getAf_sub_siteid();
            if (!StringUtils.isEmpty(afSubSiteId)){
                sb.append(Utils.replaceStr(afSubSiteId));
            }
            sb.append("|");// af_sub5= channel
            String afChannel = bean.getAf_channel();
            if (!StringUtils.isEmpty(afChannel)){
                sb.append(Utils.replaceStr(afChannel));
            }
            sb.append("|");// 广告联盟官网
            if (!StringUtils.isEmpty(partner)){
                sb.append(Utils.replaceStr(partner));
            }
            sb.append("|");// fb_adset_name / fb_adset_name_id reserved.
            String accountId = bean.getNetwork_account_id();
            if (!StringUtils.isEmpty(accountId)){
                sb.append(Utils.replaceStr(accountId));
            }
            sb.append("|");// is_primary_attribution
            // As in the other tails, two empty positions come before the customer user id that
            // ends the line.
            sb.append("|").append("|");// referrel_url,Android OSverion;
            String cuid = bean.getCustomer_user_id();
            if (!StringUtils.isEmpty(cuid)){
                sb.append(Utils.replaceStr(cuid));
            }
        }

        // The built line is not logged here, unlike in the V2 handlers; only the raw body was
        // logged on entry.
        String content = sb.toString();
        // 统一处理接入日志
        LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);

        // Returned after the hand-off; a failure in processAdEventCallbackLog propagates instead.
        return "{ok}";
    }

    /**
     * Handles the same events for iOS, with the same type mapping, time handling, tracker
     * derivation and tails as the Android clientLog handler, but with platform code 2 and idfa or
     * idfv as the device id. The last tail branch tests for inappevent explicitly, which covers
     * the only type the earlier branches leave.
     */
    @RequestMapping(value = "/{projectid}/ios/clientLog", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String clientIOSLog(
            @PathVariable(value = "projectid") String projectid,
            HttpServletRequest request,
            @RequestBody String jsonContent
    )throws Exception {
        StringBuilder sb = new StringBuilder();

        log.info("[clientIOSLog] jsonContent={}", jsonContent.replaceAll("\r\n", ""));
        EventByiOSBean bean = JsonUtil.transToObject(jsonContent, EventByiOSBean.class);

        String logtime = bean.getEvent_time();
        if (!StringUtils.isEmpty(logtime)){
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            sb.append(Time.formatTime(df.parse(logtime).getTime(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }

        if (!StringUtils.isEmpty(logtime)){
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            long longtime = df.parse(logtime).getTime();
            sb.append(longtime/1000L).append("|");
        }else {
            sb.append(System.currentTimeMillis()/1000L).append("|");
        }
        String timezone = "UTC+0000";
        if (bean.getEvent_time_selected_timezone() != null) {
            String[] timeZone = bean.getEvent_time_selected_timezone().split("\\+");
            if (timeZone != null && timeZone.length == 2) {
                timezone = "UTC+" + timeZone[1];
            }
        }
        sb.append(StringUtils.isEmpty(timezone) ? "" : Utils.replaceStr(timezone)).append("|");
        sb.append(System.nanoTime()).append((new Random()).nextInt(100000)).append("|");

        // in-app事件IOS
        String logtype = "";
        // This is the same five-way mapping that ignores case; a null event name falls through to
        // inappevent.
        if ("install".equalsIgnoreCase(bean.getEvent_name())) {
            logtype = "adevent";
        } else if ("re-engagement".equalsIgnoreCase(bean.getEvent_name()) || "re-attribution".equalsIgnoreCase(bean.getEvent_name())) {
            logtype = "adreattribution";
        }else if ("purchase".equalsIgnoreCase(bean.getEvent_name()) || "s2s_purchase".equalsIgnoreCase(bean.getEvent_name())){// 充值事件(包括内购)
            logtype = "adaddcash";
        }else if ("reinstall".equalsIgnoreCase(bean.getEvent_name())){
            logtype = "reinstall";
        }else {
            logtype = "inappevent";
        }
        sb.append(logtype).append("|");

        String projectId = StringUtils.isEmpty(projectid) ? "0" : projectid;
        sb.append(projectId).append("|");

        // platform
        sb.append("2").append("|");

        // bundle id
        String appid =  bean.getApp_id();
        sb.append(StringUtils.isEmpty(appid) ? "" : Utils.replaceStr(appid)).append("|");

        // os version
        String osVersion = bean.getOs_version();
        sb.append(StringUtils.isEmpty(osVersion) ? "" : Utils.replaceStr(osVersion)).append("|");

        // platform system
        String devicetype = bean.getDevice_model();
        sb.append(StringUtils.isEmpty(devicetype) ? "" : Utils.replaceStr(devicetype)).append("|");

        // idfa/idfv
        String deviceinfo = "";
        String idfa = bean.getIdfa();
        // idfa is used when it is non-empty, otherwise idfv. The single append after the choice
        // writes whichever was picked, or an empty field.
        if (idfa != null && !idfa.isEmpty()){
            deviceinfo = StringUtils.isEmpty(idfa) ? "" : Utils.replaceStr(idfa);
        }else {
            String idfv = bean.getIdfv();
            deviceinfo = StringUtils.isEmpty(idfv) ? "" : Utils.replaceStr(idfv);
        }
        sb.append(deviceinfo).append("|");

        // appsflyer_id
        String appsflyer_id = bean.getAppsflyer_id();
        sb.append(StringUtils.isEmpty(appsflyer_id) ? "" : Utils.replaceStr(appsflyer_id)).append("|");

        // IP
        String ip = bean.getIp();
        sb.append(StringUtils.isEmpty(ip) ? HttpUtil.getRemoteIp(request) : Utils.replaceStr(ip)).append("|");

        // user agent
        String ua = bean.getUser_agent();
        // URL-decoding as UTF-8 turns escapes such as %20 into characters before Utils.replaceStr;
        // a bad escape throws and aborts the request.
        sb.append(StringUtils.isEmpty(ua) ? "" : Utils.replaceStr(URLDecoder.decode(ua, "UTF-8"))).append("|");

        // 点击时间
        String clicktime = bean.getAttributed_touch_time();
        if (!StringUtils.isEmpty(clicktime)){
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            sb.append(Time.formatTime(df.parse(clicktime).getTime(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }else {
            sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append("|");
        }

        // These defaults apply only to null, as on Android: media_source falls back to af_prt only
        // when it is null.
        String partner = (bean.getAf_prt() == null) ? "" : bean.getAf_prt();
        String network_id = (bean.getMedia_source() == null) ? partner : bean.getMedia_source();
        String campaign_id = (bean.getAf_c_id() == null) ? "" : bean.getAf_c_id();
        String adgroup_id = (bean.getAf_adset_id() == null) ? "" : bean.getAf_adset_id();
        String creative_id = (bean.getAf_ad_id() == null) ? "" : bean.getAf_ad_id();
        String tracker = network_id + "-" + campaign_id + "-" + adgroup_id + "-" + creative_id;

        String campaign_name = (bean.getCampaign() == null) ? "" : bean.getCampaign();
        String adgroup_name = (bean.getAf_adset() == null) ? "" : bean.getAf_adset();
        String creative_name = (bean.getAf_ad() == null) ? "" : bean.getAf_ad();
        // The key switches to the names when no id is present, then goes through Utils.md5 into
        // field 16.
        if (StringUtils.isEmpty(campaign_id) && StringUtils.isEmpty(adgroup_id) && StringUtils.isEmpty(creative_id)) {
            tracker = network_id + "-" + campaign_name + "-" + adgroup_name + "-" + creative_name;
        }
        // tracking_id
        sb.append(Utils.md5(tracker)).append("|");

        // network_name
        String network_name = network_id;
        // channel id/name
        String trackerName = network_name + "::" + campaign_name + "::" + adgroup_name + "::" + creative_name;
        sb.append(Utils.replaceStr(trackerName)).append("|");
        // media_source/agency
        sb.append(Utils.replaceStr(network_name)).append("|");
        // campaign name
        sb.append(Utils.replaceStr(campaign_name)).append("|");
        // adgroup name
        sb.append(Utils.replaceStr(adgroup_name)).append("|");
        // creative name
        sb.append(Utils.replaceStr(creative_name)).append("|");
        // campaign id
        sb.append(Utils.replaceStr(campaign_id)).append("|");
        // country_code
        String country = bean.getCountry_code();
        // The country is lowercased; fields 24 and 25 that follow are the adgroup id and the
        // creative id.
        sb.append(StringUtils.isEmpty(country) ? "" : Utils.replaceStr(country).toLowerCase()).append("|");
        // adgroup id
        sb.append(Utils.replaceStr(adgroup_id)).append("|");
        // creative id
        sb.append(Utils.replaceStr(creative_id)).append("|");

        // This tail starts with an extra empty field, then holds site id, sub-site id, channel,
        // partner, account id, two empty fields and the customer user id, with no trailing pipe.
        if ("adevent".equals(logtype) || "adreattribution".equals(logtype) || "reinstall".equals(logtype)){
            sb.append("|");// af_sub1/siteid
            String afSiteId = bean.getAf_siteid();
            if (!StringUtils.isEmpty(afSiteId)) {
                sb.append(Utils.replaceStr(afSiteId));
            }
            sb.append("|");// af_sub2/sub_site_id/reserve3
            String afSubSiteId = bean.getAf_sub_siteid();
            if (!StringUtils.isEmpty(afSubSiteId)) {
                sb.append(Utils.replaceStr(afSubSiteId));
            }
            sb.append("|");// af_sub3/channel/reserve4
            String afChannel = bean.getAf_channel();
            if (!StringUtils.isEmpty(afChannel)) {
                sb.append(Utils.replaceStr(afChannel));
            }
            sb.append("|");// af_sub4
            if (!StringUtils.isEmpty(partner)){
                sb.append(Utils.replaceStr(partner));
            }
            sb.append("|");// af_sub5
            String accountId = bean.getNetwork_account_id();
            if (!StringUtils.isEmpty(accountId)){
                sb.append(Utils.replaceStr(accountId));
            }
            sb.append("|");// referrel_url
            sb.append("|").append("|");
            String cuid = bean.getCustomer_user_id();
            if (!StringUtils.isEmpty(cuid)){
                sb.append(Utils.replaceStr(cuid));
            }
        }else if (logtype.equals("adaddcash")){// 充值事件(包括内购)
            // revenue_currency
            String revenue_currency = (bean.getEvent_revenue_currency() == null) ? "" : bean.getEvent_revenue_currency();
            // This is the purchase tail; null amounts become 0 and null currencies become empty
            // before Utils.replaceStr.
            sb.append(Utils.replaceStr(revenue_currency)).append("|");
            // revenue
            String revenue = (bean.getEvent_revenue() == null) ? "0" : bean.getEvent_revenue();
            sb.append(Utils.replaceStr(revenue)).append("|");
            // 选定货币金额
            String revenue_in_selected_currency = (bean.getRevenue_in_selected_currency() == null) ? "0" : bean.getRevenue_in_selected_currency();
            sb.append(Utils.replaceStr(revenue_in_selected_currency)).append("|");
            // 充值货币
            String selected_currency = (bean.getSelected_currency() == null) ? "" : bean.getSelected_currency();
            sb.append(Utils.replaceStr(selected_currency)).append("|");
            // 美元
            String revenue_usd = (bean.getEvent_revenue_usd() == null) ? "0" : bean.getEvent_revenue_usd();
            sb.append(Utils.replaceStr(revenue_usd)).append("|");

            // The partner directly follows the pipe of the USD revenue field.
            if (!StringUtils.isEmpty(partner)){
                sb.append(Utils.replaceStr(partner));
            }
            sb.append("|");// af_sub3/Event Source
            String eventSource = bean.getEvent_source();
            if (!StringUtils.isEmpty(eventSource)){
                sb.append(Utils.replaceStr(eventSource));
            }
            sb.append("|");// af_sub3/sub_site_id
            String accountId = bean.getNetwork_account_id();
            if (!StringUtils.isEmpty(accountId)){
                sb.append(Utils.replaceStr(accountId));
            }
            sb.append("|");// 广告联盟官网
            sb.append("|").append("|");// reserve;
            String cuid = bean.getCustomer_user_id();
            if (!StringUtils.isEmpty(cuid)){
                sb.append(Utils.replaceStr(cuid));
            }

        }else if (logtype.equals("inappevent")){// 其他 in-app 事件
            // event_name
            String event_name = (bean.getEvent_name() == null) ? "" : bean.getEvent_name();
            // The in-app tail has the same order as on Android: event name, event value, site id,
            // sub-site id, channel, partner, account id, two empty fields, customer user id.
            sb.append(Utils.replaceStr(event_name)).append("|");
            // event_value
            String event_value = (bean.getEvent_value() == null) ? "" : bean.getEvent_value();
            sb.append(Utils.replaceStr(event_value)).append("|");

            String afSiteId = bean.getAf_siteid();
            if (!StringUtils.isEmpty(afSiteId)){
                sb.append(Utils.replaceStr(afSiteId));
            }
            sb.append("|");// af_sub4
            String afSubSiteId = bean.getAf_sub_siteid();
            if (!StringUtils.isEmpty(afSubSiteId)){
                sb.append(Utils.replaceStr(afSubSiteId));
            }
            sb.append("|");// af_sub4  channel
            String afChannel = bean.getAf_channel();
            if (!StringUtils.isEmpty(afChannel)){
                sb.append(Utils.replaceStr(afChannel));
            }
            sb.append("|");// 广告联盟官网
            if (!StringUtils.isEmpty(partner)){
                sb.append(Utils.replaceStr(partner));
            }
            sb.append("|");// af_sub5
            String accountId = bean.getNetwork_account_id();
            if (!StringUtils.isEmpty(accountId)){
                sb.append(Utils.replaceStr(accountId));
            }
            sb.append("|");// referrel_url
            sb.append("|").append("|");
            String cuid = bean.getCustomer_user_id();
            if (!StringUtils.isEmpty(cuid)){
                sb.append(Utils.replaceStr(cuid));
            }

        }

        // The line is not logged before the hand-off; logtype goes with it, so
        // processAdEventCallbackLog receives the type that chose the tail layout.
        String content = sb.toString();
        // 统一处理接入日志
        LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);

        return "{ok}";
    }

}
