/*
 * Loads Adjust report data for one run day and stores it in two MySQL tables. selectAndInsertMysql
 * drives the whole flow: it reads an event token, builds a UTC offset, makes five HTTP report
 * requests through query, and hands each parsed JSON tree to one of the get* methods. Each of
 * those methods flattens the platform > country > network > campaign > adgroup > creative tree
 * into AdjustData rows. The rows are then written in batches of 2000 with a commit per batch. The
 * first write clears and refills the run day's rows, and the later upserts fill more columns into
 * rows keyed by their own cohort day.
 */
package com.fennolor.bi.compute.offline.advertise.adjust;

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
 * Relies on state from SQLBase (mOpenDate, time_zone, adjust_kpi_url, getMysqlStatement,
 * closeAllConnection). Holds no per-run fields of its own, so each call of selectAndInsertMysql
 * starts fresh.
 */
public class AdjustDataStore extends SQLBase {

    /**
     * Looked up by the name "calculate" rather than by class, so its output goes wherever that
     * named logger is configured.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    /** Tries of an Adjust request that gets no answer, and the pause (ms) before each further try. */
    private static final int ADJUST_TRIES = 3;
    private static final long ADJUST_RETRY_PAUSE = 5000;

    /**
     * One flattened row of an Adjust report. Each parser fills only the fields its report carries;
     * the rest keep Java defaults (0, 0.0 or null).
     */
    static class AdjustData {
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
         * Joins the mapped platform code, country and tracker, e.g. platform "ios", country "de",
         * tracker "t1" gives "2_de_t1".
         */
        public String getKey() { return platform + "_" + country + "_" + tracker; }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            // Maps the report's os_name to a stored code: "ios" to "2", "android" to "3", anything
            // else to "9". A null name throws NullPointerException, because equals is called on
            // it.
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

        /**
         * Cohort period as the report sends it, e.g. "0" for the install day; the writer turns it
         * into an int only when storing it.
         */
        public String getPeriod() { return this.period; }

