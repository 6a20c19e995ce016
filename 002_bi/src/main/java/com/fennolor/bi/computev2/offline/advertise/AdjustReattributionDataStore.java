/*
 * Fetches reattributed advertising figures from the Adjust KPI and cohort endpoints and writes
 * them into two MySQL tables: installs, reattributions, an event count, revenue, paying users, and
 * 0–119 day retention cohorts. selectAndInsertMysql drives the run. It reads tokens from
 * adjust_daily_param, turns the integer timezone into a UTC offset, and makes five query calls. It
 * then flattens each nested JSON answer with the matching get* method into AdjustData rows and
 * writes them in batches committed every 2000 rows. The first write to adjust_adv_active_tracker
 * deletes and reinserts the run day's rows, and the later writes upsert single columns onto that
 * table, so their order matters.
 */
package com.fennolor.bi.computev2.offline.advertise;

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
 * Relies on inherited members that are not declared here: getMysqlStatement, closeAllConnection,
 * mOpenDate and adjust_kpi_url.
 */
public class AdjustReattributionDataStore extends SQLBase {
    /**
     * The logger is looked up by the name "calculate" rather than by class, so its output goes
     * wherever that logger name is configured.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /** Tries of an Adjust request that gets no answer, and the pause (ms) before each further try. */
    private static final int ADJUST_TRIES = 3;
    /**
     * With three tries there are at most two pauses, so retrying adds 10 seconds of sleep on top
     * of the request timeouts.
     */
    private static final long ADJUST_RETRY_PAUSE = 5000;

