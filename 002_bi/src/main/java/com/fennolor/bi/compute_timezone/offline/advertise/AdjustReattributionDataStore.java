/*
 * Pulls reattributed-user figures from the Adjust reporting API for one day and one UTC offset,
 * and writes them into the MySQL tables adjust_adv_active_tracker and
 * adjust_adv_remainandpay_tracker. selectAndInsertMysql reads an event token and turns the
 * timezone into an offset string, then calls query five times; query loads the app and user
 * tokens, sends an HTTP GET with retries and returns the parsed JSON. Each parse method flattens
 * the same platform, country, network, campaign, adgroup and creative tree into AdjustData rows,
 * which are written in batches of up to 2000 with a commit after each flush. The delete queued
 * with the first insert clears theDay's reattributed rows, so it has to run before the upserts
 * that fill the other columns.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.HttpUtil;
import com.fennolor.bi.util.JsonUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch job run per day and timezone; it relies on SQLBase for getMysqlStatement,
 * closeAllConnection and the inherited mOpenDate and adjust_kpi_url values.
 */
public class AdjustReattributionDataStore extends SQLBase{

    /**
     * Logs go to the shared logger named "calculate", not to a per-class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /** Tries of an Adjust request that gets no answer, and the pause (ms) before each further try. */
    private static final int ADJUST_TRIES = 3;
    private static final long ADJUST_RETRY_PAUSE = 5000;