        public void setPeriod(String period) { this.period = period; }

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

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        // Measures the run time, which is logged at the end.
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pstmt = null;
        ResultSet res = null;
        try {
            // openDate is the lower bound for every multi-day window: a window never starts before
            // it.
            Date openDate = DateUtil.parse(mOpenDate, "yyyy-MM-dd");
            // startDate1 is 119 days before the run day D, so the window D-119..D spans 120 days,
            // matching the period filter 0-119 used for retention and revenue.
            Date startDate1 = DateUtil.parse(DateUtil.getFewDaysAgoString(day, -119), "yyyy-MM-dd");
            // startDate2 is 149 days before D, a 150-day window used only for cumulative cohort
            // revenue. Each window starts at openDate when DateUtil.isBig(openDate, startDate)
            // holds, otherwise at the start date.
            Date startDate2 = DateUtil.parse(DateUtil.getFewDaysAgoString(day, -149), "yyyy-MM-dd");
            // yesterday is the day before the run day; both it and the run day are written to newpay.
            String yesterday = DateUtil.getFewDaysAgoString(day, -1);

            // event_token
            pstmt = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'event_token'");
            // If several rows match, the last one read wins. With no row, event_token stays empty,
            // and query then leaves the events parameter out.
            res = pstmt.executeQuery();
            String event_token = "";
            while (res.next()) {
                event_token = res.getString(1);
            }
            // Builds the offset string from time_zone for the utc_offset parameter. Examples: "5"
            // gives "05:00", "11" gives "11:00", "-3" gives "-03:00", "-10" gives "-10:00".
            // Positive offsets carry no "+" sign. Any value other than "20" must parse as an
            // integer, or NumberFormatException stops the run.
            String utc_offset;
            // "20" is a special value that does not go through parsing and maps straight to
            // "08:00".
            if (time_zone.equals("20")) {
                utc_offset = "08:00";
            } else {
                if (Integer.parseInt(time_zone) >= 0) {
                    if (Math.abs(Integer.parseInt(time_zone)) > 9) {
                        utc_offset = time_zone + ":00";
                    } else {
                        utc_offset = "0" + time_zone + ":00";
                    }
                } else {
                    if (Math.abs(Integer.parseInt(time_zone)) > 9) {
                        utc_offset = time_zone + ":00";
                    } else {
                        utc_offset = "-0" + Math.abs(Integer.parseInt(time_zone)) + ":00";
                    }
                }
            }

            // installs, reattributions and events of the day
            Map<String, Object> resultMap1 = query(day, day, utc_offset,
                    null, "installs,reattributions,events", null, event_token,
                    "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives", null, null, 1);
            // cumulative cohort revenue per install day
            Map<String, Object> resultMap2 = query(DateUtil.isBig(openDate, startDate2) ? DateUtil.formatDay(openDate, "yyyy-MM-dd") : DateUtil.formatDay(startDate2, "yyyy-MM-dd"), day, utc_offset,
                    null, "cohort_revenue", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", null, null, 1);
            // paying users on the install day (period 0)
            Map<String, Object> resultMap3 = query(DateUtil.isBig(openDate, DateUtil.parse(yesterday, "yyyy-MM-dd")) ? DateUtil.formatDay(openDate, "yyyy-MM-dd") : yesterday, day, utc_offset,
                    null, "paying_users", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
            // paying user size per install day
            Map<String, Object> resultMap4 = query(DateUtil.isBig(openDate, startDate1) ? DateUtil.formatDay(openDate, "yyyy-MM-dd") : DateUtil.formatDay(startDate1, "yyyy-MM-dd"), day, utc_offset,
                    null, "paying_user_size", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
            // retention + revenue for periods 0-119
            Map<String, Object> resultMap5 = query(DateUtil.isBig(openDate, startDate1) ? DateUtil.formatDay(openDate, "yyyy-MM-dd") : DateUtil.formatDay(startDate1, "yyyy-MM-dd"), day, utc_offset,
                    null, "retained_users,revenue_total", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0-119", 2);

            // Only this first table gets logdate = day. The later upserts key on each row's own
            // cohort day, so they may update rows of earlier days.
            List<AdjustData> resultList1 = getInsAndNew(resultMap1);
            // The first write, from the one-day KPI report (installs, reattributions, events for D
            // to D). Every row gets logdate = D, not a cohort day.
            pstmt = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,platform,country,tracker,reattributed,install,reattribution,newuser)" +
                    " values (?,?,?,?,'all',?,?,?)");
            // The delete is queued at the head of the batch, so it runs together with the first
            // flush and before any inserts. If resultList1 is empty, the loop never flushes, so
            // the delete does not run and earlier rows for D stay.
            pstmt.addBatch("delete from adjust_adv_active_tracker where logdate = '" + day + "' and reattributed = 'all'");
            int i = 0;
            for (AdjustData data : resultList1) {
                pstmt.setString(1, day);
                pstmt.setString(2, data.getPlatform());
                pstmt.setString(3, data.getCountry());
                pstmt.setString(4, data.getTracker());
                pstmt.setInt(5, data.getInstalls());
                pstmt.setInt(6, data.getReattributions());
                pstmt.setInt(7, data.getNewUser());
                pstmt.addBatch();
                i++;
                // Flushes every 2000 rows and at the last row. For example, 4500 rows flush at
                // 2000, 4000 and 4500, with one commit each. This end check needs every row to be
                // added, which holds here because nothing is filtered.
                if (i % 2000 == 0 || i == resultList1.size()) {
                    pstmt.executeBatch();
                    pstmt.getConnection().commit();
                    pstmt.clearBatch();
                }
            }

            // Cumulative revenue per cohort day over the 150-day window. Each row's logdate is its
            // own cohort day, so rows of earlier days are updated as well.
            List<AdjustData> resultList2 = getIncomeTillNow(resultMap2);
            // When a row's key already exists, only incomeTillNow is replaced, so columns set by
            // other steps survive. A key not seen before creates a new row holding just this
            // column.
            pstmt = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,platform,country,tracker,reattributed,incometillnow)" +
                    " values (?,?,?,?,'all',?)" + " on duplicate key update incomeTillNow=values(incomeTillNow)");
            // The counter must restart for each list, because the flush test compares it with that
            // list's size.
            i = 0;
            for (AdjustData data : resultList2) {
                pstmt.setString(1, data.getDay());
                pstmt.setString(2, data.getPlatform());
                pstmt.setString(3, data.getCountry());
                pstmt.setString(4, data.getTracker());
                pstmt.setDouble(5, data.getIncomeTillNow());
                pstmt.addBatch();
                i++;
                if (i % 2000 == 0 || i == resultList2.size()) {
                    pstmt.executeBatch();
                    pstmt.getConnection().commit();
                    pstmt.clearBatch();
                }
            }

            // New paying users for period 0 of each cohort day from yesterday (or openDate, if
            // later) to D. Only the newpayuser column is upserted.
            List<AdjustData> resultList3 = getNewPayUser(resultMap3);
            pstmt = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,platform,country,tracker,reattributed,newpayuser)" +
                    " values (?,?,?,?,'all',?)" + " on duplicate key update newpayuser=values(newpayuser)");
            i = 0;
            for (AdjustData data : resultList3) {
                pstmt.setString(1, data.getDay());
                pstmt.setString(2, data.getPlatform());
                pstmt.setString(3, data.getCountry());
                pstmt.setString(4, data.getTracker());
                pstmt.setInt(5, data.getNewPayUser());
                pstmt.addBatch();
                i++;
                if (i % 2000 == 0 || i == resultList3.size()) {
                    pstmt.executeBatch();
                    pstmt.getConnection().commit();
                    pstmt.clearBatch();
                }
            }

