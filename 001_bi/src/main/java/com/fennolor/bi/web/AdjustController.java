/*
 * Receives ad-attribution callbacks over GET or POST under /adjust/{projectid}/... and turns each
 * one into a single pipe-delimited text record. The record is logged and then passed to
 * LogManager.instance().processAdEventCallbackLog together with a fixed log type. The five record
 * handlers share one layout for their first 25 fields: event time in the project's timezone, epoch
 * seconds, timezone, a generated log id, log type, project id, OS code, app and device details,
 * IP, user agent, click time, and then tracker and campaign, ad group and creative fields derived
 * from the request. Each handler then appends its own tail fields. Nothing is shared between
 * requests except the static logger, and each handler answers the literal "{ok}" once the record
 * has been handed on.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.util.HttpUtil;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/adjust")
public class AdjustController
{
	/**
	 * Used only to write each assembled record at info level, just before it is passed to
	 * LogManager.
	 */
	private static final Logger log = LoggerFactory.getLogger(AdjustController.class);

	/**
	 * Liveness probe at /adjust/test for GET or POST: it reads nothing from the request and always
	 * answers the fixed body "{ok}".
	 */
	@RequestMapping(value="/test", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public String test(HttpServletRequest request)
	{
		return "{ok}";
	}

	/**
	 * Builds a 28-field record of log type adevent: the 25 shared fields, then hardware_name, then
	 * two fields that are always empty. The projectid path value must parse as an int, because
	 * Integer.parseInt runs on it while the first field is being built; a non-numeric value throws
	 * NumberFormatException before anything is logged or passed on.
	 */
	@RequestMapping(value="/{projectid}/clientADEventLog", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public String clientADEventLog(@PathVariable("projectid") String projectid, HttpServletRequest request) throws UnsupportedEncodingException
	{
		// Fields are appended in a fixed order and each is followed by '|' except the last, so a
		// value's position in the record is its meaning. Adding, removing or reordering an append
		// shifts every later field for whatever reads these records.
		StringBuilder sb = new StringBuilder();
		// logtime
		String logtime = request.getParameter("EVENTTIME");
		// EVENTTIME is epoch seconds, and multiplying by 1000 gives the milliseconds
		// Time.formatTime takes (1500 becomes 1500000). The result is rendered in the timezone
		// LogManager holds for this project. With no EVENTTIME the server's current time is used;
		// a value that is not a whole number makes Long.parseLong throw NumberFormatException.
		if (!StringUtils.isEmpty(logtime))
			sb.append(Time.formatTime(Long.parseLong(logtime)*1000l, "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		// The second field holds the same instant as raw epoch seconds: either the parsed
		// EVENTTIME, or the current milliseconds divided by 1000 with the remainder dropped
		// (1234567 ms gives 1234).
		if (!StringUtils.isEmpty(logtime))
			sb.append(Long.parseLong(logtime)).append('|');
		else
			sb.append(System.currentTimeMillis()/1000l).append('|');
		// timezone
		String timezone = request.getParameter("TIMEZONE");
		// A missing or empty request value becomes an empty field rather than the text null, which
		// keeps the field count fixed. A present value goes through Utils.replaceStr before it is
		// appended. Most fields below use this same pattern.
		sb.append(StringUtils.isEmpty(timezone)?"":Utils.replaceStr(timezone)).append('|');
		// logid
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append('|');
		// logtype
		String logtype = "adevent";
		// The log id appended just above is the nanoTime digits followed directly by a fresh
		// random number from 0 to 99999, with no separator or padding; for example, 123456789 and
		// 42 give 12345678942. The logtype written here is the same constant later passed to
		// processAdEventCallbackLog.
		sb.append(logtype).append('|');
		// projectid
		String projectId = StringUtils.isEmpty(projectid)?"0":projectid;
		// The record carries the path value exactly as given. The defaulted projectId ("0" when
		// empty) is used only for the Utils.parseInt argument in the final LogManager call.
		sb.append(projectid).append('|');
		// os
		String os = request.getParameter("OS");
		// OS is trimmed and lower-cased before it is compared, so " iOS " and "IOS" both match
		// ios; a null OS skips this step and falls through to the empty branch below.
		if (os != null)
			os = os.trim().toLowerCase();
		// OS is written as the code 2 for ios and 3 for android. Any other value, including a
		// missing one, still appends the separator, so the field is empty but present.
		if ("ios".equals(os)) {
			sb.append("2").append('|');
		} else if ("android".equals(os)) {
			sb.append("3").append('|');
		} else {
			sb.append('|');
		}
		// appid
		String appid = request.getParameter("APPID");
		sb.append(StringUtils.isEmpty(appid)?"":Utils.replaceStr(appid)).append('|');
		// osversion
		String osVersion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osVersion)?"":Utils.replaceStr(osVersion)).append('|');
		// device type
		String devicetype = request.getParameter("device_name");
		// This field reads the lower-case parameter device_name, unlike the upper-case parameter
		// names used for the surrounding fields.
		sb.append(StringUtils.isEmpty(devicetype)?"":Utils.replaceStr(devicetype)).append('|');
		// adid
		String adid = request.getParameter("ADID");
		// android id, idfa
		String gps_adid = "";
		String idfa = "";
		String deviceinfo = "";
		// The device identifier field depends on the normalized OS. For android it reads GPSADID
		// and falls back to ANDROIDID only when GPSADID is absent (null), not when it is present
		// but empty, so a request with GPSADID= gets an empty field. ios does the same with IDFA
		// and IDFV. Any other OS writes an empty field.
		if ("android".equals(os))
		{
			gps_adid = request.getParameter("GPSADID");
			if (gps_adid == null)
			{
				gps_adid = request.getParameter("ANDROIDID");
			}
			deviceinfo = StringUtils.isEmpty(gps_adid)?"":Utils.replaceStr(gps_adid);
			sb.append(deviceinfo).append('|');
		}
		else if ("ios".equals(os))
		{
			idfa = request.getParameter("IDFA");
			if (idfa == null)
			{
				idfa = request.getParameter("IDFV");
			}
			deviceinfo = StringUtils.isEmpty(idfa)?"":Utils.replaceStr(idfa);
			sb.append(deviceinfo).append('|');
		}
		else
		{
			sb.append('|');
		}
		// ADID is written after the platform-specific id whatever the OS, so both identifiers can
		// appear in one record.
		sb.append(StringUtils.isEmpty(adid)?"":Utils.replaceStr(adid)).append('|');
		// ip
		String ip = request.getParameter("IP");
		// Unlike the other fields, an empty IP is not left blank: the address that
		// HttpUtil.getRemoteIp reports for this request is written instead.
		sb.append(StringUtils.isEmpty(ip)?HttpUtil.getRemoteIp(request):Utils.replaceStr(ip)).append('|');
		// user agent string
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)?"":Utils.replaceStr(ua)).append('|');
		// click time
		String clicktime = request.getParameter("CLICKTIME");
		// Click time uses the Time.formatTime overload without the project timezone, unlike the
		// event time in the first field. Without CLICKTIME the current time is written, so this
		// field is never empty.
		if (!StringUtils.isEmpty(clicktime))
			sb.append(Time.formatTime(Long.parseLong(clicktime)*1000l, "yyyy-MM-dd HH:mm:ss")).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append('|');
		// Attribution parameters are read with null mapped to "" and without replaceStr, so the
		// equals and lastIndexOf calls below never see null. replaceStr is applied only when the
		// derived values are appended.
		String network_name = request.getParameter("NETWORKNAME") == null?"":request.getParameter("NETWORKNAME");
		String fb_campaign_id = request.getParameter("FBCAMPAIGNID") == null?"":request.getParameter("FBCAMPAIGNID");
		String fb_adgroup_id = request.getParameter("FBADGROUPID") == null?"":request.getParameter("FBADGROUPID");
		String fb_creative_id = request.getParameter("FBCREATIVEID") == null?"":request.getParameter("FBCREATIVEID");
		String fb_campaign_name = request.getParameter("FBCAMPAIGNNAME") == null?"":request.getParameter("FBCAMPAIGNNAME");
		String fb_adgroup_name = request.getParameter("FBADGROUPNAME") == null?"":request.getParameter("FBADGROUPNAME");
		String fb_creative_name = request.getParameter("FBCREATIVENAME") == null?"":request.getParameter("FBCREATIVENAME");
		// campaign_name
		String campaign_name = request.getParameter("CAMPAIGNNAME") == null?"":request.getParameter("CAMPAIGNNAME");
		// When the network is Unattributed and an fb campaign name is present, the campaign name
		// is rebuilt as that name followed by the fb id in parentheses: Promo and 77 give "Promo
		// (77)", and an empty id gives "Promo ()". The ad group and creative names below follow
		// the same rule with their own fb values.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name))
			campaign_name = fb_campaign_name + " (" + fb_campaign_id + ")";
		// adgroup_name
		String adgroup_name = request.getParameter("ADGROUPNAME") == null?"":request.getParameter("ADGROUPNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_name))
			adgroup_name = fb_adgroup_name + " (" + fb_adgroup_id + ")";
		// creative_name
		String creative_name = request.getParameter("CREATIVENAME") == null?"":request.getParameter("CREATIVENAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_name))
			creative_name = fb_creative_name + " (" + fb_creative_id + ")";
		// The three ids start empty, and each is then set by exactly one of the three branches
		// that follow.
		String creative_id = "";
		String campaign_id = "";
		// Each id is chosen in this order. First, the fb id, when the network is Unattributed and
		// that id is non-empty. Otherwise, the text between the last '(' and the last ')' of the
		// matching name: in "Summer Sale (12345)", '(' is at index 12 and ')' at 18, so
		// substring(13, 18) gives 12345. Otherwise, the whole name. A name rebuilt with an empty
		// fb id, such as "Promo ()", therefore yields an empty id.
		String adgroup_id = "";
		// campaign_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			campaign_id = fb_campaign_id;
		else if (campaign_name.lastIndexOf("(") != -1 && campaign_name.lastIndexOf(")") != -1)
			campaign_id = campaign_name.substring(campaign_name.lastIndexOf("(")+1, campaign_name.lastIndexOf(")"));
		else
			campaign_id = campaign_name;
		// adgroup_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_id))
			adgroup_id = fb_adgroup_id;
		else if (adgroup_name.lastIndexOf("(") != -1 && adgroup_name.lastIndexOf(")") != -1)
			adgroup_id = adgroup_name.substring(adgroup_name.lastIndexOf("(")+1,adgroup_name.lastIndexOf(")"));
		else
			adgroup_id = adgroup_name;
		// creative_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_id))
			creative_id = fb_creative_id;
		else if (creative_name.lastIndexOf("(") != -1 && creative_name.lastIndexOf(")") != -1)
			creative_id = creative_name.substring(creative_name.lastIndexOf("(")+1,creative_name.lastIndexOf(")"));
		else
			creative_id = creative_name;
		// tracker
		String tracker = "";
		// The tracker is chosen by branches tested in order, using case-sensitive exact matches.
		// For an Unattributed network with an fb campaign id, it is Utils.md5 of a fixed prefix
		// and the three raw fb ids joined by '-'. For the four listed install networks, it is the
		// same hash built from the derived ids. Otherwise it is the TRACKER parameter as sent.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			tracker = Utils.md5("facebook-"+fb_campaign_id+"-"+fb_adgroup_id+"-"+fb_creative_id);
		else if (network_name.equals("Facebook Installs") || network_name.equals("Facebook Messenger Installs") || network_name.equals("Off-Facebook Installs") || network_name.equals("Instagram Installs"))
			tracker = Utils.md5("facebook-"+campaign_id+"-"+adgroup_id+"-"+creative_id);
		else
			tracker = request.getParameter("TRACKER");
		// When TRACKER is missing in the fallback branch, tracker is null and the field is written
		// empty.
		sb.append(StringUtils.isEmpty(tracker)?"":Utils.replaceStr(tracker)).append('|');
		String trackerName = "";
		// The tracker name is built from a fixed prefix and the three fb names joined by '::' only
		// when the network is Unattributed and the fb campaign name is non-empty. Empty ad group
		// or creative names still leave their slots, so A, "" and C give prefix::A::::C. Otherwise
		// TRACKERNAME is used.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name)) 
			trackerName = "facebook::"+fb_campaign_name+"::"+fb_adgroup_name+"::"+fb_creative_name;
		else
			trackerName = request.getParameter("TRACKERNAME");
		sb.append(StringUtils.isEmpty(trackerName)?"":Utils.replaceStr(trackerName)).append('|');
		// The network name is written as received; the Unattributed rewrites above change only the
		// derived name, id and tracker fields.
		sb.append(StringUtils.isEmpty(network_name)?"":Utils.replaceStr(network_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_name)?"":Utils.replaceStr(campaign_name)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_name)?"":Utils.replaceStr(adgroup_name)).append('|');
		sb.append(StringUtils.isEmpty(creative_name)?"":Utils.replaceStr(creative_name)).append('|');
		// The order here is campaign id, then country, then ad group id and creative id. Country
		// sits between the ids, so the three ids are not adjacent in the record.
		sb.append(StringUtils.isEmpty(campaign_id)?"":Utils.replaceStr(campaign_id)).append('|');
		String country = request.getParameter("COUNTRY");
		sb.append(StringUtils.isEmpty(country)?"":Utils.replaceStr(country)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_id)?"":Utils.replaceStr(adgroup_id)).append('|');
		sb.append(StringUtils.isEmpty(creative_id)?"":Utils.replaceStr(creative_id)).append('|');
		// From here the fields are specific to adevent: hardware_name, then user id and role id,
		// which are always written empty.
		String hardware_name = request.getParameter("hardware_name");
		sb.append(StringUtils.isEmpty(hardware_name)?"":Utils.replaceStr(hardware_name)).append('|');
		String userid = "";
		sb.append(userid).append('|');
		String roleid = "";
		// The last field gets no trailing '|', so a record always has one fewer separator than it
		// has fields.
		sb.append(roleid);
		// Each char is turned back into one ISO-8859-1 byte and the bytes are decoded as UTF-8,
		// which restores multi-byte text from parameters the container decoded as ISO-8859-1. Both
		// charsets are ones every Java platform must support, so the declared
		// UnsupportedEncodingException cannot arise from these names.
		String content = new String(sb.toString().getBytes("iso8859-1"),"UTF-8");
		log.info("clientADEventLog: content={}", content);
		// The defaulted project id goes through Utils.parseInt, and logtype is passed alongside
		// the record. "{ok}" is returned only after this call returns; an exception here
		// propagates instead.
		LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);
		return "{ok}";
	}

	
	/**
	 * Builds the adsession record: the same 25 shared fields, assembled exactly as in
	 * clientADEventLog, ending with the creative id and with no extra tail. Any change to the
	 * shared layout has to be made in all five handlers for their records to stay aligned.
	 */
	@RequestMapping(value="/{projectid}/clientADSessionLog", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public String clientADSessionLog(@PathVariable("projectid") String projectid, HttpServletRequest request) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		// logtime
		String logtime = request.getParameter("EVENTTIME");
		// As in clientADEventLog, the projectid path value must parse as an int here, and
		// EVENTTIME seconds are scaled by 1000 before formatting in the project's timezone.
		if (!StringUtils.isEmpty(logtime))
			sb.append(Time.formatTime(Long.parseLong(logtime)*1000l, "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		if (!StringUtils.isEmpty(logtime))
			sb.append(Long.parseLong(logtime)).append('|');
		else
			sb.append(System.currentTimeMillis()/1000l).append('|');
		// timezone
		String timezone = request.getParameter("TIMEZONE");
		sb.append(StringUtils.isEmpty(timezone)?"":Utils.replaceStr(timezone)).append('|');
		// logid
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append('|');
		// logtype
		String logtype = "adsession";
		// adsession is written as the fifth field and is also the type argument in the final
		// LogManager call.
		sb.append(logtype).append('|');
		// projectid
		String projectId = StringUtils.isEmpty(projectid)?"0":projectid;
		sb.append(projectid).append('|');
		// os
		String os = request.getParameter("OS");
		if (os != null)
			os = os.trim().toLowerCase();
		// Same OS coding as the other handlers: 2 for ios, 3 for android, otherwise an empty
		// field.
		if ("ios".equals(os)) {
			sb.append("2").append('|');
		} else if ("android".equals(os)) {
			sb.append("3").append('|');
		} else {
			sb.append('|');
		}
		// appid
		String appid = request.getParameter("APPID");
		sb.append(StringUtils.isEmpty(appid)?"":Utils.replaceStr(appid)).append('|');
		// osversion
		String osVersion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osVersion)?"":Utils.replaceStr(osVersion)).append('|');
		// device type
		String devicetype = request.getParameter("device_name");
		sb.append(StringUtils.isEmpty(devicetype)?"":Utils.replaceStr(devicetype)).append('|');
		// adid
		String adid = request.getParameter("ADID");
		// android id, idfa
		String gps_adid = "";
		String idfa = "";
		String deviceinfo = "";
		// The same id lookup as in clientADEventLog: the fallback parameter is read only when the
		// first one is absent, not when it is empty.
		if ("android".equals(os))
		{
			gps_adid = request.getParameter("GPSADID");
			if (gps_adid == null)
			{
				gps_adid = request.getParameter("ANDROIDID");
			}
			deviceinfo = StringUtils.isEmpty(gps_adid)?"":Utils.replaceStr(gps_adid);
			sb.append(deviceinfo).append('|');
		}
		else if ("ios".equals(os))
		{
			idfa = request.getParameter("IDFA");
			if (idfa == null)
			{
				idfa = request.getParameter("IDFV");
			}
			deviceinfo = StringUtils.isEmpty(idfa)?"":Utils.replaceStr(idfa);
			sb.append(deviceinfo).append('|');
		}
		else
		{
			sb.append('|');
		}
		sb.append(StringUtils.isEmpty(adid)?"":Utils.replaceStr(adid)).append('|');
		// ip
		String ip = request.getParameter("IP");
		// An empty IP parameter again falls back to HttpUtil.getRemoteIp, so this field is filled
		// even when the caller sends no IP.
		sb.append(StringUtils.isEmpty(ip)?HttpUtil.getRemoteIp(request):Utils.replaceStr(ip)).append('|');
		// user agent string
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)?"":Utils.replaceStr(ua)).append('|');
		// click time
		String clicktime = request.getParameter("CLICKTIME");
		if (!StringUtils.isEmpty(clicktime))
			sb.append(Time.formatTime(Long.parseLong(clicktime)*1000l, "yyyy-MM-dd HH:mm:ss")).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append('|');
		// The attribution parameters are null-defaulted to "" here too, so the Unattributed
		// comparisons below are null-free.
		String network_name = request.getParameter("NETWORKNAME") == null?"":request.getParameter("NETWORKNAME");
		String fb_campaign_id = request.getParameter("FBCAMPAIGNID") == null?"":request.getParameter("FBCAMPAIGNID");
		String fb_adgroup_id = request.getParameter("FBADGROUPID") == null?"":request.getParameter("FBADGROUPID");
		String fb_creative_id = request.getParameter("FBCREATIVEID") == null?"":request.getParameter("FBCREATIVEID");
		String fb_campaign_name = request.getParameter("FBCAMPAIGNNAME") == null?"":request.getParameter("FBCAMPAIGNNAME");
		String fb_adgroup_name = request.getParameter("FBADGROUPNAME") == null?"":request.getParameter("FBADGROUPNAME");
		String fb_creative_name = request.getParameter("FBCREATIVENAME") == null?"":request.getParameter("FBCREATIVENAME");
		// campaign_name
		String campaign_name = request.getParameter("CAMPAIGNNAME") == null?"":request.getParameter("CAMPAIGNNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name))
			campaign_name = fb_campaign_name + " (" + fb_campaign_id + ")";
		// adgroup_name
		String adgroup_name = request.getParameter("ADGROUPNAME") == null?"":request.getParameter("ADGROUPNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_name))
			adgroup_name = fb_adgroup_name + " (" + fb_adgroup_id + ")";
		// creative_name
		String creative_name = request.getParameter("CREATIVENAME") == null?"":request.getParameter("CREATIVENAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_name))
			creative_name = fb_creative_name + " (" + fb_creative_id + ")";
		String creative_id = "";
		String campaign_id = "";
		String adgroup_id = "";
		// campaign_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			campaign_id = fb_campaign_id;
		else if (campaign_name.lastIndexOf("(") != -1 && campaign_name.lastIndexOf(")") != -1)
			campaign_id = campaign_name.substring(campaign_name.lastIndexOf("(")+1, campaign_name.lastIndexOf(")"));
		else
			campaign_id = campaign_name;
		// adgroup_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_id))
			adgroup_id = fb_adgroup_id;
		else if (adgroup_name.lastIndexOf("(") != -1 && adgroup_name.lastIndexOf(")") != -1)
			adgroup_id = adgroup_name.substring(adgroup_name.lastIndexOf("(")+1,adgroup_name.lastIndexOf(")"));
		else
			adgroup_id = adgroup_name;
		// creative_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_id))
			creative_id = fb_creative_id;
		else if (creative_name.lastIndexOf("(") != -1 && creative_name.lastIndexOf(")") != -1)
			creative_id = creative_name.substring(creative_name.lastIndexOf("(")+1,creative_name.lastIndexOf(")"));
		else
			creative_id = creative_name;
		// tracker
		String tracker = "";
		// The tracker rule is identical to clientADEventLog's, so the same campaign, ad group and
		// creative ids produce the same hash in every log type.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			tracker = Utils.md5("facebook-"+fb_campaign_id+"-"+fb_adgroup_id+"-"+fb_creative_id);
		else if (network_name.equals("Facebook Installs") || network_name.equals("Facebook Messenger Installs") || network_name.equals("Off-Facebook Installs") || network_name.equals("Instagram Installs"))
			tracker = Utils.md5("facebook-"+campaign_id+"-"+adgroup_id+"-"+creative_id);
		else
			tracker = request.getParameter("TRACKER");
		sb.append(StringUtils.isEmpty(tracker)?"":Utils.replaceStr(tracker)).append('|');
		String trackerName = "";
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name)) 
			trackerName = "facebook::"+fb_campaign_name+"::"+fb_adgroup_name+"::"+fb_creative_name;
		else
			trackerName = request.getParameter("TRACKERNAME");
		sb.append(StringUtils.isEmpty(trackerName)?"":Utils.replaceStr(trackerName)).append('|');
		sb.append(StringUtils.isEmpty(network_name)?"":Utils.replaceStr(network_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_name)?"":Utils.replaceStr(campaign_name)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_name)?"":Utils.replaceStr(adgroup_name)).append('|');
		sb.append(StringUtils.isEmpty(creative_name)?"":Utils.replaceStr(creative_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_id)?"":Utils.replaceStr(campaign_id)).append('|');
		String country = request.getParameter("COUNTRY");
		sb.append(StringUtils.isEmpty(country)?"":Utils.replaceStr(country)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_id)?"":Utils.replaceStr(adgroup_id)).append('|');
		// The creative id closes this record, so it gets no trailing separator; adsession records
		// have 25 fields.
		sb.append(StringUtils.isEmpty(creative_id)?"":Utils.replaceStr(creative_id));
		// The same ISO-8859-1 to UTF-8 re-decoding as in the other handlers, applied to the whole
		// record at once.
		String content = new String(sb.toString().getBytes("iso8859-1"),"UTF-8");
		log.info("clientADSessionLog: content={}", content);
		// The defaulted project id is parsed for this call, while the record itself keeps the raw
		// path value.
		LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);
		return "{ok}";
	}
	
	
	/**
	 * Builds the inappevent record: the 25 shared fields followed by EVENTNAME as a 26th and last
	 * field.
	 */
	@RequestMapping(value="/{projectid}/clientADInEventLog", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public String clientADInEventLog(@PathVariable("projectid") String projectid, HttpServletRequest request) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		// logtime
		String logtime = request.getParameter("EVENTTIME");
		// The first field is the event time in the project's timezone, or the current time when
		// EVENTTIME is empty; a non-numeric projectid or EVENTTIME throws here before anything is
		// logged.
		if (!StringUtils.isEmpty(logtime))
			sb.append(Time.formatTime(Long.parseLong(logtime)*1000l, "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		if (!StringUtils.isEmpty(logtime))
			sb.append(Long.parseLong(logtime)).append('|');
		else
			sb.append(System.currentTimeMillis()/1000l).append('|');
		// timezone
		String timezone = request.getParameter("TIMEZONE");
		sb.append(StringUtils.isEmpty(timezone)?"":Utils.replaceStr(timezone)).append('|');
		// logid
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append('|');
		// logtype
		String logtype = "inappevent";
		// inappevent is both the type field in the record and the logtype handed to
		// processAdEventCallbackLog.
		sb.append(logtype).append('|');
		// projectid
		String projectId = StringUtils.isEmpty(projectid)?"0":projectid;
		sb.append(projectid).append('|');
		// os
		String os = request.getParameter("OS");
		if (os != null)
			os = os.trim().toLowerCase();
		if ("ios".equals(os)) {
			sb.append("2").append('|');
		} else if ("android".equals(os)) {
			sb.append("3").append('|');
		} else {
			sb.append('|');
		}
		// appid
		String appid = request.getParameter("APPID");
		sb.append(StringUtils.isEmpty(appid)?"":Utils.replaceStr(appid)).append('|');
		// osversion
		String osVersion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osVersion)?"":Utils.replaceStr(osVersion)).append('|');
		// device type
		String devicetype = request.getParameter("device_name");
		sb.append(StringUtils.isEmpty(devicetype)?"":Utils.replaceStr(devicetype)).append('|');
		// adid
		String adid = request.getParameter("ADID");
		// android id, idfa
		String gps_adid = "";
		String idfa = "";
		String deviceinfo = "";
		// The id branch follows the normalized OS, so an OS such as "Android " still selects
		// GPSADID or ANDROIDID.
		if ("android".equals(os))
		{
			gps_adid = request.getParameter("GPSADID");
			if (gps_adid == null)
			{
				gps_adid = request.getParameter("ANDROIDID");
			}
			deviceinfo = StringUtils.isEmpty(gps_adid)?"":Utils.replaceStr(gps_adid);
			sb.append(deviceinfo).append('|');
		}
		else if ("ios".equals(os))
		{
			idfa = request.getParameter("IDFA");
			if (idfa == null)
			{
				idfa = request.getParameter("IDFV");
			}
			deviceinfo = StringUtils.isEmpty(idfa)?"":Utils.replaceStr(idfa);
			sb.append(deviceinfo).append('|');
		}
		else
		{
			sb.append('|');
		}
		sb.append(StringUtils.isEmpty(adid)?"":Utils.replaceStr(adid)).append('|');
		// ip
		String ip = request.getParameter("IP");
		// The fallback to HttpUtil.getRemoteIp applies when IP is missing or empty.
		sb.append(StringUtils.isEmpty(ip)?HttpUtil.getRemoteIp(request):Utils.replaceStr(ip)).append('|');
		// user agent string
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)?"":Utils.replaceStr(ua)).append('|');
		// click time
		String clicktime = request.getParameter("CLICKTIME");
		if (!StringUtils.isEmpty(clicktime))
			sb.append(Time.formatTime(Long.parseLong(clicktime)*1000l, "yyyy-MM-dd HH:mm:ss")).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append('|');
		String network_name = request.getParameter("NETWORKNAME") == null?"":request.getParameter("NETWORKNAME");
		String fb_campaign_id = request.getParameter("FBCAMPAIGNID") == null?"":request.getParameter("FBCAMPAIGNID");
		String fb_adgroup_id = request.getParameter("FBADGROUPID") == null?"":request.getParameter("FBADGROUPID");
		String fb_creative_id = request.getParameter("FBCREATIVEID") == null?"":request.getParameter("FBCREATIVEID");
		String fb_campaign_name = request.getParameter("FBCAMPAIGNNAME") == null?"":request.getParameter("FBCAMPAIGNNAME");
		String fb_adgroup_name = request.getParameter("FBADGROUPNAME") == null?"":request.getParameter("FBADGROUPNAME");
		String fb_creative_name = request.getParameter("FBCREATIVENAME") == null?"":request.getParameter("FBCREATIVENAME");
		// campaign_name
		String campaign_name = request.getParameter("CAMPAIGNNAME") == null?"":request.getParameter("CAMPAIGNNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name))
			campaign_name = fb_campaign_name + " (" + fb_campaign_id + ")";
		// adgroup_name
		String adgroup_name = request.getParameter("ADGROUPNAME") == null?"":request.getParameter("ADGROUPNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_name))
			adgroup_name = fb_adgroup_name + " (" + fb_adgroup_id + ")";
		// creative_name
		String creative_name = request.getParameter("CREATIVENAME") == null?"":request.getParameter("CREATIVENAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_name))
			creative_name = fb_creative_name + " (" + fb_creative_id + ")";
		String creative_id = "";
		String campaign_id = "";
		String adgroup_id = "";
		// campaign_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			campaign_id = fb_campaign_id;
		else if (campaign_name.lastIndexOf("(") != -1 && campaign_name.lastIndexOf(")") != -1)
			campaign_id = campaign_name.substring(campaign_name.lastIndexOf("(")+1, campaign_name.lastIndexOf(")"));
		else
			campaign_id = campaign_name;
		// adgroup_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_id))
			adgroup_id = fb_adgroup_id;
		else if (adgroup_name.lastIndexOf("(") != -1 && adgroup_name.lastIndexOf(")") != -1)
			adgroup_id = adgroup_name.substring(adgroup_name.lastIndexOf("(")+1,adgroup_name.lastIndexOf(")"));
		else
			adgroup_id = adgroup_name;
		// creative_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_id))
			creative_id = fb_creative_id;
		else if (creative_name.lastIndexOf("(") != -1 && creative_name.lastIndexOf(")") != -1)
			creative_id = creative_name.substring(creative_name.lastIndexOf("(")+1,creative_name.lastIndexOf(")"));
		else
			creative_id = creative_name;
		// tracker
		String tracker = "";
		// The same three-way tracker choice as in the other handlers; the Unattributed branch is
		// tested before the install-network list.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			tracker = Utils.md5("facebook-"+fb_campaign_id+"-"+fb_adgroup_id+"-"+fb_creative_id);
		else if (network_name.equals("Facebook Installs") || network_name.equals("Facebook Messenger Installs") || network_name.equals("Off-Facebook Installs") || network_name.equals("Instagram Installs"))
			tracker = Utils.md5("facebook-"+campaign_id+"-"+adgroup_id+"-"+creative_id);
		else
			tracker = request.getParameter("TRACKER");
		sb.append(StringUtils.isEmpty(tracker)?"":Utils.replaceStr(tracker)).append('|');
		String trackerName = "";
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name)) 
			trackerName = "facebook::"+fb_campaign_name+"::"+fb_adgroup_name+"::"+fb_creative_name;
		else
			trackerName = request.getParameter("TRACKERNAME");
		sb.append(StringUtils.isEmpty(trackerName)?"":Utils.replaceStr(trackerName)).append('|');
		sb.append(StringUtils.isEmpty(network_name)?"":Utils.replaceStr(network_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_name)?"":Utils.replaceStr(campaign_name)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_name)?"":Utils.replaceStr(adgroup_name)).append('|');
		sb.append(StringUtils.isEmpty(creative_name)?"":Utils.replaceStr(creative_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_id)?"":Utils.replaceStr(campaign_id)).append('|');
		String country = request.getParameter("COUNTRY");
		sb.append(StringUtils.isEmpty(country)?"":Utils.replaceStr(country)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_id)?"":Utils.replaceStr(adgroup_id)).append('|');
		sb.append(StringUtils.isEmpty(creative_id)?"":Utils.replaceStr(creative_id)).append('|');
		// The event name is the only field specific to this log type; because it is the last
		// field, it gets no trailing separator.
		String event_name = request.getParameter("EVENTNAME");
		sb.append(StringUtils.isEmpty(event_name)?"":Utils.replaceStr(event_name));
		// The record is re-decoded from ISO-8859-1 bytes as UTF-8 before it is logged, so the log
		// line and the LogManager call see the same text.
		String content = new String(sb.toString().getBytes("iso8859-1"),"UTF-8");
		log.info("clientADInEventLog: content={}", content);
		// As elsewhere, "{ok}" is returned only after processAdEventCallbackLog returns.
		LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);
		return "{ok}";
	}

	/**
	 * Builds the adaddcash record with 30 fields: the 25 shared ones, then CURRENCY, REVENUEFLOAT,
	 * REPORTINGREVENUE, REPORTINGCURRENCY and REVENUEUSD. Revenue values are copied as text
	 * through replaceStr and are not parsed, so an amount is stored exactly as it was sent.
	 */
	@RequestMapping(value="/{projectid}/clientADAddCashLog", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public String clientADAddCashLog(@PathVariable("projectid") String projectid, HttpServletRequest request) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		// logtime
		String logtime = request.getParameter("EVENTTIME");
		// The event-time fields are built as in clientADEventLog, with EVENTTIME in seconds scaled
		// to milliseconds for the project's timezone.
		if (!StringUtils.isEmpty(logtime))
			sb.append(Time.formatTime(Long.parseLong(logtime)*1000l, "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		if (!StringUtils.isEmpty(logtime))
			sb.append(Long.parseLong(logtime)).append('|');
		else
			sb.append(System.currentTimeMillis()/1000l).append('|');
		// timezone
		String timezone = request.getParameter("TIMEZONE");
		sb.append(StringUtils.isEmpty(timezone)?"":Utils.replaceStr(timezone)).append('|');
		// logid
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append('|');
		// logtype
		String logtype = "adaddcash";
		// adaddcash identifies this record type both inside the record and in the LogManager call.
		sb.append(logtype).append('|');
		// projectid
		String projectId = StringUtils.isEmpty(projectid)?"0":projectid;
		sb.append(projectid).append('|');
		// os
		String os = request.getParameter("OS");
		if (os != null)
			os = os.trim().toLowerCase();
		if ("ios".equals(os)) {
			sb.append("2").append('|');
		} else if ("android".equals(os)) {
			sb.append("3").append('|');
		} else {
			sb.append('|');
		}
		// appid
		String appid = request.getParameter("APPID");
		sb.append(StringUtils.isEmpty(appid)?"":Utils.replaceStr(appid)).append('|');
		// osversion
		String osVersion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osVersion)?"":Utils.replaceStr(osVersion)).append('|');
		// device type
		String devicetype = request.getParameter("device_name");
		sb.append(StringUtils.isEmpty(devicetype)?"":Utils.replaceStr(devicetype)).append('|');
		// adid
		String adid = request.getParameter("ADID");
		// android id, idfa
		String gps_adid = "";
		String idfa = "";
		String deviceinfo = "";
		// Platform device id: GPSADID or ANDROIDID on android, IDFA or IDFV on ios, and otherwise
		// empty.
		if ("android".equals(os))
		{
			gps_adid = request.getParameter("GPSADID");
			if (gps_adid == null)
			{
				gps_adid = request.getParameter("ANDROIDID");
			}
			deviceinfo = StringUtils.isEmpty(gps_adid)?"":Utils.replaceStr(gps_adid);
			sb.append(deviceinfo).append('|');
		}
		else if ("ios".equals(os))
		{
			idfa = request.getParameter("IDFA");
			if (idfa == null)
			{
				idfa = request.getParameter("IDFV");
			}
			deviceinfo = StringUtils.isEmpty(idfa)?"":Utils.replaceStr(idfa);
			sb.append(deviceinfo).append('|');
		}
		else
		{
			sb.append('|');
		}
		sb.append(StringUtils.isEmpty(adid)?"":Utils.replaceStr(adid)).append('|');
		// ip
		String ip = request.getParameter("IP");
		// The remote address from HttpUtil.getRemoteIp stands in whenever the IP parameter is
		// empty.
		sb.append(StringUtils.isEmpty(ip)?HttpUtil.getRemoteIp(request):Utils.replaceStr(ip)).append('|');
		// user agent string
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)?"":Utils.replaceStr(ua)).append('|');
		// click time
		String clicktime = request.getParameter("CLICKTIME");
		if (!StringUtils.isEmpty(clicktime))
			sb.append(Time.formatTime(Long.parseLong(clicktime)*1000l, "yyyy-MM-dd HH:mm:ss")).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append('|');
		// The attribution inputs are defaulted to "" so that equals and lastIndexOf below never
		// see null.
		String network_name = request.getParameter("NETWORKNAME") == null?"":request.getParameter("NETWORKNAME");
		String fb_campaign_id = request.getParameter("FBCAMPAIGNID") == null?"":request.getParameter("FBCAMPAIGNID");
		String fb_adgroup_id = request.getParameter("FBADGROUPID") == null?"":request.getParameter("FBADGROUPID");
		String fb_creative_id = request.getParameter("FBCREATIVEID") == null?"":request.getParameter("FBCREATIVEID");
		String fb_campaign_name = request.getParameter("FBCAMPAIGNNAME") == null?"":request.getParameter("FBCAMPAIGNNAME");
		String fb_adgroup_name = request.getParameter("FBADGROUPNAME") == null?"":request.getParameter("FBADGROUPNAME");
		String fb_creative_name = request.getParameter("FBCREATIVENAME") == null?"":request.getParameter("FBCREATIVENAME");
		// campaign_name
		String campaign_name = request.getParameter("CAMPAIGNNAME") == null?"":request.getParameter("CAMPAIGNNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name))
			campaign_name = fb_campaign_name + " (" + fb_campaign_id + ")";
		// adgroup_name
		String adgroup_name = request.getParameter("ADGROUPNAME") == null?"":request.getParameter("ADGROUPNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_name))
			adgroup_name = fb_adgroup_name + " (" + fb_adgroup_id + ")";
		// creative_name
		String creative_name = request.getParameter("CREATIVENAME") == null?"":request.getParameter("CREATIVENAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_name))
			creative_name = fb_creative_name + " (" + fb_creative_id + ")";
		String creative_id = "";
		String campaign_id = "";
		String adgroup_id = "";
		// campaign_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			campaign_id = fb_campaign_id;
		else if (campaign_name.lastIndexOf("(") != -1 && campaign_name.lastIndexOf(")") != -1)
			campaign_id = campaign_name.substring(campaign_name.lastIndexOf("(")+1, campaign_name.lastIndexOf(")"));
		else
			campaign_id = campaign_name;
		// adgroup_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_id))
			adgroup_id = fb_adgroup_id;
		else if (adgroup_name.lastIndexOf("(") != -1 && adgroup_name.lastIndexOf(")") != -1)
			adgroup_id = adgroup_name.substring(adgroup_name.lastIndexOf("(")+1,adgroup_name.lastIndexOf(")"));
		else
			adgroup_id = adgroup_name;
		// creative_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_id))
			creative_id = fb_creative_id;
		else if (creative_name.lastIndexOf("(") != -1 && creative_name.lastIndexOf(")") != -1)
			creative_id = creative_name.substring(creative_name.lastIndexOf("(")+1,creative_name.lastIndexOf(")"));
		else
			creative_id = creative_name;
		// tracker
		String tracker = "";
		// The tracker hash or TRACKER value is chosen by the same ordered branches as in the other
		// handlers.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			tracker = Utils.md5("facebook-"+fb_campaign_id+"-"+fb_adgroup_id+"-"+fb_creative_id);
		else if (network_name.equals("Facebook Installs") || network_name.equals("Facebook Messenger Installs") || network_name.equals("Off-Facebook Installs") || network_name.equals("Instagram Installs"))
			tracker = Utils.md5("facebook-"+campaign_id+"-"+adgroup_id+"-"+creative_id);
		else
			tracker = request.getParameter("TRACKER");
		sb.append(StringUtils.isEmpty(tracker)?"":Utils.replaceStr(tracker)).append('|');
		String trackerName = "";
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name)) 
			trackerName = "facebook::"+fb_campaign_name+"::"+fb_adgroup_name+"::"+fb_creative_name;
		else
			trackerName = request.getParameter("TRACKERNAME");
		sb.append(StringUtils.isEmpty(trackerName)?"":Utils.replaceStr(trackerName)).append('|');
		sb.append(StringUtils.isEmpty(network_name)?"":Utils.replaceStr(network_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_name)?"":Utils.replaceStr(campaign_name)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_name)?"":Utils.replaceStr(adgroup_name)).append('|');
		sb.append(StringUtils.isEmpty(creative_name)?"":Utils.replaceStr(creative_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_id)?"":Utils.replaceStr(campaign_id)).append('|');
		String country = request.getParameter("COUNTRY");
		sb.append(StringUtils.isEmpty(country)?"":Utils.replaceStr(country)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_id)?"":Utils.replaceStr(adgroup_id)).append('|');
		sb.append(StringUtils.isEmpty(creative_id)?"":Utils.replaceStr(creative_id)).append('|');
		// Each revenue-related value is written as an empty field when missing, so the later
		// revenue fields keep their positions.
		String currency = request.getParameter("CURRENCY");
		sb.append(StringUtils.isEmpty(currency)?"":Utils.replaceStr(currency)).append('|');
		String revenue_float = request.getParameter("REVENUEFLOAT");
		sb.append(StringUtils.isEmpty(revenue_float)?"":Utils.replaceStr(revenue_float)).append('|');
		String reporting_revenue = request.getParameter("REPORTINGREVENUE");
		sb.append(StringUtils.isEmpty(reporting_revenue)?"":Utils.replaceStr(reporting_revenue)).append('|');
		String reporting_currency = request.getParameter("REPORTINGCURRENCY");
		sb.append(StringUtils.isEmpty(reporting_currency)?"":Utils.replaceStr(reporting_currency)).append('|');
		String revenue_usd = request.getParameter("REVENUEUSD");
		// REVENUEUSD closes the record, so it gets no trailing separator.
		sb.append(StringUtils.isEmpty(revenue_usd)?"":Utils.replaceStr(revenue_usd));
		// The whole record is re-decoded from ISO-8859-1 bytes as UTF-8 before logging, as in the
		// other handlers.
		String content = new String(sb.toString().getBytes("iso8859-1"),"UTF-8");
		log.info("clientADAddCashLog: content={}", content);
		// The defaulted project id is parsed here, and adaddcash is passed as the type alongside
		// the record.
		LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);
		return "{ok}";
	}

	/**
	 * Builds the adreattribution record with 28 fields: the 25 shared ones followed by user id,
	 * role id and keywords, all three always written empty.
	 */
	@RequestMapping(value="/{projectid}/clientADReattributionLog", method = { RequestMethod.GET, RequestMethod.POST })
	@ResponseBody
	public String clientADReattributionLog(@PathVariable("projectid") String projectid, HttpServletRequest request) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		// logtime
		String logtime = request.getParameter("EVENTTIME");
		// projectid is parsed as an int here, and EVENTTIME is scaled from seconds to
		// milliseconds, exactly as in the other handlers.
		if (!StringUtils.isEmpty(logtime))
			sb.append(Time.formatTime(Long.parseLong(logtime)*1000l, "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", LogManager.instance().getProjectTimezone(Integer.parseInt(projectid)))).append('|');
		if (!StringUtils.isEmpty(logtime))
			sb.append(Long.parseLong(logtime)).append('|');
		else
			sb.append(System.currentTimeMillis()/1000l).append('|');
		// timezone
		String timezone = request.getParameter("TIMEZONE");
		sb.append(StringUtils.isEmpty(timezone)?"":Utils.replaceStr(timezone)).append('|');
		// logid
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append('|');
		// logtype
		String logtype = "adreattribution";
		// adreattribution is the record's type field and the logtype passed to LogManager.
		sb.append(logtype).append('|');
		// projectid
		String projectId = StringUtils.isEmpty(projectid)?"0":projectid;
		sb.append(projectid).append('|');
		// os
		String os = request.getParameter("OS");
		if (os != null)
			os = os.trim().toLowerCase();
		if ("ios".equals(os)) {
			sb.append("2").append('|');
		} else if ("android".equals(os)) {
			sb.append("3").append('|');
		} else {
			sb.append('|');
		}
		// appid
		String appid = request.getParameter("APPID");
		sb.append(StringUtils.isEmpty(appid)?"":Utils.replaceStr(appid)).append('|');
		// osversion
		String osVersion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osVersion)?"":Utils.replaceStr(osVersion)).append('|');
		// device type
		String devicetype = request.getParameter("device_name");
		sb.append(StringUtils.isEmpty(devicetype)?"":Utils.replaceStr(devicetype)).append('|');
		// adid
		String adid = request.getParameter("ADID");
		// android id, idfa
		String gps_adid = "";
		String idfa = "";
		String deviceinfo = "";
		// Same OS-dependent id selection as the other handlers, with the fallback read only when
		// the first parameter is absent.
		if ("android".equals(os))
		{
			gps_adid = request.getParameter("GPSADID");
			if (gps_adid == null)
			{
				gps_adid = request.getParameter("ANDROIDID");
			}
			deviceinfo = StringUtils.isEmpty(gps_adid)?"":Utils.replaceStr(gps_adid);
			sb.append(deviceinfo).append('|');
		}
		else if ("ios".equals(os))
		{
			idfa = request.getParameter("IDFA");
			if (idfa == null)
			{
				idfa = request.getParameter("IDFV");
			}
			deviceinfo = StringUtils.isEmpty(idfa)?"":Utils.replaceStr(idfa);
			sb.append(deviceinfo).append('|');
		}
		else
		{
			sb.append('|');
		}
		sb.append(StringUtils.isEmpty(adid)?"":Utils.replaceStr(adid)).append('|');
		// ip
		String ip = request.getParameter("IP");
		// An empty IP falls back to HttpUtil.getRemoteIp.
		sb.append(StringUtils.isEmpty(ip)?HttpUtil.getRemoteIp(request):Utils.replaceStr(ip)).append('|');
		// user agent string
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)?"":Utils.replaceStr(ua)).append('|');
		// click time
		String clicktime = request.getParameter("CLICKTIME");
		if (!StringUtils.isEmpty(clicktime))
			sb.append(Time.formatTime(Long.parseLong(clicktime)*1000l, "yyyy-MM-dd HH:mm:ss")).append('|');
		else
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append('|');
		// The attribution parameters are read with null mapped to "" before the derivations below.
		String network_name = request.getParameter("NETWORKNAME") == null?"":request.getParameter("NETWORKNAME");
		String fb_campaign_id = request.getParameter("FBCAMPAIGNID") == null?"":request.getParameter("FBCAMPAIGNID");
		String fb_adgroup_id = request.getParameter("FBADGROUPID") == null?"":request.getParameter("FBADGROUPID");
		String fb_creative_id = request.getParameter("FBCREATIVEID") == null?"":request.getParameter("FBCREATIVEID");
		String fb_campaign_name = request.getParameter("FBCAMPAIGNNAME") == null?"":request.getParameter("FBCAMPAIGNNAME");
		String fb_adgroup_name = request.getParameter("FBADGROUPNAME") == null?"":request.getParameter("FBADGROUPNAME");
		String fb_creative_name = request.getParameter("FBCREATIVENAME") == null?"":request.getParameter("FBCREATIVENAME");
		// campaign_name
		String campaign_name = request.getParameter("CAMPAIGNNAME") == null?"":request.getParameter("CAMPAIGNNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name))
			campaign_name = fb_campaign_name + " (" + fb_campaign_id + ")";
		// adgroup_name
		String adgroup_name = request.getParameter("ADGROUPNAME") == null?"":request.getParameter("ADGROUPNAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_name))
			adgroup_name = fb_adgroup_name + " (" + fb_adgroup_id + ")";
		// creative_name
		String creative_name = request.getParameter("CREATIVENAME") == null?"":request.getParameter("CREATIVENAME");
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_name))
			creative_name = fb_creative_name + " (" + fb_creative_id + ")";
		String creative_id = "";
		String campaign_id = "";
		String adgroup_id = "";
		// campaign_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			campaign_id = fb_campaign_id;
		else if (campaign_name.lastIndexOf("(") != -1 && campaign_name.lastIndexOf(")") != -1)
			campaign_id = campaign_name.substring(campaign_name.lastIndexOf("(")+1, campaign_name.lastIndexOf(")"));
		else
			campaign_id = campaign_name;
		// adgroup_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_adgroup_id))
			adgroup_id = fb_adgroup_id;
		else if (adgroup_name.lastIndexOf("(") != -1 && adgroup_name.lastIndexOf(")") != -1)
			adgroup_id = adgroup_name.substring(adgroup_name.lastIndexOf("(")+1,adgroup_name.lastIndexOf(")"));
		else
			adgroup_id = adgroup_name;
		// creative_id
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_creative_id))
			creative_id = fb_creative_id;
		else if (creative_name.lastIndexOf("(") != -1 && creative_name.lastIndexOf(")") != -1)
			creative_id = creative_name.substring(creative_name.lastIndexOf("(")+1,creative_name.lastIndexOf(")"));
		else
			creative_id = creative_name;
		// tracker
		String tracker = "";
		// The tracker follows the same ordered rule, so reattributions hash to the same tracker as
		// installs with the same ids.
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_id))
			tracker = Utils.md5("facebook-"+fb_campaign_id+"-"+fb_adgroup_id+"-"+fb_creative_id);
		else if (network_name.equals("Facebook Installs") || network_name.equals("Facebook Messenger Installs") || network_name.equals("Off-Facebook Installs") || network_name.equals("Instagram Installs"))
			tracker = Utils.md5("facebook-"+campaign_id+"-"+adgroup_id+"-"+creative_id);
		else
			tracker = request.getParameter("TRACKER");
		sb.append(StringUtils.isEmpty(tracker)?"":Utils.replaceStr(tracker)).append('|');
		String trackerName = "";
		if (network_name.equals("Unattributed") && !StringUtils.isEmpty(fb_campaign_name)) 
			trackerName = "facebook::"+fb_campaign_name+"::"+fb_adgroup_name+"::"+fb_creative_name;
		else
			trackerName = request.getParameter("TRACKERNAME");
		sb.append(StringUtils.isEmpty(trackerName)?"":Utils.replaceStr(trackerName)).append('|');
		sb.append(StringUtils.isEmpty(network_name)?"":Utils.replaceStr(network_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_name)?"":Utils.replaceStr(campaign_name)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_name)?"":Utils.replaceStr(adgroup_name)).append('|');
		sb.append(StringUtils.isEmpty(creative_name)?"":Utils.replaceStr(creative_name)).append('|');
		sb.append(StringUtils.isEmpty(campaign_id)?"":Utils.replaceStr(campaign_id)).append('|');
		String country = request.getParameter("COUNTRY");
		sb.append(StringUtils.isEmpty(country)?"":Utils.replaceStr(country)).append('|');
		sb.append(StringUtils.isEmpty(adgroup_id)?"":Utils.replaceStr(adgroup_id)).append('|');
		sb.append(StringUtils.isEmpty(creative_id)?"":Utils.replaceStr(creative_id)).append('|');
		// The three tail fields are constant empty strings, but they still take up positions in
		// the record.
		String userid = "";
		sb.append(userid).append('|');
		String roleid = "";
		sb.append(roleid).append('|');
		String keywords = "";
		// keywords is the last field, so no separator follows it.
		sb.append(keywords);
		// Same ISO-8859-1 to UTF-8 re-decoding as in the other handlers.
		String content = new String(sb.toString().getBytes("iso8859-1"),"UTF-8");
		log.info("clientADReattributionLog: content={}", content);
		// The defaulted project id and the adreattribution type are passed with the record, and
		// "{ok}" follows once this call returns.
		LogManager.instance().processAdEventCallbackLog(Utils.parseInt(projectId), content, logtype);
		return "{ok}";
	}
}
