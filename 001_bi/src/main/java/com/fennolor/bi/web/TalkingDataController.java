/*
 * Three endpoints turn tracking callbacks into pipe-delimited log records and hand each one to
 * LogManager under a numeric game id. Each handler reads request parameters in a fixed order and
 * appends one field per step, followed by a "|" separator. The order of the appends therefore
 * defines the record layout. The two event handlers first ask TDIdMacMgr for a value stored for
 * the game and TDID. When that value is non-blank, it sets a flag field to "1" and replaces the
 * device identifier field. Missing parameters become empty fields, except APPSTOREID, which
 * becomes "-1", and IP, which falls back to the address from HttpUtil.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.td.TDIdMacMgr;
import com.fennolor.bi.util.HttpUtil;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import java.util.Date;
import java.util.Locale;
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
@RequestMapping("/")
public class TalkingDataController {
	private final static Logger log = LoggerFactory.getLogger(TalkingDataController.class);
	/**
	 * Joins the Android id parts before hashing, so changing it changes every hashed device id.
	 */
	private static final String SEP = "?";
	
	/**
	 * Handles GET and POST on /{game}/clientTDEventLog and writes event type 2. The identifier
	 * field holds the stored value or IDFA, and the imei field is always empty.
	 */
	@RequestMapping(value = { "/{game}/clientTDEventLog"}, method= {RequestMethod.GET, RequestMethod.POST})
	@ResponseBody
	public String clientTDEventIOSLog(@PathVariable("game") String game, HttpServletRequest request) {
		// Field positions come only from append order, so inserting or dropping an append shifts
		// every later column.
		StringBuilder sb = new StringBuilder();
		
		//logtime
		String logtime = request.getParameter("EVENTTIME");
		// EVENTTIME is parsed as a long in the same unit as its System.currentTimeMillis()
		// fallback. A non-numeric value makes Long.parseLong throw NumberFormatException before
		// anything is logged.
		if(!StringUtils.isEmpty(logtime)) {
			sb.append(Time.formatTime(Long.parseLong(logtime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else {
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append("|");
		}
		
		//dbname
		sb.append("hostname").append("|");
		
		//tablename
		sb.append("gdeliveryd").append("|");
		
		//gameid
		String gameId = StringUtils.isEmpty(game) ? "0" : game;
		// An empty game path value becomes "0", and this same string is later parsed for the game
		// id passed to processLog.
		sb.append(Utils.replaceStr(gameId)).append("|");
		
		
		// TDID may be null here; it goes to the lookup unchanged and is also written later as the
		// tdid field.
		String tdid = request.getParameter("TDID");
		// The lookup result drives two fields, the flag and the identifier. Both use the same
		// non-blank test, so a "1" flag always comes with the stored value in the identifier
		// field.
		String getMac = TDIdMacMgr.instance().getTdIdMac(gameId, tdid);
		
		//1 if a stored mac exists for this tdid, else 0
		if(null != getMac && !getMac.trim().isEmpty()) {
			sb.append("1").append("|");
		} else {
			sb.append("0").append("|");
		}
		
		// id
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append("|");
		
		// type
		sb.append("tdevent").append("|");
				
		//event type  2-ios,3-android
		sb.append("2").append("|");
		
		//appkey
		String appkey = request.getParameter("APPKEY");
		// Each optional text parameter follows one pattern: a null or empty value gives an empty
		// field, and anything else passes through Utils.replaceStr before it is appended.
		sb.append(StringUtils.isEmpty(appkey)? "" : Utils.replaceStr(appkey)).append("|");
				
		//osversion
		String osversion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osversion)? "" : Utils.replaceStr(osversion)).append("|");
		
		//devicetype
		String devicetype = request.getParameter("DEVICETYPE");
		sb.append(StringUtils.isEmpty(devicetype)? "" : Utils.replaceStr(devicetype)).append("|");
				
		//idfa
		if(null != getMac && !getMac.trim().isEmpty()) {
			// The stored value is appended without Utils.replaceStr, unlike IDFA in the other
			// branch.
			sb.append(getMac).append("|");
		} else {
			String idfa = request.getParameter("IDFA");
			sb.append(StringUtils.isEmpty(idfa)? "" : Utils.replaceStr(idfa)).append("|");
		}
		
		//imei
		sb.append("").append("|");
		
		//tdid
		sb.append(StringUtils.isEmpty(tdid)? "" : Utils.replaceStr(tdid)).append("|");
		
		//ip
		String ip = request.getParameter("IP");
		// A non-empty IP parameter takes precedence over the connection. Only when it is missing
		// does HttpUtil.getRemoteIp supply the field.
		sb.append(StringUtils.isEmpty(ip)? HttpUtil.getRemoteIp(request): Utils.replaceStr(ip)).append("|");
		
		//SPREADURL
		String spreadurl = request.getParameter("SPREADURL");
		sb.append(StringUtils.isEmpty(spreadurl)? "" : Utils.replaceStr(spreadurl)).append("|");
		
		//SPREADNAME
		String spreadname = request.getParameter("SPREADNAME");
		sb.append(StringUtils.isEmpty(spreadname)? "" : Utils.replaceStr(spreadname)).append("|");
		
		//UA
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)? "" : Utils.replaceStr(ua)).append("|");
		
		//CLICKIP
		String clickip = request.getParameter("CLICKIP");
		sb.append(StringUtils.isEmpty(clickip)? "" : Utils.replaceStr(clickip)).append("|");
		
		//clicktime
		String clicktime = request.getParameter("CLICKTIME");
		// Falls back from CLICKTIME to EVENTTIME and then to the current time, so the field is
		// never empty. With only EVENTTIME given, both time fields show the same formatted value.
		if(!StringUtils.isEmpty(clicktime)) {
			sb.append(Time.formatTime(Long.parseLong(clicktime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else if(!StringUtils.isEmpty(logtime)) {
			sb.append(Time.formatTime(Long.parseLong(logtime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else {
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append("|");
		}
		
		//appstoreid
		String appstoreid = request.getParameter("APPSTOREID");
		sb.append(StringUtils.isEmpty(appstoreid)? "-1" : Utils.replaceStr(appstoreid)).append("|");
		
		//ADNETNAME
		String adnetname = request.getParameter("ADNETNAME");
		sb.append(StringUtils.isEmpty(adnetname)? "" : Utils.replaceStr(adnetname)).append("|");
		// Adds one more empty field closed by a separator, so the iOS record ends in "|", unlike
		// the Android and click records.
		sb.append("").append("|");
		
		String content = sb.toString();
		
		// Logs the raw IP parameter, which is null when the remote-address fallback filled the
		// record, while content holds the resolved address.
		log.info("clientTDEventIOSLog:ip={}, content={}", ip, content);
		
		// processLog receives the same raw ip value, not the resolved address written into the
		// record.
		LogManager.instance().processLog(Utils.parseInt(gameId), ip, content);
		
		// The response is the same constant whatever the lookup or logging outcome.
		return "{ok}";
	}
	
	/**
	 * Android variant of the event handler. It writes event type 3 and a hashed device id,
	 * replaces APPSTOREID with ADVERTISINGID, and adds MAC and ANDROIDID as the final fields,
	 * ending without a separator.
	 */
	@RequestMapping(value = { "/{game}/clientTDEventAndroidLog"}, method= {RequestMethod.GET, RequestMethod.POST})
	@ResponseBody
	public String clientTDEventAndroidLog(@PathVariable("game") String game, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		
		//logtime
		String logtime = request.getParameter("EVENTTIME");
		if(!StringUtils.isEmpty(logtime)) {
			sb.append(Time.formatTime(Long.parseLong(logtime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else {
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append("|");
		}
		
		//dbname
		sb.append("hostname").append("|");
		
		//tablename
		sb.append("gdeliveryd").append("|");
		
		//gameid
		String gameId = StringUtils.isEmpty(game) ? "0" : game;
		sb.append(Utils.replaceStr(gameId)).append("|");
		
		String tdid = request.getParameter("TDID");
		
		// Performs the same lookup as the iOS handler and feeds the flag and identifier fields the
		// same way.
		String getMac = TDIdMacMgr.instance().getTdIdMac(gameId, tdid);
		
		//1 if a stored mac exists for this tdid, else 0
		if(null != getMac && !getMac.trim().isEmpty()) {
			sb.append("1").append("|");
		} else {
			sb.append("0").append("|");
		}
		
		// id
		sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append("|");
		
		// type
		sb.append("tdevent").append("|");
		
		//event type  2-ios,3-android
		sb.append("3").append("|");
		
		//appkey
		String appkey = request.getParameter("APPKEY");
		sb.append(StringUtils.isEmpty(appkey)? "" : Utils.replaceStr(appkey)).append("|");
		
		//osversion
		String osversion = request.getParameter("OSVERSION");
		sb.append(StringUtils.isEmpty(osversion)? "" : Utils.replaceStr(osversion)).append("|");
		
		//devicetype
		String devicetype = request.getParameter("DEVICETYPE");
		sb.append(StringUtils.isEmpty(devicetype)? "" : Utils.replaceStr(devicetype)).append("|");
		
		//device id: stored mac, else md5 of androidid?imei?mac
		String mac = request.getParameter("MAC");
		// MAC, IMEI and ANDROIDID are read once because each feeds both the hash and its own later
		// field.
		String imei = request.getParameter("IMEI");
		String androidid = request.getParameter("ANDROIDID");
		if(null != getMac && !getMac.trim().isEmpty()) {
			sb.append(getMac).append("|");
		} else {
			// Joins ANDROIDID, IMEI and MAC into one string. For example, ANDROIDID "a1", IMEI
			// "ABC9" and MAC "AA:BB:CC" give "a1?abc9?aabbcc".
			StringBuilder deviceid = new StringBuilder();
			deviceid.append(null==androidid?"":androidid).append(SEP);
			// The hash input uses the raw lowercased IMEI, not the Utils.replaceStr form written
			// to the imei field.
			deviceid.append(null==imei?"":imei.toLowerCase(Locale.CHINA)).append(SEP);
			// An empty MAC adds nothing, so the input ends with the separator; ANDROIDID "a1"
			// alone gives "a1??".
			if(!StringUtils.isEmpty(mac))
				deviceid.append(mac.toLowerCase(Locale.CHINA).replaceAll(":", ""));
			
			// Even with all three parameters absent, "??" is hashed, so this field is filled
			// whenever there is no stored value.
			sb.append(Utils.md5(deviceid.toString())).append("|");
		}
		
		//imei
		sb.append(StringUtils.isEmpty(imei)? "" : Utils.replaceStr(imei)).append("|");
		
		//tdid
		sb.append(StringUtils.isEmpty(tdid)? "" : Utils.replaceStr(tdid)).append("|");
		
		//ip
		String ip = request.getParameter("IP");
		sb.append(StringUtils.isEmpty(ip)? HttpUtil.getRemoteIp(request): Utils.replaceStr(ip)).append("|");
		
		//SPREADURL
		String spreadurl = request.getParameter("SPREADURL");
		sb.append(StringUtils.isEmpty(spreadurl)? "" : Utils.replaceStr(spreadurl)).append("|");
		
		//SPREADNAME
		String spreadname = request.getParameter("SPREADNAME");
		sb.append(StringUtils.isEmpty(spreadname)? "" : Utils.replaceStr(spreadname)).append("|");
		
		//UA
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)? "" : Utils.replaceStr(ua)).append("|");
		
		//CLICKIP
		String clickip = request.getParameter("CLICKIP");
		sb.append(StringUtils.isEmpty(clickip)? "" : Utils.replaceStr(clickip)).append("|");
		
		//clicktime
		String clicktime = request.getParameter("CLICKTIME");
		if(!StringUtils.isEmpty(clicktime)) {
			sb.append(Time.formatTime(Long.parseLong(clicktime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else if(!StringUtils.isEmpty(logtime)) {
			sb.append(Time.formatTime(Long.parseLong(logtime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else {
			sb.append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")).append("|");
		}
		
		//ADVERTISINGID
		String advertisingid = request.getParameter("ADVERTISINGID");
		sb.append(StringUtils.isEmpty(advertisingid)? "" : Utils.replaceStr(advertisingid)).append("|");
		
		//ADNETNAME
		String adnetname = request.getParameter("ADNETNAME");
		sb.append(StringUtils.isEmpty(adnetname)? "" : Utils.replaceStr(adnetname)).append("|");
		
		//MAC
		sb.append(StringUtils.isEmpty(mac)? "" : Utils.replaceStr(mac)).append("|");
		
		//ANDROIDID
		sb.append(StringUtils.isEmpty(androidid)? "" : Utils.replaceStr(androidid));
		
		String content = sb.toString();
		
		log.info("clientTDEventAndroidLog:ip={}, content={}", ip, content);
		
		LogManager.instance().processLog(Utils.parseInt(gameId), ip, content);
		
		return "{ok}";
	}
	
	/**
	 * Click handler: the platform path segment becomes the event-type field, the time comes from
	 * CLICKTIME, and no TDID lookup is made.
	 */
	@RequestMapping(value = { "/{game}/{platform}/clientTDAdClickLog"}, method= {RequestMethod.GET, RequestMethod.POST})
	@ResponseBody
	public String clientTDAdClickLog(@PathVariable("game") String game,@PathVariable("platform") String platform, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		
		//logtime
		String logtime = request.getParameter("CLICKTIME");
		if(!StringUtils.isEmpty(logtime)) {
			sb.append(Time.formatTime(Long.parseLong(logtime), "yyyy-MM-dd HH:mm:ss")).append("|");
		} else {
			// new Date().getTime() yields the same current epoch milliseconds used as the fallback
			// in the event handlers.
			sb.append(Time.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss")).append("|");
		}
		
		//dbname
		sb.append("hostname").append("|");
		
		//tablename
		sb.append("gdeliveryd").append("|");
		
		//gameid
		sb.append(StringUtils.isEmpty(game)? "0" : Utils.replaceStr(game)).append("|");
		
		//serverid
		String serverId = "0";
		// Server id is fixed at "0". The next id field joins System.nanoTime() with an int from 0
		// to 99999 without padding; for example, 123456789 and 42 give "12345678942", so the id
		// width varies.
		sb.append(serverId).append("|");
		
		// id
		sb.append(System.nanoTime()).append((int)(Math.random()*100000)).append("|");

		// type
		sb.append("tdclick").append("|");
				
		//event type, taken from the platform path
		sb.append(Utils.replaceStr(platform)).append("|");
		
		//appkey
		String appkey = request.getParameter("APPKEY");
		sb.append(StringUtils.isEmpty(appkey)? "" : Utils.replaceStr(appkey)).append("|");
						
		//SPREADURL
		String spreadurl = request.getParameter("SPREADURL");
		sb.append(StringUtils.isEmpty(spreadurl)? "" : Utils.replaceStr(spreadurl)).append("|");
		
		//SPREADNAME
		String spreadname = request.getParameter("SPREADNAME");
		sb.append(StringUtils.isEmpty(spreadname)? "" : Utils.replaceStr(spreadname)).append("|");
		
		//UA
		String ua = request.getParameter("UA");
		sb.append(StringUtils.isEmpty(ua)? "" : Utils.replaceStr(ua)).append("|");
		
		
		//ip
		String ip = request.getParameter("IP");
		sb.append(StringUtils.isEmpty(ip)? HttpUtil.getRemoteIp(request): Utils.replaceStr(ip)).append("|");
		
		
		//appstoreid
		String appstoreid = request.getParameter("APPSTOREID");
		sb.append(StringUtils.isEmpty(appstoreid)? "-1" : Utils.replaceStr(appstoreid)).append("|");
		
		//ADNETNAME
		String adnetname = request.getParameter("ADNETNAME");
		// The last field has no trailing separator.
		sb.append(StringUtils.isEmpty(adnetname)? "" : Utils.replaceStr(adnetname));
		
		String content = sb.toString();
		
		log.info("clientTDAdClickLog:ip={}, content={}", ip, content);
		
		// Parses the raw path value, not a "0"-defaulted copy as the event handlers do.
		LogManager.instance().processLog(Utils.parseInt(game), ip, content);
		
		return "{ok}";
	}
}