            // paying_user_size for period 0 of each cohort day in the 120-day window, upserted
            // into payusertillnow.
            List<AdjustData> resultList4 = getPayUserTillNow(resultMap4);
            pstmt = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,platform,country,tracker,reattributed,payusertillnow)" +
                    " values (?,?,?,?,'all',?)" + " on duplicate key update payusertillnow=values(payusertillnow)");
            i = 0;
            for (AdjustData data : resultList4) {
                pstmt.setString(1, data.getDay());
                pstmt.setString(2, data.getPlatform());
                pstmt.setString(3, data.getCountry());
                pstmt.setString(4, data.getTracker());
                pstmt.setInt(5, data.getPayUserTillNow());
                pstmt.addBatch();
                i++;
                if (i % 2000 == 0 || i == resultList4.size()) {
                    pstmt.executeBatch();
                    pstmt.getConnection().commit();
                    pstmt.clearBatch();
                }
            }

            // Retention and revenue rows for cohorts D-119..D and periods 0-119. This list feeds
            // both the newpay upsert and the second table.
            List<AdjustData> resultList = getRemainAndIncome(resultMap5);
            // resultMap5 : yesterday & day<D0> remain+pay
            pstmt = getMysqlStatement("insert into adjust_adv_active_tracker(logdate,platform,country,tracker,reattributed,newpay)" +
                    " values (?,?,?,?,'all',?)" + " on duplicate key update newpay=values(newpay)");
            // Here the counter counts only rows that pass the filter, so it can't be compared with
            // resultList.size(). The flushes use a reset counter plus a final flush instead.
            i = 0;
            for (AdjustData data : resultList) {
                // Keeps only period "0" of the cohorts for yesterday and D: install-day revenue
                // for each tracker of those two days. For the D-1 cohort, the rows for periods
                // 1..119 are skipped.
                if ((data.getDay().equals(yesterday) || data.getDay().equals(day)) && data.getPeriod().equals("0")) {
                    pstmt.setString(1, data.getDay());
                    pstmt.setString(2, data.getPlatform());
                    pstmt.setString(3, data.getCountry());
                    pstmt.setString(4, data.getTracker());
                    pstmt.setDouble(5, data.getIncome());
                    pstmt.addBatch();
                    i++;
                    // Flushes after every 2000 matched rows and resets the counter, so it then
                    // holds only rows not yet sent.
                    if (i % 2000 == 0) {
                        pstmt.executeBatch();
                        pstmt.getConnection().commit();
                        pstmt.clearBatch();
                        i = 0;
                    }
                }
            }
            // Sends the remainder. Without it, up to 1999 matched rows would be left unwritten.
            // With no matching rows at all, nothing is executed.
            if (i != 0) {
                pstmt.executeBatch();
                pstmt.getConnection().commit();
                pstmt.clearBatch();
            }

            // Second table, keyed per cohort day and period. On a duplicate key it replaces both
            // the retained count and the revenue.
            pstmt = getMysqlStatement("insert into adjust_adv_remainandpay_tracker(createdate,period,platform,country,tracker,reattributed,remainnum,totalpay)" +
                    " values (?,?,?,?,?,'all',?,?)" + " on duplicate key update remainnum=values(remainnum),totalpay=values(totalpay)");
            // Removes the cells whose cohort day plus period equals D, e.g. cohort D-5 at period 5
            // and cohort D at period 0. The delete is queued first in the batch and runs only with
            // the first flush, so an empty resultList leaves those rows in place.
            pstmt.addBatch("delete from adjust_adv_remainandpay_tracker where date_add(createdate, interval period day) = '" + day + "' and reattributed = 'all'");
            i = 0;
            for (AdjustData data : resultList) {
                pstmt.setString(1, data.getDay());
                // The period string from the report must be numeric; a non-numeric value throws
                // NumberFormatException and stops the run after the earlier commits.
                pstmt.setInt(2, Integer.parseInt(data.getPeriod()));
                pstmt.setString(3, data.getPlatform());
                pstmt.setString(4, data.getCountry());
                pstmt.setString(5, data.getTracker());
                pstmt.setInt(6, data.getRemain());
                pstmt.setDouble(7, data.getIncome());
                pstmt.addBatch();
                i++;
                // Same flush rule as the first table: every 2000 rows and at the last row, each
                // flush committed.
                if (i % 2000 == 0 || i == resultList.size()) {
                    pstmt.executeBatch();
                    pstmt.getConnection().commit();
                    pstmt.clearBatch();
                }
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success and on failure, and closes the statement and result set these
            // variables refer to at that point.
            closeAllConnection(pstmt, res);
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects exactly two arguments, the run day and the statement id. Any other count returns
        // without doing anything.
        if (args.length == 2) {
            // Runs only when DateUtil.getDay accepts the first argument; otherwise it exits
            // silently with no log.
            if (DateUtil.getDay(args[0]) != null) {
                AdjustDataStore dataStore = new AdjustDataStore();
                dataStore.selectAndInsertMysql(args[0], args[1]);
            }
        }
    }

    /**
     * Walks os_names > countries > networks > campaigns > adgroups > creatives and emits one row
     * for each creative. Tracker is the deepest token that isn't "0". Each level starts from its
     * parent's tracker, so a campaign or adgroup with token "0" falls back to its parent's token.
     * Any list that is missing throws NullPointerException.
     */
    public List<AdjustData> getInsAndNew(Map<String, Object> resultMap) {
        List<AdjustData> resultList = new ArrayList<>();

        // The parsed answer must have a "result_set" object holding an "os_names" list. A missing
        // key leads to NullPointerException on the first loop.
        Map<String, Object> retsMap = (Map<String, Object>) resultMap.get("result_set");
        List<Map<String, Object>> os_namesList = (List<Map<String, Object>>) retsMap.get("os_names");
        for (Map<String, Object> os_namesMap: os_namesList) {
            String platform = (String)os_namesMap.get("os_name");

            List<Map<String, Object>> countriesList = (List<Map<String, Object>>) os_namesMap.get("countries");
            for (Map<String, Object> countriesMap: countriesList) {
                String country = (String)countriesMap.get("country");

                List<Map<String, Object>> networksList = (List<Map<String, Object>>) countriesMap.get("networks");
                for (Map<String, Object> networksMap: networksList) {
                    String networkTracker = (String)networksMap.get("token");

                    List<Map<String, Object>> campaignsList = (List<Map<String, Object>>) networksMap.get("campaigns");
                    for (Map<String, Object> campaignsMap: campaignsList) {
                        String campaignTracker = networkTracker;
                        // A null token here throws NullPointerException, because the cast value is
                        // used for equals.
                        if (!((String)campaignsMap.get("token")).equals("0")) {
                            campaignTracker = (String)campaignsMap.get("token");
                        }

                        List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>) campaignsMap.get("adgroups");
                        for (Map<String, Object> adgroupsMap: adgroupsList) {
                            String adgroupTracker = campaignTracker;
                            if (!((String)adgroupsMap.get("token")).equals("0")) {
                                adgroupTracker = (String)adgroupsMap.get("token");
                            }

                            List<Map<String, Object>> creativesList = (List<Map<String, Object>>) adgroupsMap.get("creatives");
                            for (Map<String, Object> creativesMap: creativesList) {
                                String tracker = adgroupTracker;
                                if (!((String)creativesMap.get("token")).equals("0")) {
                                    tracker = (String)creativesMap.get("token");
                                }

                                // kpi_values is read by position, in the order of the requested
                                // kpis "installs,reattributions,events". So index 2, the events
                                // count, is stored as newUser. Each (int) cast needs the parsed
                                // value to be an Integer object, or it throws ClassCastException.
                                int install = (int)(((List<Object>) creativesMap.get("kpi_values")).get(0));
                                int reattribution = (int)(((List<Object>) creativesMap.get("kpi_values")).get(1));
                                int newuser = (int)(((List<Object>) creativesMap.get("kpi_values")).get(2));

                               // One row per creative; the same tracker can show up in several
                               // rows when tokens fall back to a parent's token.
                               AdjustData data = new AdjustData();
                               data.setPlatform(platform);
                               data.setCountry(country);
                               data.setTracker(tracker);
                               data.setInstalls(install);
                               data.setReattributions(reattribution);
                               data.setNewUser(newuser);
                               resultList.add(data);
                            }
                        }
                    }
                }
            }
        }
        // An empty os_names list yields an empty list, which makes the caller skip both its writes
        // and its queued delete.
        return resultList;
    }

    /**
     * Same tree walk and token fallback as getInsAndNew, plus a "dates" level under each creative.
     * Emits one row per creative per cohort date, carrying that date's cumulative revenue.
     */
    public List<AdjustData> getIncomeTillNow(Map<String, Object> resultMap) {
        List<AdjustData> resultList = new ArrayList<>();

        Map<String, Object> retsMap = (Map<String, Object>) resultMap.get("result_set");
        List<Map<String, Object>> os_namesList = (List<Map<String, Object>>) retsMap.get("os_names");
        for (Map<String, Object> os_namesMap: os_namesList) {
            String platform = (String)os_namesMap.get("os_name");

            List<Map<String, Object>> countriesList = (List<Map<String, Object>>) os_namesMap.get("countries");
            for (Map<String, Object> countriesMap: countriesList) {
                String country = (String)countriesMap.get("country");

                List<Map<String, Object>> networksList = (List<Map<String, Object>>) countriesMap.get("networks");
                for (Map<String, Object> networksMap: networksList) {
                    String networkTracker = (String)networksMap.get("token");

                    List<Map<String, Object>> campaignsList = (List<Map<String, Object>>) networksMap.get("campaigns");
                    for (Map<String, Object> campaignsMap: campaignsList) {
                        String campaignTracker = networkTracker;
                        if (!((String)campaignsMap.get("token")).equals("0")) {
                            campaignTracker = (String)campaignsMap.get("token");
                        }

                        List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>) campaignsMap.get("adgroups");
                        for (Map<String, Object> adgroupsMap: adgroupsList) {
                            String adgroupTracker = campaignTracker;
                            if (!((String)adgroupsMap.get("token")).equals("0")) {
                                adgroupTracker = (String) adgroupsMap.get("token");
                            }

                            List<Map<String, Object>> creativesList = (List<Map<String, Object>>) adgroupsMap.get("creatives");
                            for (Map<String, Object> creativesMap : creativesList) {
                                String tracker = adgroupTracker;
                                if (!((String) creativesMap.get("token")).equals("0")) {
                                    tracker = (String) creativesMap.get("token");
                                }

                                // Each creative must carry a "dates" list; this comes from "day"
                                // being included in the grouping.
                                List<Map<String, Object>> datesList = (List<Map<String, Object>>) creativesMap.get("dates");
                                for (Map<String, Object> datesMap : datesList) {
                                    String day = (String)datesMap.get("date");

                                    // Going through toString before parseDouble accepts the value
                                    // whether the JSON holds it as a number or as a string, e.g.
                                    // 12.5 or "12.5" both give 12.5.
                                    double income = Double.parseDouble(((List<Object>)datesMap.get("kpi_values")).get(0).toString());

                                    AdjustData data = new AdjustData();
                                    data.setPlatform(platform);
                                    data.setCountry(country);
                                    data.setTracker(tracker);
                                    data.setDay(day);
                                    data.setIncomeTillNow(income);
                                    resultList.add(data);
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
     * Same walk as getIncomeTillNow, down to "dates" then "periods". Emits one row per creative
     * per cohort date, holding the first period's value as newPayUser.
     */
    public List<AdjustData> getNewPayUser(Map<String, Object> resultMap) {
        List<AdjustData> resultList = new ArrayList<>();

        Map<String, Object> retsMap = (Map<String, Object>) resultMap.get("result_set");
        List<Map<String, Object>> os_namesList = (List<Map<String, Object>>) retsMap.get("os_names");
        for (Map<String, Object> os_namesMap: os_namesList) {
            String platform = (String)os_namesMap.get("os_name");

            List<Map<String, Object>> countriesList = (List<Map<String, Object>>) os_namesMap.get("countries");
            for (Map<String, Object> countriesMap: countriesList) {
                String country = (String)countriesMap.get("country");

                List<Map<String, Object>> networksList = (List<Map<String, Object>>) countriesMap.get("networks");
                for (Map<String, Object> networksMap: networksList) {
                    String networkTracker = (String)networksMap.get("token");

                    List<Map<String, Object>> campaignsList = (List<Map<String, Object>>) networksMap.get("campaigns");
                    for (Map<String, Object> campaignsMap: campaignsList) {
                        String campaignTracker = networkTracker;
                        if (!((String)campaignsMap.get("token")).equals("0")) {
                            campaignTracker = (String)campaignsMap.get("token");
                        }

                        List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>) campaignsMap.get("adgroups");
                        for (Map<String, Object> adgroupsMap: adgroupsList) {
                            String adgroupTracker = campaignTracker;
                            if (!((String)adgroupsMap.get("token")).equals("0")) {
                                adgroupTracker = (String)adgroupsMap.get("token");
                            }

                            List<Map<String, Object>> creativesList = (List<Map<String, Object>>) adgroupsMap.get("creatives");
                            for (Map<String, Object> creativesMap: creativesList) {
                                String tracker = adgroupTracker;
                                if (!((String)creativesMap.get("token")).equals("0")) {
                                    tracker = (String)creativesMap.get("token");
                                }

                                List<Map<String, Object>> datesList = (List<Map<String, Object>>) creativesMap.get("dates");
                                for (Map<String, Object> datesMap : datesList) {
                                    String day = (String)datesMap.get("date");

                                    List<Map<String, Object>> periodsList = (List<Map<String, Object>>) datesMap.get("periods");
                                    // Only the first entry of "periods" is read. Since the request
                                    // filters to cohort period "0", that entry is period 0. An
                                    // empty periods list throws IndexOutOfBoundsException, and a
                                    // non-Integer value throws ClassCastException.
                                    int newPayuser = (int)(((List<Object>)periodsList.get(0).get("kpi_values")).get(0));

                                    AdjustData data = new AdjustData();
                                    data.setPlatform(platform);
                                    data.setCountry(country);
                                    data.setTracker(tracker);
                                    data.setDay(day);
                                    data.setNewPayUser(newPayuser);
                                    resultList.add(data);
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
     * Same shape and walk as getNewPayUser. The first period's first KPI (paying_user_size) is
     * stored as payUserTillNow for each creative and cohort date.
     */
    public List<AdjustData> getPayUserTillNow(Map<String, Object> resultMap) {
        List<AdjustData> resultList = new ArrayList<>();

        Map<String, Object> retsMap = (Map<String, Object>) resultMap.get("result_set");
        List<Map<String, Object>> os_namesList = (List<Map<String, Object>>) retsMap.get("os_names");
        for (Map<String, Object> os_namesMap: os_namesList) {
            String platform = (String)os_namesMap.get("os_name");

            List<Map<String, Object>> countriesList = (List<Map<String, Object>>) os_namesMap.get("countries");
            for (Map<String, Object> countriesMap: countriesList) {
                String country = (String)countriesMap.get("country");

                List<Map<String, Object>> networksList = (List<Map<String, Object>>) countriesMap.get("networks");
                for (Map<String, Object> networksMap: networksList) {
                    String networkTracker = (String)networksMap.get("token");

                    List<Map<String, Object>> campaignsList = (List<Map<String, Object>>) networksMap.get("campaigns");
                    for (Map<String, Object> campaignsMap: campaignsList) {
                        String campaignTracker = networkTracker;
                        if (!((String)campaignsMap.get("token")).equals("0")) {
                            campaignTracker = (String)campaignsMap.get("token");
                        }

                        List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>) campaignsMap.get("adgroups");
                        for (Map<String, Object> adgroupsMap: adgroupsList) {
                            String adgroupTracker = campaignTracker;
                            if (!((String)adgroupsMap.get("token")).equals("0")) {
                                adgroupTracker = (String)adgroupsMap.get("token");
                            }

                            List<Map<String, Object>> creativesList = (List<Map<String, Object>>) adgroupsMap.get("creatives");
                            for (Map<String, Object> creativesMap: creativesList) {
                                String tracker = adgroupTracker;
                                if (!((String)creativesMap.get("token")).equals("0")) {
                                    tracker = (String)creativesMap.get("token");
                                }

                                List<Map<String, Object>> datesList = (List<Map<String, Object>>) creativesMap.get("dates");
                                for (Map<String, Object> datesMap : datesList) {
                                    String day = (String)datesMap.get("date");

                                    List<Map<String, Object>> periodsList = (List<Map<String, Object>>) datesMap.get("periods");
                                    // Reads only the first period; with the filter "0", that is
                                    // the install-day value.
                                    int payuser = (int)(((List<Object>)periodsList.get(0).get("kpi_values")).get(0));

                                    AdjustData data = new AdjustData();
                                    data.setPlatform(platform);
                                    data.setCountry(country);
                                    data.setTracker(tracker);
                                    data.setDay(day);
                                    data.setPayUserTillNow(payuser);
                                    resultList.add(data);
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
     * Walks down to the "periods" level and emits one row per creative, cohort date and period, so
     * the list size is the product of those counts. This is the largest of the parsed lists.
     */
    public List<AdjustData> getRemainAndIncome(Map<String, Object> resultMap) {
        List<AdjustData> resultList = new ArrayList<>();

        Map<String, Object> retsMap = (Map<String, Object>) resultMap.get("result_set");
        List<Map<String, Object>> os_namesList = (List<Map<String, Object>>) retsMap.get("os_names");
        for (Map<String, Object> os_namesMap: os_namesList) {
            String platform = (String)os_namesMap.get("os_name");

            List<Map<String, Object>> countriesList = (List<Map<String, Object>>) os_namesMap.get("countries");
            for (Map<String, Object> countriesMap: countriesList) {
                String country = (String)countriesMap.get("country");

                List<Map<String, Object>> networksList = (List<Map<String, Object>>) countriesMap.get("networks");
                for (Map<String, Object> networksMap: networksList) {
                    String networkTracker = (String)networksMap.get("token");

                    List<Map<String, Object>> campaignsList = (List<Map<String, Object>>) networksMap.get("campaigns");
                    for (Map<String, Object> campaignsMap: campaignsList) {
                        String campaignTracker = networkTracker;
                        if (!((String)campaignsMap.get("token")).equals("0")) {
                            campaignTracker = (String)campaignsMap.get("token");
                        }

                        List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>) campaignsMap.get("adgroups");
                        for (Map<String, Object> adgroupsMap: adgroupsList) {
                            String adgroupTracker = campaignTracker;
                            if (!((String)adgroupsMap.get("token")).equals("0")) {
                                adgroupTracker = (String)adgroupsMap.get("token");
                            }

                            List<Map<String, Object>> creativesList = (List<Map<String, Object>>) adgroupsMap.get("creatives");
                            for (Map<String, Object> creativesMap: creativesList) {
                                String tracker = adgroupTracker;
                                if (!((String)creativesMap.get("token")).equals("0")) {
                                    tracker = (String)creativesMap.get("token");
                                }

                                List<Map<String, Object>> datesList = (List<Map<String, Object>>) creativesMap.get("dates");
                                for (Map<String, Object> datesMap : datesList) {
                                    String day = (String)datesMap.get("date");

                                    List<Map<String, Object>> periodsList = (List<Map<String, Object>>) datesMap.get("periods");
                                    for (Map<String, Object> periodsMap : periodsList) {
                                        // The period is kept as the string from the report; the
                                        // second-table writer parses it and the newpay filter
                                        // compares it with "0".
                                        String period = (String)periodsMap.get("period");

                                        // Position 0 matches the first requested kpi,
                                        // retained_users, and must be an Integer object for the
                                        // cast to work.
                                        int remain = (int)(((List<Object>)periodsMap.get("kpi_values")).get(0));
                                        // Position 1 matches revenue_total and is parsed through
                                        // toString, so both numeric and string forms are accepted.
                                        double income = Double.parseDouble(((List<Object>)periodsMap.get("kpi_values")).get(1).toString());

                                        AdjustData data = new AdjustData();
                                        data.setPlatform(platform);
                                        data.setCountry(country);
                                        data.setTracker(tracker);
                                        data.setDay(day);
                                        data.setPeriod(period);
                                        data.setRemain(remain);
                                        data.setIncome(income);
                                        resultList.add(data);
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
     * queryType=1 : KPI endpoint
     * queryType=2 : cohorts endpoint, with period and cohort_period_filter
     */
    private Map<String, Object> query(String start_date, String end_date, String utc_offset, String tracker_filter, String kpis,
                                 String sandbox, String events, String attribution_type, String attribution_source,
                                 String reattributed, String grouping, String period, String cohort_period_filter, int queryType) throws Exception {
        // Both tokens are read again on every call, so the five calls in selectAndInsertMysql make
        // ten token lookups.
        PreparedStatement pstmt;
        ResultSet res;
        // This empty map is only a starting value; it is replaced by the parsed answer before the
        // method returns.
        Map<String, Object> resultmap = new HashMap<>();
        // As with event_token, the last matching row wins, and a missing row leaves an empty
        // token.
        pstmt = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'app_token'");
        res = pstmt.executeQuery();
        String app_token = "";
        while (res.next()) {
            app_token = res.getString(1);
        }
        pstmt = getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'user_token'");
        res = pstmt.executeQuery();
        String user_token = "";
        while (res.next()) {
            user_token = res.getString(1);
        }

        // The KPI URL is adjust_kpi_url + app_token + ".json", and the cohorts URL adds
        // "/cohorts.json" instead. Which one is used depends on queryType.
        String remainandincome_url = adjust_kpi_url + app_token + ".json";
        String newuser_incometillnow_url = adjust_kpi_url + app_token + "/cohorts.json";
        String result = null;
        Map<String, String> params = new HashMap<>();
        // Optional parameters are sent only when they are non-empty. The callers here pass null
        // for tracker_filter, sandbox, attribution_source and reattributed, and pass events only
        // in the first call.
        if (!StringUtil.isEmpty(tracker_filter)) params.put("tracker_filter", tracker_filter);
        params.put("start_date", start_date);
        params.put("end_date", end_date);
        params.put("utc_offset", utc_offset);
        params.put("kpis", kpis);
        if (!StringUtil.isEmpty(sandbox)) params.put("sandbox", sandbox);
        if (!StringUtil.isEmpty(events)) params.put("events", events);
        if (!StringUtil.isEmpty(attribution_source)) params.put("attribution_source", attribution_source);
        if (!StringUtil.isEmpty(reattributed)) params.put("reattributed", reattributed);
        // attribution_type and grouping are put unconditionally, even when the value is null.
        params.put("attribution_type", attribution_type);
        params.put("grouping", grouping);
        // Only the cohorts request (queryType 2) gets period. cohort_period_filter ("0" or
        // "0-119") is added only when period is "day" and the filter is non-empty.
        if (queryType == 2) {
            params.put("period", period);
            // Calls period.equals, so queryType 2 with a null period throws NullPointerException;
            // every call here passes "day".
            if (period.equals("day")) {
                if (!StringUtil.isEmpty(cohort_period_filter)) params.put("cohort_period_filter", cohort_period_filter);
            }
        }
        // The user_token goes out as an ordinary query parameter next to the report parameters.
        params.put("user_token", user_token);
        String domain;
        // Counts the HTTP attempts shared by the retry loop of whichever branch runs.
        int tries = 0;
        // Both branches retry in the same way and differ only in the URL used.
        if (queryType == 1) {
            domain = remainandincome_url;
            // Tries ADJUST_TRIES times, ADJUST_RETRY_PAUSE apart, until the body isn't empty, then
            // fails the job. The timeout is 90 seconds for each call.
            do {
                // The pause is skipped on the first try and taken before the second and third. In
                // the worst case that is 3 × 90 s timeouts plus 2 × 5 s pauses, 280 s before
                // giving up.
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                // A null or empty body counts as no answer and triggers another try while tries is
                // below ADJUST_TRIES.
                result = HttpUtil.httpGet(domain, params, 90000);
            } while ((result == null || result.equals("")) && tries < ADJUST_TRIES);
        } else {
            domain = newuser_incometillnow_url;
            do {
                // Same rule as the KPI branch: up to three tries, with the 5-second pause only
                // between them.
                if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
                result = HttpUtil.httpGet(domain, params, 90000);
            } while ((result == null || result.equals("")) && tries < ADJUST_TRIES);
        }
        // After the last try still gives no body, the exception propagates out of
        // selectAndInsertMysql. Rows committed by earlier steps of that run stay in place.
        if (result == null || result.equals("")) throw new Exception("no answer from " + domain + " after " + ADJUST_TRIES + " tries");
        // A LinkedHashMap keeps the JSON key order. The get* methods look values up by key and
        // index kpi_values by position, so that order within kpi_values must match the requested
        // kpis.
        resultmap = JsonUtil.transToObject(result, new TypeReference<LinkedHashMap<String, Object>>(){});
        return resultmap;
    }
}