    /**
     * Runs one day for one timezone. The day parameter is expected in the yyyy-MM-dd form used to
     * parse the dates derived from it. mTimeZone must parse as an integer hour such as 8 or -5,
     * because it feeds both the UTC offset and every timezone column. mStatementID is only logged.
     * Any exception from Adjust, JSON parsing or SQL leaves this method after the finally block
     * has run.
     */
    @Override
    public void selectAndInsertMysql(String day,String mStatementID,String mTimeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,mStatementID,mTimeZone);
        // Used only to measure the elapsed time that is logged when the run ends.
        TimeUtil tool = new TimeUtil();
        PreparedStatement preparestatement = null;
        ResultSet result = null;
        try{
            // The inherited open date caps how far back the windows below may start: each window
            // begins at either this date or a date derived from day, whichever DateUtil.isBig
            // selects.
            Date openDate = DateUtil.parse(mOpenDate,"yyyy-MM-dd");
            // The -119 offset matches the 0-119 cohort period range requested for retention and
            // revenue, and it is also the bound for total paying users.
            Date interDay119 = DateUtil.parse(DateUtil.getFewDaysAgoString(day,-119),"yyyy-MM-dd");
            // The -149 offset bounds only the cumulative cohort revenue window.
            Date interDay149 = DateUtil.parse(DateUtil.getFewDaysAgoString(day,-149),"yyyy-MM-dd");
            // lastDay is used twice: as the start of the new-paying-user window, and as one of the
            // two dates whose period-0 revenue is written to the newpay column.
            String lastDay = DateUtil.getFewDaysAgoString(day,-1);
            // If several rows match, the loop keeps the last value read; if none match,
            // event_token stays empty. The token is only passed as the events filter of the first
            // Adjust call.
            preparestatement = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'event_token'");
            result = preparestatement.executeQuery();
            String event_token = "";
            while(result.next()){
                event_token = result.getString(1);
            }
            // Builds a zero-padded offset from the hour. For example, "8" becomes "08:00", "-5"
            // becomes "-05:00", and "10" or "-11" are used as given with ":00" appended.
            String offset = "";
            // The unmodified timezone string is kept for the timezone column and for the delete
            // statements below.
            String tmpTimeZone = mTimeZone;
            if(Integer.parseInt(mTimeZone) >= 0){
                if(Math.abs(Integer.parseInt(mTimeZone)) > 9){
                    offset = mTimeZone+":00";
                }else{
                    offset = "0"+mTimeZone+":00";
                }
            }else{
                if(Math.abs(Integer.parseInt(mTimeZone)) > 9){
                    offset = mTimeZone+":00";
                }else{
                    // Negative single-digit hours need the sign moved in front of the padding,
                    // because prefixing "0" to "-5" would give "0-5:00".
                    offset = "-0"+Math.abs(Integer.parseInt(mTimeZone))+":00";
                }
            }

            //安装、激活和重新激活
            Map<String, Object> insAndNewMap = query(day, day, offset, null, "installs,reattributions,events", null, event_token, "all", null, "true","os_names,countries,networks,campaigns,adgroups,creatives", null, null, 1);
            //计算至此，累计收入为
            Map<String, Object> incomeTillNowMap = query(DateUtil.isBig(openDate, interDay149) ? DateUtil.formatDay(openDate,"yyyy-MM-dd") : DateUtil.formatDay(interDay149,"yyyy-MM-dd"), day, offset, null, "cohort_revenue", null, null, "all", null, "true","os_names,countries,networks,campaigns,adgroups,creatives,day", null, null , 1);
            //新付费用户
            Map<String, Object> newPayUserMap = query(DateUtil.isBig(openDate,DateUtil.parse(lastDay,"yyyy-MM-dd")) ? DateUtil.formatDay(openDate,"yyyy-MM-dd") : lastDay, day, offset, null, "paying_users", null, null, "all",  null, "true","os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
            //计算至此，总付费用户
            Map<String, Object> payUserMap = query(DateUtil.isBig(openDate, interDay119) ? DateUtil.formatDay(openDate,"yyyy-MM-dd") : DateUtil.formatDay(interDay119,"yyyy-MM-dd"), day, offset, null, "paying_user_size", null, null, "all", null, "true","os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
            //留存和收入
            Map<String, Object> remainAndIncomeMap = query(DateUtil.isBig(openDate, interDay119) ? DateUtil.formatDay(openDate,"yyyy-MM-dd") : DateUtil.formatDay(interDay119,"yyyy-MM-dd"), day, offset, null, "retained_users,revenue_total", null, null, "all", null, "true","os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0-119", 2);

            // All five Adjust calls above finish before any table is touched, so a call that
            // throws after its retries stops the run before any delete or insert is executed.
            List<AdjustData> insAndNewList = getInsAndNew(insAndNewMap);
            // Every row written by this class carries the literal reattributed value 'true', which
            // is also what the delete statements match on.
            preparestatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,install,reattribution,newuser) values (?,?,?,?,?,'true',?,?,?)");
            // The delete is queued as the first statement of the batch, so the day's existing rows
            // for this timezone are removed in the same executeBatch that inserts the new ones.
            // Re-running a day therefore replaces those rows. The upserts that follow then add
            // columns to the freshly inserted rows.
            preparestatement.addBatch("delete from adjust_adv_active_tracker where logdate = '"+day+"' and timezone = "+tmpTimeZone+" and reattributed = 'true'");
            int count1 = 0;
            for(AdjustData tmp : insAndNewList){
                preparestatement.setString(1,day);
                preparestatement.setInt(2,Integer.parseInt(tmpTimeZone));
                preparestatement.setString(3,tmp.getPlatform());
                preparestatement.setString(4,tmp.getCountry());
                preparestatement.setString(5,tmp.getTracker());
                preparestatement.setInt(6,tmp.getInstalls());
                preparestatement.setInt(7,tmp.getReattributions());
                preparestatement.setInt(8,tmp.getNewUser());
                preparestatement.addBatch();
                ++count1;
                // Flushes every 2000 rows and once more at the last row. For example, 4500 rows
                // flush at 2000, 4000 and 4500, and each flush is committed before the batch is
                // cleared.
                if(count1%2000 == 0 || count1 == insAndNewList.size()){
                    preparestatement.executeBatch();
                    preparestatement.getConnection().commit();
                    preparestatement.clearBatch();
                }
            }
            // Cumulative revenue rows carry their own cohort date, so logdate comes from
            // tmp.getDay() and can reach back as far as the revenue window does. On an existing
            // key, only incometillnow is overwritten and the other columns are left untouched.
            List<AdjustData> incomeTillNowList = getIncomeTillNow(incomeTillNowMap);
            preparestatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,incometillnow) values (?,?,?,?,?,'true',?) on duplicate key update incomeTillNow=values(incomeTillNow)");
            int incomeCount = 0;
            for(AdjustData tmp : incomeTillNowList){
                preparestatement.setString(1,tmp.getDay());
                preparestatement.setInt(2,Integer.parseInt(tmpTimeZone));
                preparestatement.setString(3,tmp.getPlatform());
                preparestatement.setString(4,tmp.getCountry());
                preparestatement.setString(5,tmp.getTracker());
                preparestatement.setDouble(6,tmp.getIncomeTillNow());
                preparestatement.addBatch();
                ++incomeCount;
                if(incomeCount%2000 == 0 || incomeCount == incomeTillNowList.size()){
                    preparestatement.executeBatch();
                    preparestatement.getConnection().commit();
                    preparestatement.clearBatch();
                }
            }
            // New paying users come from the cohort endpoint restricted to period 0, over a window
            // starting at lastDay or the open date. That yields one row per tracker and date, and
            // each row upserts only the newpayuser column.
            List<AdjustData> newPayUserList = getNewPayUser(newPayUserMap);
            preparestatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,newpayuser) values (?,?,?,?,?,'true',?) on duplicate key update newpayuser=values(newpayuser)");
            int newPayUserCount = 0;
            for(AdjustData tmp : newPayUserList){
                preparestatement.setString(1,tmp.getDay());
                preparestatement.setInt(2,Integer.parseInt(tmpTimeZone));
                preparestatement.setString(3,tmp.getPlatform());
                preparestatement.setString(4,tmp.getCountry());
                preparestatement.setString(5,tmp.getTracker());
                preparestatement.setInt(6,tmp.getNewPayUser());
                preparestatement.addBatch();
                ++newPayUserCount;
                if(newPayUserCount%2000 == 0 || newPayUserCount == newPayUserList.size()){
                    preparestatement.executeBatch();
                    preparestatement.getConnection().commit();
                    preparestatement.clearBatch();
                }
            }
            // Total paying users use the same period-0 cohort shape over the -119 window, and each
            // row upserts only payusertillnow.
            List<AdjustData> payUserTillNowList = getPayUserTillNow(payUserMap);
            preparestatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,payusertillnow) values (?,?,?,?,?,'true',?) on duplicate key update payusertillnow=values(payusertillnow)");
            int payUserCount = 0;
            for(AdjustData tmp : payUserTillNowList){
                preparestatement.setString(1,tmp.getDay());
                preparestatement.setInt(2,Integer.parseInt(tmpTimeZone));
                preparestatement.setString(3,tmp.getPlatform());
                preparestatement.setString(4,tmp.getCountry());
                preparestatement.setString(5,tmp.getTracker());
                preparestatement.setInt(6,tmp.getPayUserTillNow());
                preparestatement.addBatch();
                ++payUserCount;
                if(payUserCount%2000 == 0 || payUserCount == payUserTillNowList.size()){
                    preparestatement.executeBatch();
                    preparestatement.getConnection().commit();
                    preparestatement.clearBatch();
                }
            }
            // This one list feeds two writes: the period-0 revenue for the last two dates goes
            // into the first table, and every cohort cell goes into the second.
            List<AdjustData> remainAndIncome = getRemainAndIncome(remainAndIncomeMap);
            preparestatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,newpay) values (?,?,?,?,?,'true',?) on duplicate key update newpay=values(newpay)");
            int count2 = 0;
            for(AdjustData tmp : remainAndIncome){
                // Only cohorts dated day or lastDay at period "0" are written here. Their
                // revenue_total value is stored as newpay.
                if((tmp.getDay().equals(lastDay) || tmp.getDay().equals(day)) && tmp.getPeriod().equals("0")) {
                    preparestatement.setString(1, tmp.getDay());
                    preparestatement.setInt(2, Integer.parseInt(tmpTimeZone));
                    preparestatement.setString(3, tmp.getPlatform());
                    preparestatement.setString(4, tmp.getCountry());
                    preparestatement.setString(5, tmp.getTracker());
                    preparestatement.setDouble(6, tmp.getIncome());
                    preparestatement.addBatch();
                    ++count2;
                    // The counter is reset after each flush because filtered rows make a
                    // comparison with the list size meaningless. Leftover rows are flushed after
                    // the loop instead.
                    if (count2 % 2000 == 0) {
                        preparestatement.executeBatch();
                        preparestatement.getConnection().commit();
                        preparestatement.clearBatch();
                        count2 = 0;
                    }
                }
            }
            // Sends the final partial batch. When no row passed the filter, count2 is 0 and
            // nothing is executed.
            if(count2 != 0){
                preparestatement.executeBatch();
                preparestatement.getConnection().commit();
                preparestatement.clearBatch();
            }
            preparestatement = getMysqlStatement("insert into adjust_adv_remainandpay_tracker(createdate,timezone,period,platform,country,tracker,reattributed,remainnum,totalpay) values (?,?,?,?,?,?,'true',?,?) on duplicate key update remainnum=values(remainnum),totalpay=values(totalpay)");
            // Removes the cohort cells whose createdate plus period lands on the run day. For
            // example, a row created three days before day with period 3 is deleted. All cells
            // returned for the window are then upserted, which overwrites remainnum and totalpay
            // for cells that already exist.
            preparestatement.addBatch("delete from adjust_adv_remainandpay_tracker where date_add(createdate, interval period day) = '"+day+"' and timezone = "+tmpTimeZone +" and reattributed = 'true'");
            int count3 = 0;
            for(AdjustData tmp : remainAndIncome){
                preparestatement.setString(1,tmp.getDay());
                preparestatement.setInt(2,Integer.parseInt(tmpTimeZone));
                // Periods arrive as strings from Adjust and are stored as integers, so a
                // non-numeric period would throw NumberFormatException here.
                preparestatement.setInt(3,Integer.parseInt(tmp.getPeriod()));
                preparestatement.setString(4,tmp.getPlatform());
                preparestatement.setString(5,tmp.getCountry());
                preparestatement.setString(6,tmp.getTracker());
                preparestatement.setInt(7,tmp.getRemain());
                preparestatement.setDouble(8,tmp.getIncome());
                preparestatement.addBatch();
                ++count3;
                // Every row of the list is added here, so comparing against the list size reliably
                // triggers the last flush.
                if(count3%2000 == 0 || count3 == remainAndIncome.size()){
                    preparestatement.executeBatch();
                    preparestatement.getConnection().commit();
                    preparestatement.clearBatch();
                }
            }
            // Logs the time measured by TimeUtil since the start of the run.
            LOGGER.info("end, useTime={}",tool.getTimeAndReset());
        }finally {
            // Runs on success and on failure alike, handing the statement and result set currently
            // held to the base class helper.
            closeAllConnection(preparestatement, result);
        }
    }

    /**
     * Command-line entry that takes day, statement id and timezone, in that order.
     */
    public static void main(String[] args) throws Exception{
        // With any other argument count, or a day that DateUtil.getDay cannot read, main returns
        // without doing anything or printing anything.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null)
            new AdjustReattributionDataStore().selectAndInsertMysql(args[0],args[1],args[2]);
    }

    /**
     *
     * @param res : 数据
     * @return List<AdjustData> 安装数 重新激活数 新用户数 (type:1)
     */
    public List<AdjustData> getInsAndNew(Map<String,Object> res){
        // Walks the kpi endpoint answer down the levels requested in the grouping (os_names,
        // countries, networks, campaigns, adgroups, creatives) and emits one AdjustData per
        // creative. A missing level or key throws, because every step casts and dereferences
        // without checks.
        List<AdjustData> result = new ArrayList<AdjustData>();
        Map<String,Object> result_set = (Map)res.get("result_set");
        List<Object> os_name = (List)result_set.get("os_names");
        for(Object os : os_name){
            String os_tmp = (String) ((Map) os).get("os_name");
            List<Object> countries = (List) ((Map) os).get("countries");
            for(Object country : countries){
                String country_tmp = (String) ((Map) country).get("country");
                List<Object> networks = (List) ((Map) country).get("networks");
                for(Object network : networks){
                    String networkTracker = (String) ((Map) network).get("token");
                    List<Object> campaigns = (List) ((Map) network).get("campaigns");
                    for(Object campaign : campaigns){
                        // A token of "0" at campaign, adgroup or creative level means that level
                        // has no tracker of its own, so the nearest parent token is inherited. For
                        // example, network "abc", campaign "0", adgroup "def" and creative "0"
                        // give tracker "def". The network token itself is taken as is.
                        String campaignTracker = networkTracker;
                        if(!((Map) campaign).get("token").equals("0"))
                            campaignTracker = (String) ((Map) campaign).get("token");
                        List<Object> adgroups = (List) ((Map) campaign).get("adgroups");
                        for(Object adgroup : adgroups){
                            String adgroupTracker = campaignTracker;
                            if(!((Map) adgroup).get("token").equals("0"))
                                adgroupTracker = (String) ((Map) adgroup).get("token");
                            List<Object> creatives = (List) ((Map) adgroup).get("creatives");
                            for(Object creative : creatives){
                                String tracker = adgroupTracker;
                                if(!((Map) creative).get("token").equals("0"))
                                    tracker = (String) ((Map) creative).get("token");
                                List<Object> kpi_values = (List) ((Map) creative).get("kpi_values");
                                // kpi_values are positional in the order the kpis were requested,
                                // so index 0 is installs, 1 is reattributions, and 2 is the event
                                // count that becomes newUser. The casts expect the numbers to be
                                // parsed as Integer.
                                int install = (Integer) kpi_values.get(0);
                                int reattributions = (Integer) kpi_values.get(1);
                                int newuser = (Integer) kpi_values.get(2);
                                // Only platform, country, tracker and the three counts are set;
                                // day and period stay null because this grouping has no day level.
                                AdjustData data = new AdjustData();
                                data.setPlatform(os_tmp);
                                data.setCountry(country_tmp);
                                data.setTracker(tracker);
                                data.setInstalls(install);
                                data.setReattributions(reattributions);
                                data.setNewUser(newuser);
                                result.add(data);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Flattens the cumulative cohort_revenue answer, which has an extra dates level because "day"
     * is in its grouping. It produces one row per tracker and date, holding the single KPI value.
     */
    public List<AdjustData> getIncomeTillNow(Map<String,Object> res){
        List<AdjustData> result = new ArrayList<AdjustData>();
        Map<String,Object> result_set = (Map)res.get("result_set");
        List<Object> os_name = (List)result_set.get("os_names");
        for(Object os : os_name){
            String os_tmp = (String) ((Map) os).get("os_name");
            List<Object> countries = (List) ((Map) os).get("countries");
            for(Object country : countries){
                String country_tmp = (String) ((Map) country).get("country");
                List<Object> networks = (List) ((Map) country).get("networks");
                for(Object network : networks){
                    String networkTracker = (String) ((Map) network).get("token");
                    List<Object> campaigns = (List) ((Map) network).get("campaigns");
                    for(Object campaign : campaigns){
                        String campaignTracker = networkTracker;
                        if(!((Map) campaign).get("token").equals("0"))
                            campaignTracker = (String) ((Map) campaign).get("token");
                        List<Object> adgroups = (List) ((Map) campaign).get("adgroups");
                        for(Object adgroup : adgroups){
                            String adgroupTracker = campaignTracker;
                            if(!((Map) adgroup).get("token").equals("0"))
                                adgroupTracker = (String) ((Map) adgroup).get("token");
                            List<Object> creatives = (List) ((Map) adgroup).get("creatives");
                            for(Object creative : creatives){
                                String tracker = adgroupTracker;
                                if(!((Map) creative).get("token").equals("0"))
                                    tracker = (String) ((Map) creative).get("token");
                                List<Object> dates = (List) ((Map) creative).get("dates");
                                for(Object date : dates){
                                    String day = (String) ((Map) date).get("date");
                                    List<Object> kpi_values = (List) ((Map) date).get("kpi_values");
                                    // Revenue is parsed through toString so that both integer and
                                    // decimal JSON numbers are accepted, where a direct cast would
                                    // fail on one of them.
                                    double incometillnow = Double.parseDouble(kpi_values.get(0).toString());
                                    AdjustData data = new AdjustData();
                                    data.setPlatform(os_tmp);
                                    data.setCountry(country_tmp);
                                    data.setTracker(tracker);
                                    data.setDay(day);
                                    data.setIncomeTillNow(incometillnow);
                                    result.add(data);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Flattens the paying_users cohort answer into one row per tracker and date. It reads only the
     * first entry of each date's periods list, which the period filter "0" in the request
     * restricts to period 0.
     */
    public List<AdjustData> getNewPayUser(Map<String,Object> res){
        List<AdjustData> result = new ArrayList<AdjustData>();
        Map<String,Object> result_set = (Map)res.get("result_set");
        List<Object> os_name = (List)result_set.get("os_names");
        for(Object os : os_name){
            String os_tmp = (String) ((Map) os).get("os_name");
            List<Object> countries = (List) ((Map) os).get("countries");
            for(Object country : countries){
                String country_tmp = (String) ((Map) country).get("country");
                List<Object> networks = (List) ((Map) country).get("networks");
                for(Object network : networks){
                    String networkTracker = (String) ((Map) network).get("token");
                    List<Object> campaigns = (List) ((Map) network).get("campaigns");
                    for(Object campaign : campaigns){
                        String campaignTracker = networkTracker;
                        if(!((Map) campaign).get("token").equals("0"))
                            campaignTracker = (String) ((Map) campaign).get("token");
                        List<Object> adgroups = (List) ((Map) campaign).get("adgroups");
                        for(Object adgroup : adgroups){
                            String adgroupTracker = campaignTracker;
                            if(!((Map) adgroup).get("token").equals("0"))
                                adgroupTracker = (String) ((Map) adgroup).get("token");
                            List<Object> creatives = (List) ((Map) adgroup).get("creatives");
                            for(Object creative : creatives){
                                String tracker = adgroupTracker;
                                if(!((Map) creative).get("token").equals("0"))
                                    tracker = (String) ((Map) creative).get("token");
                                List<Object> dates = (List) ((Map) creative).get("dates");
                                for(Object date : dates){
                                    String day = (String) ((Map) date).get("date");
                                    List<Object> periods = (List) ((Map) date).get("periods");
                                    // Assumes at least one period per date; an empty periods list
                                    // would throw IndexOutOfBoundsException.
                                    List<Object> kpi_values = (List) ((Map) periods.get(0)).get("kpi_values");
                                    int newpayuser = (Integer) kpi_values.get(0);
                                    AdjustData data = new AdjustData();
                                    data.setPlatform(os_tmp);
                                    data.setCountry(country_tmp);
                                    data.setTracker(tracker);
                                    data.setDay(day);
                                    data.setNewPayUser(newpayuser);
                                    result.add(data);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same walk as getNewPayUser, except that the first period's value is stored as the total
     * paying users count.
     */
    public List<AdjustData> getPayUserTillNow(Map<String,Object> res){
        List<AdjustData> result = new ArrayList<AdjustData>();
        Map<String,Object> result_set = (Map)res.get("result_set");
        List<Object> os_name = (List)result_set.get("os_names");
        for(Object os : os_name){
            String os_tmp = (String) ((Map) os).get("os_name");
            List<Object> countries = (List) ((Map) os).get("countries");
            for(Object country : countries){
                String country_tmp = (String) ((Map) country).get("country");
                List<Object> networks = (List) ((Map) country).get("networks");
                for(Object network : networks){
                    String networkTracker = (String) ((Map) network).get("token");
                    List<Object> campaigns = (List) ((Map) network).get("campaigns");
                    for(Object campaign : campaigns){
                        String campaignTracker = networkTracker;
                        if(!((Map) campaign).get("token").equals("0"))
                            campaignTracker = (String) ((Map) campaign).get("token");
                        List<Object> adgroups = (List) ((Map) campaign).get("adgroups");
                        for(Object adgroup : adgroups){
                            String adgroupTracker = campaignTracker;
                            if(!((Map) adgroup).get("token").equals("0"))
                                adgroupTracker = (String) ((Map) adgroup).get("token");
                            List<Object> creatives = (List) ((Map) adgroup).get("creatives");
                            for(Object creative : creatives){
                                String tracker = adgroupTracker;
                                if(!((Map) creative).get("token").equals("0"))
                                    tracker = (String) ((Map) creative).get("token");
                                List<Object> dates = (List) ((Map) creative).get("dates");
                                for(Object date : dates){
                                    String day = (String) ((Map) date).get("date");
                                    List<Object> periods = (List) ((Map) date).get("periods");
                                    List<Object> kpi_values = (List) ((Map) periods.get(0)).get("kpi_values");
                                    // The count is cast to Integer, so the JSON value must be a
                                    // whole number within int range.
                                    int payusertillnow = (Integer) kpi_values.get(0);
                                    AdjustData data = new AdjustData();
                                    data.setPlatform(os_tmp);
                                    data.setCountry(country_tmp);
                                    data.setTracker(tracker);
                                    data.setDay(day);
                                    data.setPayUserTillNow(payusertillnow);
                                    result.add(data);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Flattens the retention and revenue cohort answer into one row per tracker, date and period.
     * With the filter "0-119", that is up to 120 rows for each tracker and date.
     */
    public List<AdjustData> getRemainAndIncome(Map<String,Object> res){
        List<AdjustData> result = new ArrayList<AdjustData>();
        Map<String,Object> result_set = (Map)res.get("result_set");
        List<Object> os_name = (List)result_set.get("os_names");
        for(Object os : os_name){
            String os_tmp = (String) ((Map) os).get("os_name");
            List<Object> countries = (List) ((Map) os).get("countries");
            for(Object country : countries){
                String country_tmp = (String) ((Map) country).get("country");
                List<Object> networks = (List) ((Map) country).get("networks");
                for(Object network : networks){
                    String networkTracker = (String) ((Map) network).get("token");
                    List<Object> campaigns = (List) ((Map) network).get("campaigns");
                    for(Object campaign : campaigns){
                        String campaignTracker = networkTracker;
                        if(!((Map) campaign).get("token").equals("0"))
                            campaignTracker = (String) ((Map) campaign).get("token");
                        List<Object> adgroups = (List) ((Map) campaign).get("adgroups");
                        for(Object adgroup : adgroups){
                            String adgroupTracker = campaignTracker;
                            if(!((Map) adgroup).get("token").equals("0"))
                                adgroupTracker = (String) ((Map) adgroup).get("token");
                            List<Object> creatives = (List) ((Map) adgroup).get("creatives");
                            for(Object creative : creatives){
                                String tracker = adgroupTracker;
                                if(!((Map) creative).get("token").equals("0"))
                                    tracker = (String) ((Map) creative).get("token");
                                List<Object> dates = (List) ((Map) creative).get("dates");
                                for(Object date : dates){
                                    String day = (String) ((Map) date).get("date");
                                    List<Object> periods = (List) ((Map) date).get("periods");
                                    // Unlike the paying-user walks, every period is kept, and its
                                    // period label is stored so the callers can filter on "0" or
                                    // convert it to an int.
                                    for(Object period : periods){
                                        String p = (String) ((Map) period).get("period");
                                        List<Object> kpi_values = (List) ((Map) period).get("kpi_values");
                                        // Index 0 is retained_users and index 1 is revenue_total,
                                        // following the order of the kpis string in the request.
                                        int remain = (Integer) kpi_values.get(0);
                                        // Reads the same kpi_values list again; revenue goes
                                        // through toString so integer and decimal values both
                                        // parse.
                                        double income = Double.parseDouble(((List) ((Map) period).get("kpi_values")).get(1).toString());
                                        AdjustData data = new AdjustData();
                                        data.setPlatform(os_tmp);
                                        data.setCountry(country_tmp);
                                        data.setTracker(tracker);
                                        data.setDay(day);
                                        data.setPeriod(p);
                                        data.setRemain(remain);
                                        data.setIncome(income);
                                        result.add(data);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Requests KPI data from Adjust, retrying up to ADJUST_TRIES times until a non-empty response arrives.
     *
     * @param start_date  yyyy-MM-dd
     * @param end_date    yyyy-MM-dd
     * @param utc_offset  eg. 08:00 or -05:00
     * @param tracker_filter optional tracker filter
     * @param kpis comma separated kpi names
     * @param sandbox optional sandbox setting
     * @param events optional event tokens
     * @param attribution_type attribution type
     * @param attribution_source optional attribution source
     * @param reattributed optional reattributed flag
     * @param grouping comma separated grouping
     * @param period cohort period, only used when type is 2
     * @param cohort_period_filter cohort period filter, only used when period is "day"
     * @param type 1 for the kpi endpoint, otherwise the cohorts endpoint
     */
    private Map<String, Object> query(String start_date, String end_date, String utc_offset, String tracker_filter, String kpis, String sandbox, String events, String attribution_type, String attribution_source, String reattributed,String grouping, String period, String cohort_period_filter, int type) throws Exception {
        Map<String, Object> responseMap = null;
        Map<String, Object> returnMap = new HashMap<String, Object>();
        ResultSet result = null;
        // The app and user tokens are reread from adjust_daily_param on every call, so the five
        // calls per run each query them. As with the event token, the last row read wins.
        PreparedStatement preparestatement = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'app_token'");
        result = preparestatement.executeQuery();
        String app_token = "";
        while(result.next()){
            app_token = result.getString(1);
        }

        PreparedStatement preparestatement1 = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'user_token'");
        result = preparestatement1.executeQuery();
        String user_token = "";
        while(result.next()){
            user_token = result.getString(1);
        }

        // The app token forms part of both endpoint paths: the plain .json path serves type 1 KPI
        // queries, and the cohorts.json path serves every other type.
        String url = adjust_kpi_url + app_token + ".json";
        String url2 = adjust_kpi_url + app_token + "/cohorts.json";
        String response;
        // Optional filters are added only when non-empty, while dates, offset, kpis,
        // attribution_type and grouping are always sent.
        Map<String, String> param = new HashMap<String, String>();
        if(!StringUtil.isEmpty(tracker_filter))
            param.put("tracker_filter", tracker_filter);
        param.put("start_date", start_date);
        param.put("end_date", end_date);
        param.put("utc_offset", utc_offset);
        param.put("kpis", kpis);
        if(!StringUtil.isEmpty(sandbox))
            param.put("sandbox", sandbox);
        if(!StringUtil.isEmpty(events))
            param.put("events", events);
        if(!StringUtil.isEmpty(attribution_source))
            param.put("attribution_source", attribution_source);
        if(!StringUtil.isEmpty(reattributed))
            param.put("reattributed",reattributed);
        param.put("attribution_type", attribution_type);
        param.put("grouping",grouping);
        // Cohort requests also send the period. A cohort_period_filter such as "0" or "0-119" is
        // added only for daily periods, so a null period with type 2 would throw here.
        if(type == 2) {
            param.put("period",period);
            if(period.equals("day") && !StringUtil.isEmpty(cohort_period_filter))
                param.put("cohort_period_filter",cohort_period_filter);
        }
        // The user token is sent as a query parameter alongside the other filters.
        param.put("user_token",user_token);

        // Each attempt waits up to 90 seconds. The loop repeats, ADJUST_RETRY_PAUSE apart, until
        // a non-empty body arrives; after ADJUST_TRIES empty answers the job fails.
        int tries = 0;
        // In the worst case, three empty answers take up to 3 × 90 seconds of request time plus 2
        // × 5 seconds of pause before the exception below is thrown.
        if(type == 1) {
            do {
                // The post-increment lets the first attempt run without sleeping; only the second
                // and third attempts wait first.
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                response = HttpUtil.httpGet(url, param, 90 * 1000);
            } while ((response == null || response.equals("")) && tries < ADJUST_TRIES);
        }else{
            do {
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                response = HttpUtil.httpGet(url2, param, 90 * 1000);
            } while ((response == null || response.equals("")) && tries < ADJUST_TRIES);
        }
        // Both null and the empty string count as no answer. The message names the endpoint URL
        // that was tried.
        if (response == null || response.equals("")) throw new Exception("no answer from " + (type == 1 ? url : url2) + " after " + ADJUST_TRIES + " tries");

        // The get* methods cast nested objects to Map and arrays to List, so the JSON must parse
        // into those shapes. LinkedHashMap keeps the root keys in response order.
        returnMap = JsonUtil.transToObject(response, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        return returnMap;
    }

    /**
     * One flattened Adjust leaf: a tracker, optionally with a date and a cohort period, plus
     * whichever metric that query returned. Fields that a given get* method does not set stay null
     * or 0, and each writer reads only the fields its own get* method fills. As a non-static inner
     * class, each instance holds a reference to the enclosing store.
     */
    class AdjustData{
        //platform,country,tracker
        private String platform;
        private String country;
        private String tracker;
        private String day;
        private String period;
        private int installs;
        private int reattributions;
        private int newUser;
        private int newPayUser;
        private int payUserTillNow;
        private double incomeTillNow;
        //留存
        private int remain;
        //收入
        private double income;
        public AdjustData(){}

        /**
         * Joins platform code, country and tracker with underscores, for example "2_us_abc".
         */
        public String getKey(){
            return platform+"_"+country+"_"+tracker;
        }

        public String getPlatform() {
            return platform;
        }

        /**
         * Stores a numeric platform code rather than the OS name: "ios" becomes "2", "android"
         * becomes "3", and any other name becomes "9". A null os_name throws NullPointerException.
         */
        public void setPlatform(String os_name){
            if(os_name.equals("ios"))
                platform = "2";     //ios
            else if(os_name.equals("android"))
                platform = "3";     //android
            else
                platform = "9";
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

        public void setDay(String day){
            this.day = day;
        }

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
