/*
 * Pulls one day's ad-attribution KPIs from a remote HTTP service for one timezone, flattens the
 * nested reply into per-row records and writes them into two MySQL tables. selectAndInsertMysql
 * drives the run: it reads the event token, turns the timezone into a UTC offset string, and makes
 * five calls to query. query reads the app and user tokens from adjust_daily_param, builds the
 * request and retries empty answers. Each get* parser walks one reply's os_names, countries,
 * networks, campaigns, adgroups and creatives levels into AdjustData rows, picking a tracker token
 * by falling back from child to parent. The writes run in a fixed order: the day's rows in
 * adjust_adv_active_tracker are deleted and re-inserted with install counts, and later batches
 * upsert further columns onto the same keys; then per-cohort retention and revenue go to
 * adjust_adv_remainandpay_tracker.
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
 * Batch job built on SQLBase: the base class supplies getMysqlStatement, closeAllConnection,
 * mOpenDate and adjust_kpi_url, and this class adds only the fetch, parse and write steps for one
 * day.
 */
public class AdjustDataStore extends SQLBase {
    //写入日志文件
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /** Tries of an Adjust request that gets no answer, and the pause (ms) before each further try. */
    private static final int ADJUST_TRIES = 3;
    private static final long ADJUST_RETRY_PAUSE = 5000;