    @Override
    public void selectAndInsertMysql(String theDay, String appCode, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", theDay, appCode, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement prst = null;
        ResultSet resultSet = null;

        try {
            // mOpenDate is a lower bound for the report start dates below: no range starts before
            // it.
            Date theDate = DateUtil.parse(mOpenDate, "yyyy-MM-dd");
            // These dates are the earliest start days for the cohort reports, found by the offsets
            // -119 and -149 from theDay.
            Date theDate120Ago  = DateUtil.parse(DateUtil.getFewDaysAgoString(theDay, -119), "yyyy-MM-dd");
            Date theDate150Ago  = DateUtil.parse(DateUtil.getFewDaysAgoString(theDay, -149), "yyyy-MM-dd");
            // Despite its name, this is the day given by offset -1. It is used as the earliest
            // start for paying_users and as one of the two days that the newpay column accepts.
            String theDay2Ago  = DateUtil.getFewDaysAgoString(theDay, -1);

            //拼接url的参数----event_token
            String sql0 = "select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'event_token'";
            prst = getMysqlStatement(sql0);
            resultSet = prst.executeQuery();
            // If adjust_daily_param has several event_token rows, the loop keeps the last one
            // read; with no row the token stays the empty string, and query then leaves out the
            // events parameter.
            String  event_token = "";
            while( resultSet.next()) {
                event_token = resultSet.getString(1);
            }

            //拼接utc_offset参数
            int theUtcTimezone = Integer.parseInt(timezone);
            String utcOffset;
            String tmpTimezone;
            tmpTimezone = timezone;
            // A non-negative value can never have an absolute value that differs from itself, so
            // only the one-digit case needs the leading "0".
            if(theUtcTimezone >= 0) {
                if(Math.abs(theUtcTimezone) > 9) {
                    utcOffset = timezone + ":00";
                }else {
                    utcOffset = "0" + timezone + ":00";
                }
            }else {
                // For a two-digit negative value the original string already carries the minus
                // sign, so it is reused as it is.
                if(Math.abs(theUtcTimezone) > 9) {
                    utcOffset = timezone + ":00";
                }else {
                    utcOffset = "-0"+Math.abs(theUtcTimezone)+":00";
                }
            }



            //Adjust安装、重归因、新用户
            Map<String, Object> resMap1 = query( theDay, theDay, utcOffset, null, "installs,reattributions,events", null, event_token, "all", null, "true", "os_names,countries,networks,campaigns,adgroups,creatives", null, null, 1);
            //收入
            Map<String, Object> resMap2 = query( DateUtil.isBig(theDate,theDate150Ago) == true ? DateUtil.formatDay(theDate, "yyyy-MM-dd") : DateUtil.formatDay(theDate150Ago, "yyyy-MM-dd"), theDay, utcOffset, null, "cohort_revenue", null, null, "all", null, "true", "os_names,countries,networks,campaigns,adgroups,creatives,day", null, null, 1);
            //付费人数（累计全新付费用户数）
            Map<String, Object> resMap3 = query( DateUtil.isBig(theDate,DateUtil.parse(theDay2Ago, "yyyy-MM-dd")) == true ? DateUtil.formatDay(theDate, "yyyy-MM-dd") : theDay2Ago, theDay, utcOffset, null, "paying_users", null, null, "all", null, "true", "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
            //付费玩家数
            Map<String, Object> resMap4 = query( DateUtil.isBig(theDate,theDate120Ago) == true ? DateUtil.formatDay(theDate, "yyyy-MM-dd") : DateUtil.formatDay(theDate120Ago, "yyyy-MM-dd"),theDay, utcOffset, null, "paying_user_size", null, null, "all", null, "true", "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
            //当日新增的数据
            Map<String, Object> resMap5 = query( DateUtil.isBig(theDate,theDate120Ago) == true ? DateUtil.formatDay(theDate, "yyyy-MM-dd") : DateUtil.formatDay(theDate120Ago, "yyyy-MM-dd"), theDay, utcOffset, null, "retained_users,revenue_total", null, null, "all", null, "true","os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0-119", 2);

            //处理安装、重归因、新用户数据
            List<AdjustData> resList1 = getInsAndNew(resMap1);
            // The platform is stored as the code set by AdjustData.setPlatform, and reattributed
            // is fixed to 'true' in the SQL so that this job's rows stay apart from the others in
            // the table.
            prst = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,install,reattribution,newuser) values " +
                    "(?,?,?,?,?,'true',?,?,?)");
            // The delete is added to the same batch as a raw SQL string ahead of the inserts, so
            // it runs with the first executeBatch. If resList1 is empty, the flush condition is
            // never reached, and neither the delete nor any insert runs.
            prst.addBatch("delete from adjust_adv_active_tracker where logdate = '"+ theDay +"' and timezone = "+tmpTimezone+" and reattributed = 'true'");
            int batchSize = 0;
            for( AdjustData adjustData1 : resList1) {
                prst.setString(1, theDay);
                prst.setInt(2, Integer.parseInt(tmpTimezone));
                prst.setString(3, adjustData1.getPlatform());
                prst.setString(4, adjustData1.getCountry());
                prst.setString(5, adjustData1.getTracker());
                prst.setInt(6, adjustData1.getInstalls());
                prst.setInt(7, adjustData1.getReattributions());
                prst.setInt(8, adjustData1.getNewUser());
                prst.addBatch();
                ++batchSize;
                // Flushes every 2000 rows and once more on the last row. For example, 4500 rows
                // flush at 2000, 4000 and 4500, so nothing is left unsent after the loop.
                if(batchSize % 2000 == 0 || batchSize == resList1.size()) {
                    prst.executeBatch();
                    prst.getConnection().commit();
                    prst.clearBatch();
                }
            }

            //处理收入、付费人数、付费玩家数、新付费人数数据
            List<AdjustData> resList2 = getIncomeTillNow(resMap2);
            // Upserts only the incometillnow column; the key match decides whether an existing row
            // is updated or a new one inserted. logdate is the cohort install day, not theDay.
            prst = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,incometillnow) values " +
                    "(?,?,?,?,?,'true',?) on duplicate key update incomeTillNow=values(incomeTillNow)");
            batchSize = 0;
            for( AdjustData adjustData2 : resList2) {
                // The row date comes from the cohort's date node, so a run updates every install
                // day in the requested range.
                prst.setString(1, adjustData2.getDay());
                prst.setInt(2, Integer.parseInt(tmpTimezone));
                prst.setString(3, adjustData2.getPlatform());
                prst.setString(4, adjustData2.getCountry());
                prst.setString(5, adjustData2.getTracker());
                prst.setDouble(6, adjustData2.getIncomeTillNow());
                prst.addBatch();
                ++batchSize;
                if(batchSize % 2000 == 0 || batchSize == resList2.size()) {
                    prst.executeBatch();
                    prst.getConnection().commit();
                    prst.clearBatch();
                }
            }

