/*
 * Receives plain BI log uploads on several endpoints and forwards them to LogManager. Each handler
 * checks its required parameters, then builds a pipe-delimited line from the message, the caller's
 * IP and a server timestamp, or a reflection-serialized line for downloader reports. The handlers
 * hold no shared state besides the static logger.
 */
package com.fennolor.bi.web;

import com.fennolor.bi.constant.enumeration.StatusCodeEnum;
import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.model.DownloaderModel;
import com.fennolor.bi.model.ResponseModel;
import com.fennolor.bi.util.Base64;
import com.fennolor.bi.util.HttpUtil;
import com.fennolor.bi.util.ReflectUtil;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * BI Web接口Controller
 */
@Controller
@RequestMapping(value = "/")
public class WebController {

    private static final Logger log = LoggerFactory.getLogger(WebController.class);

    /**
     * Legacy entry point keyed by gameId. Its replies are brace-wrapped plain text, not JSON.
     */
    @RequestMapping(value = "/clientBiLog", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String clientBiLog(HttpServletRequest request) {

        String gameStr = request.getParameter("gameId");
        if (null == gameStr || gameStr.isEmpty()) {
            return "{gameId must included !}";
        }
        String msg = request.getParameter("msg");
        if (null == msg || msg.isEmpty()) {
            return "{msg must included !}";
        }
        // Removes spaces around each pipe, so "a | b |c" becomes "a|b|c".
        msg = msg.replaceAll("( )*\\|( )*", "|");
        String ip = HttpUtil.getRemoteIp(request);  //获取用户IP
        int gameId = Utils.intValue(gameStr);
        // The line becomes msg|ip|yyyy-MM-dd HH:mm:ss, using the server's current time.
        StringBuilder sb = new StringBuilder(msg).append("|").append(ip).append("|")
                .append(Time.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        String content = sb.toString();

        log.info("[clientBiLog] content={}", content);
        // The IP is also passed separately, as well as being part of content.
        LogManager.instance().processLog(gameId, ip, content);
        return "{ok}";
    }

    /**
     * Newer upload keyed by projectid; the timestamp is in epoch seconds instead of formatted
     * text.
     */
    @RequestMapping(value = "/clog/upload", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String newClientBiLog(HttpServletRequest request, HttpServletResponse response,String projectid, String msg ,String sendtime, String deviceinfo) {
        long start = Time.currentTime();
        // Cross-origin headers let browser pages call this endpoint with GET or POST.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Methods", "GET,POST");
        if (null == projectid || projectid.isEmpty()) {
            return "{projectid must included !}";
        }
        if (null == msg || msg.isEmpty()) {
            return "{msg must included !}";
        }
        String ip = HttpUtil.getRemoteIp(request);  //获取用户IP
        int projectId = Utils.intValue(projectid);
        StringBuilder sb = new StringBuilder(msg)
                .append("|").append(ip)
                .append("|").append(System.currentTimeMillis() / 1000L);
        // The optional fields are appended only when present, so the field count varies. If
        // sendtime is missing, deviceinfo takes the fourth position.
        if(null != sendtime && !sendtime.equals("")){
            sb.append("|").append(sendtime);
        }
        if(null != deviceinfo && !deviceinfo.equals("")){
            sb.append("|").append(deviceinfo);
        }
        String content = sb.toString();
        LogManager.instance().processNewLog(projectId, content);
        // Elapsed time is measured from the start of the handler and logged as milliseconds.
        long cost = Time.currentTime() - start;
        log.info("[newClientBiLog] projectid={},msg={},sendtime={},deviceinfo={},cost={}ms",projectid,msg,sendtime,deviceinfo,cost);
        return "{ok}";
    }

    @RequestMapping(value = "/downloader/upload", method = RequestMethod.POST)
    @ResponseBody
    public String downloaderBiLog(HttpServletRequest request,HttpServletResponse response,@RequestBody DownloaderModel downloaderModel) {
        // The client IP and receive time are always set on the server, replacing any values sent
        // in the body.
        downloaderModel.clientip = HttpUtil.getRemoteIp(request);
        downloaderModel.receivetime = Long.toString(Time.currentTime()/1000L);
        // A missing projectid defaults to 0, so the line is still forwarded.
        if (downloaderModel.projectid == null) downloaderModel.projectid = 0;

        String content;
        try {
            // If serialization fails, the handler returns {error} and forwards nothing.
            content = ReflectUtil.classFieldsToBiLog(downloaderModel,DownloaderModel.class);
        }catch(Exception e) {
            log.error("trans to bi log failed,downloaderModel={}",downloaderModel,e);
            return "{error}";
        }

        log.info("[downloaderBiLog] content={}", content);
        LogManager.instance().processDownloaderLog(downloaderModel.projectid, content);
        return "{ok}";
    }

    /**
     * Same line layout as /clog/upload, but msg arrives Base64-encoded and errors come back as
     * ResponseModel status codes.
     */
    @RequestMapping(value = "/cpsiu", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public ResponseModel newClientBiLogWithBase64(HttpServletRequest request, HttpServletResponse response,String projectid, String msg ,
                                  String sendtime, String deviceinfo) {

        if (null == projectid || projectid.isEmpty()) {
            return ResponseModel.error(StatusCodeEnum.PARAM_PROJECT_ID_NEED_ERROR);
        }
        if (null == msg || msg.isEmpty()) {
            return ResponseModel.error(StatusCodeEnum.PARAM_MSG_NOT_EXIST_ERROR);
        }
        String decodeMsg;
        try{
            // The decoded bytes are read as UTF-8; bad Base64 gives PARAM_MSG_DECODE_ERROR.
            decodeMsg = new String(Base64.decode(msg),"UTF-8");
        }catch (Exception e){
            log.error("msg decode exception,msg={}",msg,e);
            return ResponseModel.error(StatusCodeEnum.PARAM_MSG_DECODE_ERROR);
        }
        log.info("[newClientBiLogWithBase64] projectid={},msg={},sendtime={},deviceinfo={}",projectid,decodeMsg,sendtime,deviceinfo);
        String ip = HttpUtil.getRemoteIp(request);  //获取用户IP
        int projectId = Utils.intValue(projectid);
        // The decoded text is used, so it is the decoded message that ends up in the forwarded
        // line.
        StringBuilder sb = new StringBuilder(decodeMsg)
                .append("|").append(ip)
                .append("|").append(System.currentTimeMillis() / 1000L);
        if(null != sendtime && !sendtime.isEmpty()){
            sb.append("|").append(sendtime);
        }
        if(null != deviceinfo && !deviceinfo.isEmpty()){
            sb.append("|").append(deviceinfo);
        }
        String content = sb.toString();
        LogManager.instance().processNewLog(projectId, content);

        return ResponseModel.success();
    }

}