    /**
     * Runs the whole fetch-and-store pass for one day. day is a yyyy-MM-dd string, and timezone
     * must parse as an int, since it is used both for the UTC offset and as the timezone column.
     * timezoneOrCountry is only written to the log. Any failed request, parse or SQL error
     * propagates as an exception, and batches committed before the failure stay committed.
     */
    @Override
    public void selectAndInsertMysql(String day, String timezoneOrCountry, String timezone) throws Exception {
        // The second value is logged under the label statementId. This log line is the only place
        // timezoneOrCountry is used.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, timezoneOrCountry, timezone);
        // timeUtil measures the elapsed time reported in the final log line.
        TimeUtil  timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            //mOpenDate为基类定下的全局开始日期
            Date openDay = DateUtil.parse(mOpenDate, "yyyy-MM-dd");
            // 0-119天留存窗口的起始日期
            Date startDate = DateUtil.parse(DateUtil.getFewDaysAgoString(day, -119), "yyyy-MM-dd");
            // 0-149天收入窗口的起始日期
            Date lastCohortDate = DateUtil.parse(DateUtil.getFewDaysAgoString(day, -149), "yyyy-MM-dd");
            // previousDay is the day before day. Together with day it bounds the newly paying
            // users query and the newpay filter further down.
            String previousDay = DateUtil.getFewDaysAgoString(day, -1);
            // The event token is read from the parameter table. If several rows match, the last
            // one read wins, and if none match the token stays empty. The empty case matters
            // because query skips an empty events parameter.
            preparedStatement = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'event_token'");
            resultSet = preparedStatement.executeQuery();
            String eventToken = "";
            while (resultSet.next()){
                eventToken = resultSet.getString(1);
            }
            // The offset is built as a signed two-digit hour plus ":00", with no plus sign. For
            // example, "8" becomes "08:00", "10" stays "10:00", "-5" becomes "-05:00", "-11" stays
            // "-11:00", and "0" becomes "00:00".
            String offsetStr = "";

            // timezoneInDB keeps the raw timezone string. It is parsed to an int for every row's
            // timezone column and pasted as-is into the delete statements.
            String timezoneInDB = timezone;
            //正时区
            if (Integer.parseInt(timezone) >= 0) {
                if (Math.abs(Integer.parseInt(timezone)) > 9) {
                    offsetStr = timezone + ":00";
                } else {
                    offsetStr = "0" + timezone + ":00";
                }
                //负时区
            } else {
                if (Math.abs(Integer.parseInt(timezone)) > 9) {
                    offsetStr = timezone + ":00";
                } else {
                    offsetStr = "-0" + Math.abs(Integer.parseInt(timezone)) + ":00";
                }
            }
            // Plain KPI call (type 1) for day alone: installs, reattributions and the configured
            // event's count, grouped down to creative. getInsAndNew reads the three values by
            // position in this kpis order.
            Map<String, Object> insAndnew = query(day, day, offsetStr, null, "installs,reattributions,events", null, eventToken, "all", null, null,
                    "os_names,countries,networks,campaigns,adgroups,creatives", null, null, 1);
            // Cohort revenue for every cohort day from the later window start to day, grouped by
            // day as well. The start is the open date when DateUtil.isBig(openDay, lastCohortDate)
            // holds, otherwise the start of the 149-day window. This way cohorts from before the
            // open date are never requested. The call goes through the plain KPI URL, since type
            // is 1.
            Map<String, Object> income = query(DateUtil.isBig(openDay, lastCohortDate) ? DateUtil.formatDay(openDay, "yyyy-MM-dd") : DateUtil.formatDay(lastCohortDate, "yyyy-MM-dd"),
                    day,
                    offsetStr,
                    null,
                    "cohort_revenue",
                    null,
                    null,
                    "all",
                    null,
                    null,
                    "os_names,countries,networks,campaigns,adgroups,creatives,day",
                    null,
                    null,
                    1);
            // Cohort call (type 2) for the newly paying users of previousDay and day, taken at
            // cohort period "0" only. The start falls back to the open date when that is later
            // than previousDay.
            Map<String, Object> newPayUser = query(DateUtil.isBig(openDay, DateUtil.parse(previousDay, "yyyy-MM-dd")) ? DateUtil.formatDay(openDay, "yyyy-MM-dd") : previousDay,
                    day,
                    offsetStr,
                    null,
                    "paying_users",
                    null,
                    null,
                    "all",
                    null,
                    null,
                    "os_names,countries,networks,campaigns,adgroups,creatives,day",
                    "day",
                    "0",
                    2);
            // Cohort call for paying user size over the 119-day window, again filtered to period
            // "0". getPayUserTillNow therefore reads one value per cohort day.
            Map<String, Object> payUser = query(DateUtil.isBig(openDay, startDate) ? DateUtil.formatDay(openDay, "yyyy-MM-dd") : DateUtil.formatDay(startDate, "yyyy-MM-dd"),
                    day,
                    offsetStr,
                    null,
                    "paying_user_size",
                    null,
                    null,
                    "all",
                    null,
                    null,
                    "os_names,countries,networks,campaigns,adgroups,creatives,day",
                    "day",
                    "0",
                    2);
            // Cohort call that returns every period from 0 to 119 for each cohort day in the
            // window, with retained users and total revenue in that kpis order. Its rows feed both
            // the newpay column and the whole remainandpay table.
            Map<String, Object> remainAndPay = query(DateUtil.isBig(openDay, startDate) ? DateUtil.formatDay(openDay, "yyyy-MM-dd") : DateUtil.formatDay(startDate, "yyyy-MM-dd"),
                    day,
                    offsetStr,
                    null,
                    "retained_users,revenue_total",
                    null,
                    null,
                    "all",
                    null,
                    null,
                    "os_names,countries,networks,campaigns,adgroups,creatives,day",
                    "day",
                    "0-119",
                    2);

            // The writes below must keep this order. This first batch plainly inserts the rows for
            // day after deleting them. The later batches use on duplicate key update, so for day
            // they fill columns of the rows created here, and for earlier cohort days they update
            // or create rows.
            List<AdjustData> insAndNewData = getInsAndNew(insAndnew);
            // reattributed is fixed to 'all' in every statement. This matches the 'all'
            // attribution type sent to the service and the reattributed filter of the deletes.
            preparedStatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,install,reattribution,newuser) values (?,?,?,?,?,'all',?,?,?)");
            //執行插入或者更新前的刪除
            preparedStatement.addBatch("delete from adjust_adv_active_tracker where logdate = '" + day + "' and timezone = " + timezoneInDB + " and reattributed = 'all'");
            // Flush rule used by most loops: execute, commit and clear after every 2000th row and
            // after the last row. For example, 4500 rows flush at 2000, 4000 and 4500. The delete
            // queued with addBatch(String) runs as part of the first flush, so it runs only when
            // at least one row follows.
            int insAndNewCount = 0;
            for (AdjustData data : insAndNewData) {
                preparedStatement.setString(1, day);
                preparedStatement.setInt(2, Integer.parseInt(timezoneInDB));
                preparedStatement.setString(3, data.getPlatform());
                preparedStatement.setString(4, data.getCountry());
                preparedStatement.setString(5, data.getTracker());
                preparedStatement.setInt(6, data.getInstalls());
                preparedStatement.setInt(7, data.getReattributions());
                preparedStatement.setInt(8, data.getNewUser());
                preparedStatement.addBatch();
                insAndNewCount++;
                if (insAndNewCount % 2000 == 0 || insAndNewCount == insAndNewData.size()) {
                    preparedStatement.executeBatch();
                    preparedStatement.getConnection().commit();
                    preparedStatement.clearBatch();
                }
            }