            // Writes the period-0 paying user count per install day into newpayuser, with the same
            // batching and upsert pattern as the revenue section above.
            List<AdjustData> resList3 = getNewPayUser(resMap3);
            prst = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,newpayuser) values " +
                    "(?,?,?,?,?,'true',?) on duplicate key update newpayuser=values(newpayuser)");
            batchSize = 0;
            for( AdjustData adjustData3 : resList3) {
                prst.setString(1, adjustData3.getDay());
                prst.setInt(2, Integer.parseInt(tmpTimezone));
                prst.setString(3, adjustData3.getPlatform());
                prst.setString(4, adjustData3.getCountry());
                prst.setString(5, adjustData3.getTracker());
                prst.setInt(6, adjustData3.getNewPayUser());
                prst.addBatch();
                ++batchSize;
                if(batchSize % 2000 == 0 || batchSize == resList3.size()) {
                    prst.executeBatch();
                    prst.getConnection().commit();
                    prst.clearBatch();
                }
            }

            // Same pattern as the section above, filling payusertillnow from the longer cohort
            // range.
            List<AdjustData> resList4 = getPayUserTillNow(resMap4);
            prst = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,payusertillnow) values " +
                    "(?,?,?,?,?,'true',?) on duplicate key update payusertillnow=values(payusertillnow)");
            batchSize = 0;
            for( AdjustData adjustData4 : resList4) {
                prst.setString(1, adjustData4.getDay());
                prst.setInt(2, Integer.parseInt(tmpTimezone));
                prst.setString(3, adjustData4.getPlatform());
                prst.setString(4, adjustData4.getCountry());
                prst.setString(5, adjustData4.getTracker());
                prst.setInt(6, adjustData4.getPayUserTillNow());
                prst.addBatch();
                ++batchSize;
                if(batchSize % 2000 == 0 || batchSize == resList4.size()) {
                    prst.executeBatch();
                    prst.getConnection().commit();
                    prst.clearBatch();
                }
            }

            //处理当日新增的数据、收入数据
            List<AdjustData> resList5 = getRemainAndIncome(resMap5);
            // Uses the period-0 revenue_total from the "0-119" cohort as newpay, but only for the
            // two most recent install days.
            prst = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,newpay) values " +
                    "(?,?,?,?,?,'true',?) on duplicate key update newpay=values(newpay)");

            // A separate counter is used because rows are filtered out here: the row count cannot
            // be compared with resList5.size() to detect the last row.
            int theTempBatchSize = 0;
            for( AdjustData adjustData5 : resList5) {
                // Only period "0" rows of theDay or theDay2Ago pass. For example, with theDay
                // 2024-05-10 and theDay2Ago 2024-05-09, a 2024-05-08 row or a period "1" row is
                // skipped.
                if( (adjustData5.getDay().equals(theDay2Ago) || adjustData5.getDay().equals(theDay)) && adjustData5.getPeriod().equals("0") ) {
                    prst.setString(1, adjustData5.getDay());
                    prst.setInt(2, Integer.parseInt(tmpTimezone));
                    prst.setString(3, adjustData5.getPlatform());
                    prst.setString(4, adjustData5.getCountry());
                    prst.setString(5, adjustData5.getTracker());
                    prst.setDouble(6, adjustData5.getIncome());
                    prst.addBatch();
                    ++theTempBatchSize;
                    if(theTempBatchSize % 2000 == 0) {
                        prst.executeBatch();
                        prst.getConnection().commit();
                        prst.clearBatch();
                        // Resetting after each flush leaves the counter at zero when nothing is
                        // pending, which the check after the loop relies on.
                        theTempBatchSize = 0;
                    }
                }
            }
            // Sends the rows left over after the last full batch of 2000. A count of 0 means
            // either that no row matched or that the last flush already sent everything.
            if(theTempBatchSize != 0) {
                prst.executeBatch();
                prst.getConnection().commit();
                prst.clearBatch();
            }

            // Stores one row per install day and period offset: remainnum holds retained users and
            // totalpay holds revenue_total.
            prst = getMysqlStatement("insert into adjust_adv_remainandpay_tracker(createdate,timezone,period,platform,country,tracker,reattributed,remainnum,totalpay) values " +
                    "(?,?,?,?,?,?,'true',?,?) on duplicate key update remainnum=values(remainnum),totalpay=values(totalpay)");
            // Deletes every reattributed row of this timezone whose install day plus period falls
            // on theDay. For example, createdate 2024-05-07 with period 3 matches theDay
            // 2024-05-10. As in the first section, the delete runs only with the first flush, so
            // it does not run when resList5 is empty.
            prst.addBatch("delete from adjust_adv_remainandpay_tracker where date_add(createdate, interval period day) = '"+theDay+"' and timezone = "+tmpTimezone+" and reattributed = 'true'");
            batchSize = 0;
            for( AdjustData adjustData5 : resList5) {
                prst.setString(1, adjustData5.getDay());
                prst.setInt(2, Integer.parseInt(tmpTimezone));
                // The period string from the JSON is parsed here, so a non-numeric period throws
                // NumberFormatException in the middle of the batch.
                prst.setInt(3, Integer.parseInt(adjustData5.getPeriod()));
                prst.setString(4, adjustData5.getPlatform());
                prst.setString(5, adjustData5.getCountry());
                prst.setString(6, adjustData5.getTracker());
                prst.setInt(7, adjustData5.getRemain());
                prst.setDouble(8, adjustData5.getIncome());
                prst.addBatch();
                ++batchSize;
                // Same flush rule as the first section, counting every resList5 row because this
                // loop applies no filter.
                if(batchSize % 2000 == 0 || batchSize == resList5.size()) {
                    prst.executeBatch();
                    prst.getConnection().commit();
                    prst.clearBatch();
                }
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs even when a request or insert throws, closing the statement and result set that
            // the variables hold at that moment.
            closeAllConnection(prst, resultSet);
        }
    }

    /**
     * Expects three arguments: the day (which DateUtil.getDay must accept), the app code and the
     * integer timezone. Anything else makes main return without doing any work and without any
     * message.
     */
    public static void main(String[] args) throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        new AdjustReattributionDataStore().selectAndInsertMysql(args[0], args[1], args[2]);
    }

    /**
     * 获取 安装、重归因 和 新用户
     * @param resMap
     * @return
     */
    public List<AdjustData> getInsAndNew(Map<String, Object> resMap ){
        List<AdjustData> res = new ArrayList<>();

        // Assumes each level of the tree is present. A missing result_set or child list makes the
        // cast or the for loop throw instead of returning an empty list.
        Map<String, Object> _result_set = (Map<String, Object>) resMap.get("result_set");
        for(Object _as : (List) _result_set.get("os_names")) {
            String os_name = (String) ( (Map<String, Object>) _as).get("os_name");
            for(Object _countries : (List) ((Map<String, Object>) _as).get("countries")) {
                String country = (String) ( (Map<String, Object>) _countries).get("country");
                for(Object _networks : (List) ((Map<String, Object>) _countries).get("networks")) {
                    // The tracker is the deepest token along the path that is not "0". For
                    // example, network "abc", campaign "0", adgroup "def" and creative "0" resolve
                    // to "def". The equals call throws if a token key is missing.
                    String tracker = (String) ( (Map<String, Object>) _networks).get("token");
                    for(Object _campaigns : (List) ((Map<String, Object>) _networks).get("campaigns")) {
                        String campaignTracker = tracker;
                        if( !((Map<String, Object>) _campaigns).get("token").equals("0") ) {
                            campaignTracker = (String) ( (Map<String, Object>) _campaigns).get("token");
                        }
                        for(Object _adgroups : (List) ((Map<String, Object>) _campaigns).get("adgroups")) {
                            String adgroupTracker = campaignTracker;
                            if( !((Map<String, Object>) _adgroups).get("token").equals("0") ) {
                                adgroupTracker = (String) ( (Map<String, Object>) _adgroups).get("token");
                            }
                            for(Object _creatives : (List) ((Map<String, Object>) _adgroups).get("creatives")) {
                                String creativeTracker = adgroupTracker;
                                if( !((Map<String, Object>) _creatives).get("token").equals("0") ) {
                                    creativeTracker = (String) ( (Map<String, Object>) _creatives).get("token");
                                }
                                // The (int) cast unboxes the parsed JSON number. It works only if
                                // the JSON reader gave an Integer, so a decimal or out-of-range
                                // value throws ClassCastException.
                                int installs = (int) ((List) ( (Map<String, Object>) _creatives).get("kpi_values")).get(0);
                                int reattributions = (int) ((List) ( (Map<String, Object>) _creatives).get("kpi_values")).get(1);
                                int newUser = (int) ((List) ( (Map<String, Object>) _creatives).get("kpi_values")).get(2);
                                AdjustData adjustData = new AdjustData();
                                adjustData.setPlatform(os_name);
                                adjustData.setCountry(country);
                                adjustData.setTracker(creativeTracker);
                                adjustData.setInstalls(installs);
                                adjustData.setReattributions(reattributions);
                                adjustData.setNewUser(newUser);
                                res.add(adjustData);
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获取 累计收入
     * @param resMap
     * @return
     */
    public List<AdjustData> getIncomeTillNow(Map<String, Object> resMap ){
        List<AdjustData> res = new ArrayList<>();

        Map<String, Object> _result_set = (Map<String, Object>) resMap.get("result_set");
        for(Object _as : (List) _result_set.get("os_names")) {
            String os_name = (String) ( (Map<String, Object>) _as).get("os_name");
            for(Object _countries : (List) ((Map<String, Object>) _as).get("countries")) {
                String country = (String) ( (Map<String, Object>) _countries).get("country");
                for(Object _networks : (List) ((Map<String, Object>) _countries).get("networks")) {
                    String tracker = (String) ( (Map<String, Object>) _networks).get("token");
                    for(Object _campaigns : (List) ((Map<String, Object>) _networks).get("campaigns")) {
                        String campaignTracker = tracker;
                        if( !((Map<String, Object>) _campaigns).get("token").equals("0") ) {
                            campaignTracker = (String) ( (Map<String, Object>) _campaigns).get("token");
                        }
                        for(Object _adgroups : (List) ((Map<String, Object>) _campaigns).get("adgroups")) {
                            String adgroupTracker = campaignTracker;
                            if( !((Map<String, Object>) _adgroups).get("token").equals("0") ) {
                                adgroupTracker = (String) ( (Map<String, Object>) _adgroups).get("token");
                            }
                            for(Object _creatives : (List) ((Map<String, Object>) _adgroups).get("creatives")) {
                                String creativeTracker = adgroupTracker;
                                if( !((Map<String, Object>) _creatives).get("token").equals("0") ) {
                                    creativeTracker = (String) ( (Map<String, Object>) _creatives).get("token");
                                }
                                for(Object _dates : (List) ((Map<String, Object>) _creatives).get("dates")) {
                                    String day = (String) ( (Map<String, Object>) _dates).get("date");
                                    // The value goes through toString and parseDouble, so revenue
                                    // is accepted whether the JSON reader produced an Integer or a
                                    // Double.
                                    double incomeTillNow =  Double.parseDouble(((List) ( (Map<String, Object>) _dates).get("kpi_values")).get(0).toString());
                                    AdjustData adjustData = new AdjustData();
                                    adjustData.setPlatform(os_name);
                                    adjustData.setCountry(country);
                                    adjustData.setTracker(creativeTracker);
                                    adjustData.setDay(day);
                                    adjustData.setIncomeTillNow(incomeTillNow);
                                    res.add(adjustData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获取 付费人数（只取第一个周期）
     * @param resMap
     * @return
     */
    public List<AdjustData> getNewPayUser(Map<String, Object> resMap ){
        List<AdjustData> res = new ArrayList<>();

        Map<String, Object> _result_set = (Map<String, Object>) resMap.get("result_set");
        for(Object _as : (List) _result_set.get("os_names")) {
            String os_name = (String) ( (Map<String, Object>) _as).get("os_name");
            for(Object _countries : (List) ((Map<String, Object>) _as).get("countries")) {
                String country = (String) ( (Map<String, Object>) _countries).get("country");
                for(Object _networks : (List) ((Map<String, Object>) _countries).get("networks")) {
                    String tracker = (String) ( (Map<String, Object>) _networks).get("token");
                    for(Object _campaigns : (List) ((Map<String, Object>) _networks).get("campaigns")) {
                        String campaignTracker = tracker;
                        if( !((Map<String, Object>) _campaigns).get("token").equals("0") ) {
                            campaignTracker = (String) ( (Map<String, Object>) _campaigns).get("token");
                        }
                        for(Object _adgroups : (List) ((Map<String, Object>) _campaigns).get("adgroups")) {
                            String adgroupTracker = campaignTracker;
                            if( !((Map<String, Object>) _adgroups).get("token").equals("0") ) {
                                adgroupTracker = (String) ( (Map<String, Object>) _adgroups).get("token");
                            }
                            for(Object _creatives : (List) ((Map<String, Object>) _adgroups).get("creatives")) {
                                String creativeTracker = adgroupTracker;
                                if( !((Map<String, Object>) _creatives).get("token").equals("0") ) {
                                    creativeTracker = (String) ( (Map<String, Object>) _creatives).get("token");
                                }
                                for(Object _dates : (List) ((Map<String, Object>) _creatives).get("dates")) {
                                    String day = (String) ( (Map<String, Object>) _dates).get("date");
                                    // An empty periods list makes get(0) throw
                                    // IndexOutOfBoundsException, so every date node must carry at
                                    // least one period.
                                    Object _periods = ((List) ((Map<String, Object>) _dates).get("periods")).get(0);
                                    int newPayUser =  (int) ((List) ( (Map<String, Object>) _periods).get("kpi_values")).get(0);
                                    AdjustData adjustData = new AdjustData();
                                    adjustData.setPlatform(os_name);
                                    adjustData.setCountry(country);
                                    adjustData.setTracker(creativeTracker);
                                    adjustData.setDay(day);
                                    adjustData.setNewPayUser(newPayUser);
                                    res.add(adjustData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获取 付费玩家数（只取第一个周期）
     * @param resMap
     * @return
     */
    public List<AdjustData> getPayUserTillNow(Map<String, Object> resMap ){
        List<AdjustData> res = new ArrayList<>();

        Map<String, Object> _result_set = (Map<String, Object>) resMap.get("result_set");
        for(Object _as : (List) _result_set.get("os_names")) {
            String os_name = (String) ( (Map<String, Object>) _as).get("os_name");
            for(Object _countries : (List) ((Map<String, Object>) _as).get("countries")) {
                String country = (String) ( (Map<String, Object>) _countries).get("country");
                for(Object _networks : (List) ((Map<String, Object>) _countries).get("networks")) {
                    String tracker = (String) ( (Map<String, Object>) _networks).get("token");
                    for(Object _campaigns : (List) ((Map<String, Object>) _networks).get("campaigns")) {
                        String campaignTracker = tracker;
                        if( !((Map<String, Object>) _campaigns).get("token").equals("0") ) {
                            campaignTracker = (String) ( (Map<String, Object>) _campaigns).get("token");
                        }
                        for(Object _adgroups : (List) ((Map<String, Object>) _campaigns).get("adgroups")) {
                            String adgroupTracker = campaignTracker;
                            if( !((Map<String, Object>) _adgroups).get("token").equals("0") ) {
                                adgroupTracker = (String) ( (Map<String, Object>) _adgroups).get("token");
                            }
                            for(Object _creatives : (List) ((Map<String, Object>) _adgroups).get("creatives")) {
                                String creativeTracker = adgroupTracker;
                                if( !((Map<String, Object>) _creatives).get("token").equals("0") ) {
                                    creativeTracker = (String) ( (Map<String, Object>) _creatives).get("token");
                                }
                                for(Object _dates : (List) ((Map<String, Object>) _creatives).get("dates")) {
                                    String day = (String) ( (Map<String, Object>) _dates).get("date");
                                    Object _periods = ((List) ((Map<String, Object>) _dates).get("periods")).get(0);
                                    int payUserTillNow =  (int) ((List) ( (Map<String, Object>) _periods).get("kpi_values")).get(0);
                                    AdjustData adjustData = new AdjustData();
                                    adjustData.setPlatform(os_name);
                                    adjustData.setCountry(country);
                                    adjustData.setTracker(creativeTracker);
                                    adjustData.setDay(day);
                                    adjustData.setPayUserTillNow(payUserTillNow);
                                    res.add(adjustData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获取 当天新增用户的留存和收入
     * @param resMap
     * @return
     */
    public List<AdjustData> getRemainAndIncome(Map<String, Object> resMap ){
        List<AdjustData> res = new ArrayList<>();

        Map<String, Object> _result_set = (Map<String, Object>) resMap.get("result_set");
        for(Object _as : (List) _result_set.get("os_names")) {
            String os_name = (String) ( (Map<String, Object>) _as).get("os_name");
            for(Object _countries : (List) ((Map<String, Object>) _as).get("countries")) {
                String country = (String) ( (Map<String, Object>) _countries).get("country");
                for(Object _networks : (List) ((Map<String, Object>) _countries).get("networks")) {
                    String tracker = (String) ( (Map<String, Object>) _networks).get("token");
                    for(Object _campaigns : (List) ((Map<String, Object>) _networks).get("campaigns")) {
                        String campaignTracker = tracker;
                        if( !((Map<String, Object>) _campaigns).get("token").equals("0") ) {
                            campaignTracker = (String) ( (Map<String, Object>) _campaigns).get("token");
                        }
                        for(Object _adgroups : (List) ((Map<String, Object>) _campaigns).get("adgroups")) {
                            String adgroupTracker = campaignTracker;
                            if( !((Map<String, Object>) _adgroups).get("token").equals("0") ) {
                                adgroupTracker = (String) ( (Map<String, Object>) _adgroups).get("token");
                            }
                            for(Object _creatives : (List) ((Map<String, Object>) _adgroups).get("creatives")) {
                                String creativeTracker = adgroupTracker;
                                if( !((Map<String, Object>) _creatives).get("token").equals("0") ) {
                                    creativeTracker = (String) ( (Map<String, Object>) _creatives).get("token");
                                }
                                for(Object _dates : (List) ((Map<String, Object>) _creatives).get("dates")) {
                                    String day = (String) ( (Map<String, Object>) _dates).get("date");
                                    for(Object _periods : (List) ((Map<String, Object>) _dates).get("periods")) {
                                        // The period is kept as a String: the newpay filter
                                        // compares it with "0" and the remainandpay insert parses
                                        // it to an int.
                                        String period = (String) ((Map<String, Object>) _periods).get("period");
                                        int remain =  (int) ((List) ( (Map<String, Object>) _periods).get("kpi_values")).get(0);
                                        // Revenue goes through toString and parseDouble like
                                        // cohort_revenue, while the retained count at index 0 must
                                        // already be an Integer for the cast above.
                                        double income = Double.parseDouble(((List) ( (Map<String, Object>) _periods).get("kpi_values")).get(1).toString());
                                        AdjustData adjustData = new AdjustData();
                                        adjustData.setPlatform(os_name);
                                        adjustData.setCountry(country);
                                        adjustData.setTracker(creativeTracker);
                                        adjustData.setDay(day);
                                        adjustData.setPeriod(period);
                                        adjustData.setRemain(remain);
                                        adjustData.setIncome(income);
                                        res.add(adjustData);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Adjust报表查询，请求失败或返回为空时重试
     * @param start_date
     * @param end_date
     * @param utc_offset
     * @param tracker_filter
     * @param kpis
     * @param sandbox
     * @param events
     * @param attribution_type
     * @param attribution_source
     * @param reattributed
     * @param grouping
     * @param period
     * @param cohort_period_filter
     * @param type 1:KPI报表 2:cohort报表
     * @return
     * @throws Exception
     */
    private Map<String, Object> query(String start_date,String end_date,String utc_offset,String tracker_filter,String kpis,String sandbox,
                                      String events,String attribution_type,String attribution_source,String reattributed,String grouping,
                                      String period,String cohort_period_filter, int type) throws Exception {
        Map<String, Object> map = null;
        Map<String, Object> accessTokenAndUserTokenMap = new HashMap<String,Object>();
        PreparedStatement prst0 = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'app_token'");
        ResultSet resultSet0  = prst0.executeQuery();
        String app_TOKEN = "";
        // The last row read wins. A missing row leaves the empty string, and the ifnull in the SQL
        // turns a null value into the empty string as well.
        while( resultSet0.next()){
            app_TOKEN = resultSet0.getString(1);
        }


        PreparedStatement prst1 = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'user_token'");
        ResultSet resultSet1  = prst1.executeQuery();
        String USER_TOKEN = "";
        while( resultSet1.next()){
            USER_TOKEN = resultSet1.getString(1);
        }

        String url = adjust_kpi_url+app_TOKEN+".json";
        String cohort_url = adjust_kpi_url+app_TOKEN+"/cohorts.json";
        // Optional filters that are null or empty are left out of the request. start_date,
        // end_date, utc_offset, kpis, attribution_type, grouping and user_token are always put in,
        // even when null.
        Map<String, String> params = new HashMap<String, String>();
        if(!StringUtil.isEmpty(tracker_filter))params.put("tracker_filter", tracker_filter);
        params.put("start_date", start_date);
        params.put("end_date", end_date);
        params.put("utc_offset", utc_offset);
        params.put("kpis", kpis);
        if(!StringUtil.isEmpty(sandbox))params.put("sandbox", sandbox);
        if(!StringUtil.isEmpty(events))params.put("events", events);
        if(!StringUtil.isEmpty(attribution_source))params.put("attribution_source", attribution_source);
        if(!StringUtil.isEmpty(reattributed))params.put("reattributed", reattributed);
        params.put("attribution_type", attribution_type);
        params.put("grouping", grouping);
        // period is sent only for cohort requests. cohort_period_filter is sent only when the
        // cohort period is "day" and the filter is not empty, so type 1 calls ignore both
        // arguments.
        if(type == 2)params.put("period", period);
        if(type == 2 && period.equals("day") && !StringUtil.isEmpty(cohort_period_filter))params.put("cohort_period_filter", cohort_period_filter);
        params.put("user_token", USER_TOKEN);

        String httpPost;
        int tries = 0;
        if(type == 1)
        {
            // The request is repeated, ADJUST_RETRY_PAUSE apart, until a non-null, non-empty body
            // comes back; after ADJUST_TRIES empty answers the job fails. Each attempt has a
            // 90000 ms timeout.
            do{
                // The first pass has tries equal to 0, so it sends at once; only the second and
                // third attempts wait first. Three empty answers in a row cost two pauses, 10000
                // ms in all, plus up to three 90000 ms timeouts.
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                httpPost = HttpUtil.httpGet(url, params, 90000);
            }while((httpPost == null || httpPost.equals("")) && tries < ADJUST_TRIES);
        }else
        {
            do{
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                httpPost = HttpUtil.httpGet(cohort_url, params, 90000);
            }while((httpPost == null || httpPost.equals("")) && tries < ADJUST_TRIES);
        }
        // Reached only when the last attempt was also empty; the exception ends
        // selectAndInsertMysql before any row is written.
        if (httpPost == null || httpPost.equals("")) throw new Exception("no answer from " + (type == 1 ? url : cohort_url) + " after " + ADJUST_TRIES + " tries");
        map = JsonUtil.transToObject(httpPost, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        return map;
    }

    /**
     * A flat row holding every field any parser can produce. Each parser sets only its own fields,
     * so the rest keep their defaults: null for strings, 0 for numbers. Being a non-static inner
     * class, each instance also holds a reference to its AdjustReattributionDataStore.
     */
    class AdjustData {
        private String platform;
        private String country;
        private String tracker;
        private String day;
        private String period;
        //installs,reattributions,events
        private int installs;
        private int reattributions;
        private int newUser;
        private int newPayUser;
        private int payUserTillNow;
        //incomeTillNow
        private double incomeTillNow;
        private int remain;
        private double income;

        /**
         * Joins platform code, country and tracker with underscores. For example, "2", "us" and
         * "abc" give "2_us_abc".
         */
        public String getKey() {
            return platform + "_" + country + "_" + tracker;
        }

        public String getPlatform() {
            return platform;
        }
        /**
         * Stores a platform code instead of the Adjust name: "ios" gives "2", "android" gives "3",
         * and any other name gives "9". A null name throws NullPointerException because equals is
         * called on the argument.
         */
        public void setPlatform(String platform) {
            if(platform.equals("ios"))
                this.platform = "2";
            else if(platform.equals("android"))
                this.platform = "3";
            else
                this.platform = "9";
        }
        public String getCountry() {
            return country;
        }
        public void setCountry(String country) {
            this.country = country;
        }
        public String getTracker() {
            return tracker;
        }
        public void setTracker(String tracker) {
            this.tracker = tracker;
        }
        public String getDay() {
            return day;
        }
        public void setDay(String day) {
            this.day = day;
        }
        /**
         * Set only by getRemainAndIncome; rows from the other parsers return null here.
         */
        public String getPeriod() {
            return period;
        }
        public void setPeriod(String period) {
            this.period = period;
        }
        public int getInstalls() {
            return installs;
        }
        public void setInstalls(int installs) {
            this.installs = installs;
        }
        public int getReattributions() {
            return reattributions;
        }
        public void setReattributions(int reattributions) {
            this.reattributions = reattributions;
        }
        public int getNewUser() {
            return newUser;
        }
        public void setNewUser(int newUser) {
            this.newUser = newUser;
        }
        public int getNewPayUser() {
            return newPayUser;
        }
        public void setNewPayUser(int newPayUser) {
            this.newPayUser = newPayUser;
        }
        public int getPayUserTillNow() {
            return payUserTillNow;
        }
        public void setPayUserTillNow(int payUserTillNow) {
            this.payUserTillNow = payUserTillNow;
        }
        public double getIncomeTillNow() {
            return incomeTillNow;
        }
        public void setIncomeTillNow(double incomeTillNow) {
            this.incomeTillNow = incomeTillNow;
        }
        public int getRemain() {
            return remain;
        }
        public void setRemain(int remain) {
            this.remain = remain;
        }
        public double getIncome() {
            return income;
        }
        public void setIncome(double income) {
            this.income = income;
        }
    }
}