            // Income rows carry their own cohort day from the reply, so this batch writes
            // incometillnow for every day in the window, not only for day.
            List<AdjustData> incomeTillNowData = getIncomeTillNow(income);
            preparedStatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,incometillnow) values (?,?,?,?,?,'all',?) on duplicate key update incomeTillNow=values(incomeTillNow)");
            int incomeCount = 0;
            for (AdjustData data : incomeTillNowData) {
                preparedStatement.setString(1, data.getDay());
                preparedStatement.setInt(2, Integer.parseInt(timezoneInDB));
                preparedStatement.setString(3, data.getPlatform());
                preparedStatement.setString(4, data.getCountry());
                preparedStatement.setString(5, data.getTracker());
                preparedStatement.setDouble(6, data.getIncomeTillNow());
                preparedStatement.addBatch();
                incomeCount++;
                if (incomeCount % 2000 == 0 || incomeCount == incomeTillNowData.size()) {
                    preparedStatement.executeBatch();
                    preparedStatement.getConnection().commit();
                    preparedStatement.clearBatch();
                }
            }

            // newpayuser is written for each date the reply lists, which here means previousDay
            // and day within the open-date bound.
            List<AdjustData> newPayUserData = getNewPayUser(newPayUser);
            preparedStatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,newpayuser) values (?,?,?,?,?,'all',?) on duplicate key update newpayuser=values(newpayuser)");
            int newPayUserCount = 0;
            for (AdjustData data : newPayUserData) {
                preparedStatement.setString(1, data.getDay());
                preparedStatement.setInt(2, Integer.parseInt(timezoneInDB));
                preparedStatement.setString(3, data.getPlatform());
                preparedStatement.setString(4, data.getCountry());
                preparedStatement.setString(5, data.getTracker());
                preparedStatement.setInt(6, data.getNewPayUser());
                preparedStatement.addBatch();
                newPayUserCount++;
                if (newPayUserCount % 2000 == 0 || newPayUserCount == newPayUserData.size()) {
                    preparedStatement.executeBatch();
                    preparedStatement.getConnection().commit();
                    preparedStatement.clearBatch();
                }
            }

            // payusertillnow rows cover every cohort day in the 119-day window, one row per day
            // with the period-0 value.
            List<AdjustData> payUserTillNowData = getPayUserTillNow(payUser);
            preparedStatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,payusertillnow) values (?,?,?,?,?,'all',?) on duplicate key update payusertillnow=values(payusertillnow)");
            int payUserCount = 0;
            for (AdjustData data : payUserTillNowData) {
                preparedStatement.setString(1, data.getDay());
                preparedStatement.setInt(2, Integer.parseInt(timezoneInDB));
                preparedStatement.setString(3, data.getPlatform());
                preparedStatement.setString(4, data.getCountry());
                preparedStatement.setString(5, data.getTracker());
                preparedStatement.setInt(6, data.getPayUserTillNow());
                preparedStatement.addBatch();
                payUserCount++;
                if (payUserCount % 2000 == 0 || payUserCount == payUserTillNowData.size()) {
                    preparedStatement.executeBatch();
                    preparedStatement.getConnection().commit();
                    preparedStatement.clearBatch();
                }
            }

            // Only rows for previousDay or day at period "0" go into newpay. That is the revenue
            // those cohorts made on their first day.
            List<AdjustData> remainAndPayData = getRemainAndIncome(remainAndPay);
            preparedStatement = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,timezone,platform,country,tracker,reattributed,newpay) values (?,?,?,?,?,'all',?) on duplicate key update newpay=values(newpay)");
            int remainAndPayCount = 0;
            for (AdjustData data : remainAndPayData) {
                // Because rows are filtered, the running count never reaches the list size. So
                // this loop flushes every 2000 kept rows, resets the counter, and leaves any
                // remainder to the flush after the loop.
                if ((data.getDay().equals(previousDay) || data.getDay().equals(day)) && data.getPeriod().equals("0")) {
                    preparedStatement.setString(1, data.getDay());
                    preparedStatement.setInt(2, Integer.parseInt(timezoneInDB));
                    preparedStatement.setString(3, data.getPlatform());
                    preparedStatement.setString(4, data.getCountry());
                    preparedStatement.setString(5, data.getTracker());
                    preparedStatement.setDouble(6, data.getIncome());
                    preparedStatement.addBatch();
                    remainAndPayCount++;
                    if (remainAndPayCount % 2000 == 0) {
                        preparedStatement.executeBatch();
                        preparedStatement.getConnection().commit();
                        preparedStatement.clearBatch();
                        remainAndPayCount = 0;
                    }
                }
            }
            // Sends the rest of the filtered rows. When no row passed the filter the counter is 0
            // and nothing runs.
            if (remainAndPayCount != 0) {
                preparedStatement.executeBatch();
                preparedStatement.getConnection().commit();
                preparedStatement.clearBatch();
            }

            // One row per cohort day and period, keyed with the period as an int. remainnum and
            // totalpay are replaced on a duplicate key.
            preparedStatement = getMysqlStatement("insert into adjust_adv_remainandpay_tracker(createdate,timezone,period,platform,country,tracker,reattributed,remainnum,totalpay) values (?,?,?,?,?,?,'all',?,?) on duplicate key update remainnum=values(remainnum),totalpay=values(totalpay)");
            //替补，先删除
            preparedStatement.addBatch("delete from adjust_adv_remainandpay_tracker where date_add(createdate, interval period day) = '" + day + "' and timezone = " + timezoneInDB + " and reattributed = 'all'");
            // The delete queued above removes every row whose cohort day plus period equals day,
            // which covers all values observed on day. For example, a cohort 10 days before day
            // with period 10 falls on day, so it is deleted and then written again from this
            // reply.
            int remainAndPayTrackerCount = 0;
            for (AdjustData data : remainAndPayData) {
                preparedStatement.setString(1, data.getDay());
                preparedStatement.setInt(2, Integer.parseInt(timezoneInDB));
                preparedStatement.setInt(3, Integer.parseInt(data.getPeriod()));
                preparedStatement.setString(4, data.getPlatform());
                preparedStatement.setString(5, data.getCountry());
                preparedStatement.setString(6, data.getTracker());
                preparedStatement.setInt(7, data.getRemain());
                preparedStatement.setDouble(8, data.getIncome());
                preparedStatement.addBatch();
                remainAndPayTrackerCount++;
                if (remainAndPayTrackerCount % 2000 == 0 || remainAndPayTrackerCount == remainAndPayData.size()) {
                    preparedStatement.executeBatch();
                    preparedStatement.getConnection().commit();
                    preparedStatement.clearBatch();
                }
            }

            // getTimeAndReset reports the time since timeUtil was created, which covers the whole
            // pass including all HTTP calls.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // closeAllConnection receives only the statement and result set held in these
            // variables when the method ends, that is, the last statement prepared and the
            // event-token result set.
            closeAllConnection(preparedStatement, resultSet);
        }
    }

    /**
     * Command-line entry: the arguments are day, the value passed on as timezoneOrCountry, and
     * timezone.
     */
    public static void main(String[] args) throws Exception {
        // With any other argument count, or a first argument DateUtil.getDay rejects, main returns
        // without doing anything and without an error.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            AdjustDataStore adjustDataStore = new AdjustDataStore();
            adjustDataStore.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

    /**
     * 获取每日安装、再归因和新增用户
     */
    public List<AdjustData> getInsAndNew(Map<String, Object> dailyData) {
        // Expects the type-1 reply of the installs call, with one kpi_values list per creative and
        // no dates level. The result has one row per platform, country and creative, with no day
        // set. The caller supplies the day when inserting.
        List<AdjustData> resultList = new ArrayList<>();
        // Every level is read without a null check, so a reply missing any of these keys throws at
        // the cast or the loop.
        Map<String, Object> result_set = (Map<String, Object>) dailyData.get("result_set");
        List<Map<String, Object>> osNames = (List<Map<String, Object>>) result_set.get("os_names");
        for (Map<String, Object> osNameMap : osNames) {
            String platform = (String) osNameMap.get("os_name");
            List<Map<String, Object>> countries = (List<Map<String, Object>>) osNameMap.get("countries");
            for (Map<String, Object> countryMap : countries) {
                String country = (String) countryMap.get("country");
                List<Map<String, Object>> networks = (List<Map<String, Object>>) countryMap.get("networks");
                for (Map<String, Object> networkMap : networks) {
                    String tracker = (String) networkMap.get("token");
                    List<Map<String, Object>> campaigns = (List<Map<String, Object>>) networkMap.get("campaigns");
                    for (Map<String, Object> campaignMap : campaigns) {
                        // The tracker is the most specific non-"0" token found so far, walking
                        // network, campaign, adgroup, creative. A "0" token at a level keeps the
                        // token from the level above. Each level holds its own variable, so a "0"
                        // child always takes its parent's token.
                        String campaignTracker = tracker;
                        if (!campaignMap.get("token").equals("0")){
                            campaignTracker = (String) campaignMap.get("token");
                        }
                        List<Map<String, Object>> adgroups = (List<Map<String, Object>>) campaignMap.get("adgroups");
                        for (Map<String, Object> adGroupMap : adgroups) {
                            String adGroupTracker = campaignTracker;
                            if (!adGroupMap.get("token").equals("0")) {
                                adGroupTracker = (String) adGroupMap.get("token");
                            }
                            List<Map<String, Object>> creatives = (List<Map<String, Object>>) adGroupMap.get("creatives");
                            for (Map<String, Object> creativeMap : creatives) {
                                String creativeTracker = adGroupTracker;
                                if (!creativeMap.get("token").equals("0")) {
                                    creativeTracker = (String) creativeMap.get("token");
                                }
                                // kpi_values is cast to List<Integer>. Its entries 0, 1 and 2
                                // follow the kpis order of the request: installs, reattributions,
                                // then the event count stored as newUser.
                                int installs = ((List<Integer>) creativeMap.get("kpi_values")).get(0);
                                int reattributions = ((List<Integer>) creativeMap.get("kpi_values")).get(1);
                                int newUser = ((List<Integer>) creativeMap.get("kpi_values")).get(2);

                                AdjustData adjustData = new AdjustData();
                                adjustData.setPlatform(platform);
                                adjustData.setCountry(country);
                                adjustData.setTracker(creativeTracker);
                                adjustData.setInstalls(installs);
                                adjustData.setReattributions(reattributions);
                                adjustData.setNewUser(newUser);
                                resultList.add(adjustData);
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 获取每日截至收入
     */
    public List<AdjustData> getIncomeTillNow(Map<String, Object> income) {
        // Same walk and token fallback as getInsAndNew. The difference is that each creative holds
        // a dates list, and this method yields one row per date.
        List<AdjustData> resultList = new ArrayList<>();
        Map<String, Object> result_set = (Map<String, Object>) income.get("result_set");
        List<Map<String, Object>> osNames = (List<Map<String, Object>>) result_set.get("os_names");
        for (Map<String, Object> osNameMap : osNames) {
            String platform = (String) osNameMap.get("os_name");
            List<Map<String, Object>> countries = (List<Map<String, Object>>) osNameMap.get("countries");
            for (Map<String, Object> countryMap : countries) {
                String country = (String) countryMap.get("country");
                List<Map<String, Object>> networks = (List<Map<String, Object>>) countryMap.get("networks");
                for (Map<String, Object> networkMap : networks) {
                    String networkTracker = (String) networkMap.get("token");
                    List<Map<String, Object>> campaigns = (List<Map<String, Object>>) networkMap.get("campaigns");
                    for (Map<String, Object> campaignMap : campaigns) {
                        String campaignTracker = networkTracker;
                        if (!campaignMap.get("token").equals("0")){
                            campaignTracker = (String) campaignMap.get("token");
                        }
                        List<Map<String, Object>> adgroups = (List<Map<String, Object>>) campaignMap.get("adgroups");
                        for (Map<String, Object> adGroupMap : adgroups) {
                            String adgroupTracker = campaignTracker;
                            if (!adGroupMap.get("token").equals("0")) {
                                adgroupTracker = (String) adGroupMap.get("token");
                            }
                            List<Map<String, Object>> creatives = (List<Map<String, Object>>) adGroupMap.get("creatives");
                            for (Map<String, Object> creativeMap : creatives) {
                                String tracker = adgroupTracker;
                                if (!creativeMap.get("token").equals("0")) {
                                    tracker = (String) creativeMap.get("token");
                                }
                                List<Map<String, Object>> dates = (List<Map<String, Object>>) creativeMap.get("dates");
                                for (Map<String, Object> dateMap : dates) {
                                    String date = (String) dateMap.get("date");
                                    // The value is read through toString and Double.parseDouble,
                                    // so it works whether the JSON mapper returned an Integer or a
                                    // Double for that number.
                                    double incomeTillNow = Double.parseDouble(((List) dateMap.get("kpi_values")).get(0).toString());
                                    AdjustData adjustData = new AdjustData();
                                    adjustData.setPlatform(platform);
                                    adjustData.setCountry(country);
                                    adjustData.setTracker(tracker);
                                    adjustData.setDay(date);
                                    adjustData.setIncomeTillNow(incomeTillNow);
                                    resultList.add(adjustData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 获取每日新增付费用户
     */
    public List<AdjustData> getNewPayUser(Map<String, Object> newPayUser) {
        // Same walk and token fallback as getInsAndNew, over a cohort reply with dates and then
        // periods.
        List<AdjustData> resultList = new ArrayList<>();
        Map<String, Object> result_set = (Map<String, Object>) newPayUser.get("result_set");
        List<Map<String, Object>> osNames = (List<Map<String, Object>>) result_set.get("os_names");
        for (Map<String, Object> osNameMap : osNames) {
            String platform = (String) osNameMap.get("os_name");
            List<Map<String, Object>> countries = (List<Map<String, Object>>) osNameMap.get("countries");
            for (Map<String, Object> countryMap : countries) {
                String country = (String) countryMap.get("country");
                List<Map<String, Object>> networks = (List<Map<String, Object>>) countryMap.get("networks");
                for (Map<String, Object> networkMap : networks) {
                    String networkTracker = (String) networkMap.get("token");
                    List<Map<String, Object>> campaigns = (List<Map<String, Object>>) networkMap.get("campaigns");
                    for (Map<String, Object> campaignMap : campaigns) {
                        String campaignTracker = networkTracker;
                        if (!campaignMap.get("token").equals("0")){
                            campaignTracker = (String) campaignMap.get("token");
                        }
                        List<Map<String, Object>> adgroups = (List<Map<String, Object>>) campaignMap.get("adgroups");
                        for (Map<String, Object> adGroupMap : adgroups) {
                            String adgroupTracker = campaignTracker;
                            if (!adGroupMap.get("token").equals("0")) {
                                adgroupTracker = (String) adGroupMap.get("token");
                            }
                            List<Map<String, Object>> creatives = (List<Map<String, Object>>) adGroupMap.get("creatives");
                            for (Map<String, Object> creativeMap : creatives) {
                                String tracker = adgroupTracker;
                                if (!creativeMap.get("token").equals("0")) {
                                    tracker = (String) creativeMap.get("token");
                                }
                                List<Map<String, Object>> dates = (List<Map<String, Object>>) creativeMap.get("dates");
                                for (Map<String, Object> dateMap : dates) {
                                    String date = (String) dateMap.get("date");
                                    List<Map<String, Object>> periods = (List<Map<String, Object>>) dateMap.get("periods");
                                    // Only the first period is read. The request filtered cohorts
                                    // to period "0", so each date's list is expected to start with
                                    // that period.
                                    Map<String, Object> periodMap = periods.get(0);
                                    // The count is cast straight to Integer, so this assumes the
                                    // service sends a whole number here.
                                    int newPayUserInt = ((List<Integer>) periodMap.get("kpi_values")).get(0);

                                    AdjustData adjustData = new AdjustData();
                                    adjustData.setPlatform(platform);
                                    adjustData.setCountry(country);
                                    adjustData.setTracker(tracker);
                                    adjustData.setDay(date);
                                    adjustData.setNewPayUser(newPayUserInt);
                                    resultList.add(adjustData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 获取截至当日累计付费用户
     */
    public List<AdjustData> getPayUserTillNow(Map<String, Object> payUser) {
        // Same structure as getNewPayUser, applied to the paying user size reply. It takes the
        // period-0 value of each cohort date as payUserTillNow.
        List<AdjustData> resultList = new ArrayList<>();
        Map<String, Object> result_set = (Map<String, Object>) payUser.get("result_set");
        List<Map<String, Object>> osNames = (List<Map<String, Object>>) result_set.get("os_names");
        for (Map<String, Object> osNameMap : osNames) {
            String platform = (String) osNameMap.get("os_name");
            List<Map<String, Object>> countries = (List<Map<String, Object>>) osNameMap.get("countries");
            for (Map<String, Object> countryMap : countries) {
                String country = (String) countryMap.get("country");
                List<Map<String, Object>> networks = (List<Map<String, Object>>) countryMap.get("networks");
                for (Map<String, Object> networkMap : networks) {
                    String networkTracker = (String) networkMap.get("token");
                    List<Map<String, Object>> campaigns = (List<Map<String, Object>>) networkMap.get("campaigns");
                    for (Map<String, Object> campaignMap : campaigns) {
                        String campaignTracker = networkTracker;
                        if (!campaignMap.get("token").equals("0")){
                            campaignTracker = (String) campaignMap.get("token");
                        }
                        List<Map<String, Object>> adgroups = (List<Map<String, Object>>) campaignMap.get("adgroups");
                        for (Map<String, Object> adGroupMap : adgroups) {
                            String adgroupTracker = campaignTracker;
                            if (!adGroupMap.get("token").equals("0")) {
                                adgroupTracker = (String) adGroupMap.get("token");
                            }
                            List<Map<String, Object>> creatives = (List<Map<String, Object>>) adGroupMap.get("creatives");
                            for (Map<String, Object> creativeMap : creatives) {
                                String tracker = adgroupTracker;
                                if (!creativeMap.get("token").equals("0")) {
                                    tracker = (String) creativeMap.get("token");
                                }
                                List<Map<String, Object>> dates = (List<Map<String, Object>>) creativeMap.get("dates");
                                for (Map<String, Object> dateMap : dates) {
                                    String date = (String) dateMap.get("date");
                                    List<Map<String, Object>> periods = (List<Map<String, Object>>) dateMap.get("periods");
                                    // As in getNewPayUser, only the first entry of periods is
                                    // read, which the period filter "0" makes the period-0 value.
                                    Map<String, Object> periodMap = periods.get(0);
                                    int payUserTillNowInt = ((List<Integer>) periodMap.get("kpi_values")).get(0);

                                    AdjustData adjustData = new AdjustData();
                                    adjustData.setPlatform(platform);
                                    adjustData.setCountry(country);
                                    adjustData.setTracker(tracker);
                                    adjustData.setDay(date);
                                    adjustData.setPayUserTillNow(payUserTillNowInt);
                                    resultList.add(adjustData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 获取留存和付费
     */
    public List<AdjustData> getRemainAndIncome(Map<String, Object> remainAndPay) {
        // Unlike the other cohort parsers, this one keeps every period, yielding one row per
        // creative, date and period. For 120 cohort days with all 120 periods that is up to 14400
        // rows per creative.
        List<AdjustData> resultList = new ArrayList<>();
        Map<String, Object> result_set = (Map<String, Object>) remainAndPay.get("result_set");
        List<Map<String, Object>> osNames = (List<Map<String, Object>>) result_set.get("os_names");
        for (Map<String, Object> osNameMap : osNames) {
            String platform = (String) osNameMap.get("os_name");
            List<Map<String, Object>> countries = (List<Map<String, Object>>) osNameMap.get("countries");
            for (Map<String, Object> countryMap : countries) {
                String country = (String) countryMap.get("country");
                List<Map<String, Object>> networks = (List<Map<String, Object>>) countryMap.get("networks");
                for (Map<String, Object> networkMap : networks) {
                    String networkTracker = (String) networkMap.get("token");
                    List<Map<String, Object>> campaigns = (List<Map<String, Object>>) networkMap.get("campaigns");
                    for (Map<String, Object> campaignMap : campaigns) {
                        String campaignTracker = networkTracker;
                        if (!campaignMap.get("token").equals("0")){
                            campaignTracker = (String) campaignMap.get("token");
                        }
                        List<Map<String, Object>> adgroups = (List<Map<String, Object>>) campaignMap.get("adgroups");
                        for (Map<String, Object> adGroupMap : adgroups) {
                            String adgroupTracker = campaignTracker;
                            if (!adGroupMap.get("token").equals("0")) {
                                adgroupTracker = (String) adGroupMap.get("token");
                            }
                            List<Map<String, Object>> creatives = (List<Map<String, Object>>) adGroupMap.get("creatives");
                            for (Map<String, Object> creativeMap : creatives) {
                                String tracker = adgroupTracker;
                                if (!creativeMap.get("token").equals("0")) {
                                    tracker = (String) creativeMap.get("token");
                                }
                                List<Map<String, Object>> dates = (List<Map<String, Object>>) creativeMap.get("dates");
                                for (Map<String, Object> dateMap : dates) {
                                    String date = (String) dateMap.get("date");
                                    List<Map<String, Object>> periods = (List<Map<String, Object>>) dateMap.get("periods");
                                    // period stays the string the service sent. The caller
                                    // compares it to "0" and parses it with Integer.parseInt for
                                    // the table.
                                    for (Map<String, Object> periodMap : periods) {
                                        String period = (String) periodMap.get("period");
                                        int remain = ((List<Integer>) periodMap.get("kpi_values")).get(0);
                                        // kpi_values index 0 is retained_users and index 1 is
                                        // revenue_total, following the kpis order. Revenue goes
                                        // through toString so integer and decimal numbers both
                                        // parse.
                                        double income = Double.parseDouble(((List) periodMap.get("kpi_values")).get(1).toString());

                                        AdjustData adjustData = new AdjustData();
                                        adjustData.setPlatform(platform);
                                        adjustData.setCountry(country);
                                        adjustData.setTracker(tracker);
                                        adjustData.setDay(date);
                                        adjustData.setPeriod(period);
                                        adjustData.setRemain(remain);
                                        adjustData.setIncome(income);
                                        resultList.add(adjustData);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Calls the remote KPI service once and returns the reply as an insertion-ordered map. type 1
     * uses the plain KPI URL and type 2 the cohorts URL. String arguments that are null or empty
     * are left out of the request, except start_date, end_date, utc_offset, kpis, attribution_type
     * and grouping, which are always put. period and cohortPeriodFilter are used only for type 2.
     */
    private Map<String, Object> query(String start_date,
                                      String end_date,
                                      String utc_offset,
                                      String trackerFilter,
                                      String kpis,
                                      String sandbox,
                                      String events,
                                      String attributionType,
                                      String attributionSource,
                                      String reattributed,
                                      String grouping,
                                      String period,
                                      String cohortPeriodFilter,
                                      int type) throws Exception {
        String backData = null;
        Map<String, String> headers = new HashMap<>();
        String appToken = "";
        // Both tokens are read fresh from the parameter table on every call. As with the event
        // token, the last matching row wins and a missing row leaves an empty string.
        ResultSet rset1 = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'app_token'").executeQuery();
        while (rset1.next()){
            appToken = rset1.getString(1);
        }
        String userToken = "";
        ResultSet rset = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'user_token'").executeQuery();
        while (rset.next()){
            userToken = rset.getString(1);
        }
        // Both URLs are the base field adjust_kpi_url, then the app token, then either ".json" or
        // "/cohorts.json".
        String URL = adjust_kpi_url + appToken + ".json";
        String URLCOHORT = adjust_kpi_url + appToken + "/cohorts.json";
        Map<String, String> querys = new HashMap<>();
        // Only non-empty optional filters are added, so passing null or "" for one of them leaves
        // it off the request entirely.
        if (!StringUtil.isEmpty(trackerFilter)) querys.put("tracker_filter", trackerFilter);
        querys.put("start_date", start_date);
        querys.put("end_date", end_date);
        querys.put("utc_offset", utc_offset);
        querys.put("kpis", kpis);
        if (!StringUtil.isEmpty(sandbox)) querys.put("sandbox", sandbox);
        if (!StringUtil.isEmpty(events)) querys.put("events", events);
        if (!StringUtil.isEmpty(attributionSource)) querys.put("attribution_source", attributionSource);
        if (!StringUtil.isEmpty(reattributed)) querys.put("reattributed", reattributed);
        querys.put("attribution_type", attributionType);
        querys.put("grouping", grouping);
        // Cohort requests always send period. The cohort filter is added only when period is "day"
        // and a filter is given, so with any other period the filter argument is dropped.
        if (type == 2) {
            querys.put("period", period);
            if (period.equals("day") && !StringUtil.isEmpty(cohortPeriodFilter)) {
                querys.put("cohort_period_filter", cohortPeriodFilter);
            }
        }
        // The user token travels as a query parameter, not as a header. The headers map built
        // above is never filled or passed on.
        querys.put("user_token", userToken);

        // 请求直到返回非空内容, 至多ADJUST_TRIES次, 仍为空则任务失败
        int tries = 0;
        // Both branches share one tries counter. It is raised before each call, so the pause
        // happens only from the second try on. With ADJUST_TRIES of 3 there are at most three
        // requests and two 5000 ms pauses, plus whatever time each httpGet call with its 90000
        // argument takes.
        if (type == 1) {
            do {
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                backData = HttpUtil.httpGet(URL, querys, 90000);
            } while ((backData == null || backData.equals("")) && tries < ADJUST_TRIES);
        } else {
            do {
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                backData = HttpUtil.httpGet(URLCOHORT, querys, 90000);
            } while ((backData == null || backData.equals("")) && tries < ADJUST_TRIES);
        }
        // A reply that is still null or empty after every try ends the whole run with this
        // exception. It is raised before any JSON parsing.
        if (backData == null || backData.equals("")) throw new Exception("no answer from " + (type == 1 ? URL : URLCOHORT) + " after " + ADJUST_TRIES + " tries");
        // The reply is mapped into a LinkedHashMap, so nested objects and arrays arrive as maps
        // and lists. The parsers rely on this when they cast each level.
        return JsonUtil.transToObject(backData, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }

    /**
     * One flat record per row of a reply. Each parser sets only the fields its metric needs, so
     * the rest keep 0, 0.0 or null. Being an inner class, each instance is tied to the
     * AdjustDataStore that created it.
     */
    class AdjustData {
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
        private int remain;
        private double income;

        /**
         * Joins the stored platform code, country and tracker with underscores, for example
         * "2_us_abc" for an ios row.
         */
        public String getKey() {
            return platform + "_" + country + "_" + tracker;
        }

        public String getPlatform() {
            return platform;
        }

        /**
         * Stores a numeric platform code instead of the service's name: "ios" becomes "2",
         * "android" becomes "3", and every other name becomes "9". The comparison calls equals on
         * the argument, so a null platform throws.
         */
        public void setPlatform(String platform) {
            if (platform.equals("ios")) {
                this.platform = "2";
            } else if (platform.equals("android")) {
                this.platform = "3";
            } else {
                this.platform = "9";
            }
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
