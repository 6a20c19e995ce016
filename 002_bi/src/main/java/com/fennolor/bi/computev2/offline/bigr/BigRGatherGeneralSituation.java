/*
 * Summarises the day's bigr_base_message rows into bigr_total_situation, one row per channel and
 * category. One MySQL query counts all, 30-day-active and same-day-active big-spender users, plus
 * the same-day actives' dayqian and the channel's total cash. A second query counts users not
 * present the previous day and sums their dayqian. That second result is loaded into a map keyed
 * "channel_category" and merged while the first streams, with ratios from getPercent, after the
 * day's old rows are deleted.
 */
package com.fennolor.bi.computev2.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.NewUserNumAndQian;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 大R用户总体情况 入表bigr_total_situation
 */
public class BigRGatherGeneralSituation extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();

        // Days that fail DateUtil.isOpenedDate write nothing and keep any existing rows.
        if (!DateUtil.isOpenedDate(day)) {
            return;
        }

        PreparedStatement colMS = null;
        PreparedStatement userMS = null;
        PreparedStatement newusernoMS = null;
        Statement mqlBigData = null;
        ResultSet userRS = null;
        ResultSet userNurRes = null;

        try {
            mqlBigData = getBigDataStatement(statementId);

            // The 30-day activity window starts 29 days back. If that date is before the opening
            // date, the window starts at mOpenDate instead.
            String daySub30 = DateUtil.getFewDaysAgoString(day, -29);
            // Columns: 1 channel, 2 category, 3 distinct users, 4 users with maxlgdt in the 30-day
            // window, 5 users with maxlgdt equal to day, 6 those users' dayqian sum, 7 channel
            // total cash. total_cash joins on channel only, so every category of a channel gets
            // the same column 7.
            String sql = "select distinct a.channel, a.category, a.usernumber, IFNULL(b.usernumber,0), IFNULL(c.usernumber,0), IFNULL(c.qian,0), IFNULL(e.qian, 0) from " +
                    "(select channel,category,count(distinct userid) usernumber from bigr_base_message  where day='" + day + "' and timezone = " + timezone + " group by channel,category) a " +
                    "left outer join (select channel,category, count(userid) usernumber from bigr_base_message where day='" + day + "' and timezone = " + timezone + " and " +
                    "maxlgdt>='" + ((DateUtil.isOpenedDate(daySub30) ? daySub30 : mOpenDate)) + "' and maxlgdt<='" + day + "' group by channel,category) b on a.channel=b.channel and a.category=b.category " +
                    "left outer join (select channel,category, count(userid) usernumber, sum(dayqian) qian from bigr_base_message where day='" + day + "' and timezone = " + timezone + " and " +
                    "maxlgdt='" + day + "' group by " +
                    "channel,category) c on a.channel=c.channel and a.category=c.category " +
                    "left outer join (select channelid,round(sum(total_cash)) qian from total_cash where day='" + day + "' and timezone = " + timezone + " group by " +
                    "channelid) e on a.channel=e.channelid ";

            userMS = getMysqlReadStatement(sql);
            userRS = userMS.executeQuery();

            String daySub1 = DateUtil.getFewDaysAgoString(day, -1);
            // A user is new when the same userid and channel have no row for the previous day. If
            // that day is not an opened date, the query uses "1900-01-01", which matches no rows,
            // so every user counts as new.
            String sqlNewUserNo = "select achan,acate,sum(aqian) newqian,count(auid) newnumber from " +
                    "(select a.userid auid,a.channel achan,a.category acate,a.dayqian aqian,b.userid buid,b.channel bchan,b.category bcate,b.dayqian bqian from " +
                    "((select userid,channel,category,dayqian from bigr_base_message where day='" + day + "' and timezone = " + timezone + ") a " +
                    "left outer join (select userid,channel,category,dayqian from bigr_base_message where day='" + (DateUtil.isOpenedDate(daySub1) ? daySub1 : "1900-01-01") + "' and timezone = " + timezone + ") b " +
                    "on a.userid=b.userid and a.channel=b.channel)) c where bchan is null and buid is null group by achan,acate ";
            newusernoMS = getMysqlReadStatement(sqlNewUserNo);
            userNurRes = newusernoMS.executeQuery();

            String sql1 = "insert into bigr_total_situation (day, timezone, channel, category, totalusernumber, thirtydayusernumber, dayactiveusernumber, userpercent, newusernumber, newuserqian, activeuserqian, newuserqianpercent, activeuserqianpercent) values (?," + timezone + ",?,?,?,?,?,?,?,?,?,?,?)";

            colMS = getMysqlStatement(sql1);
            // Deleting the day and timezone before inserting lets a rerun replace rows rather than
            // add duplicates.
            colMS.execute("delete from bigr_total_situation where day = '" + day + "' and timezone = " + timezone + "");
            String vchannel = "";
            int category = 0;
            int actqian = 0;
            int newnumber = 0;
            int userno = 0;
            int monthno = 0;
            int dayno = 0;
            int newqian = 0;
            Map<String, NewUserNumAndQian> mapNew = new HashMap<>();
            NewUserNumAndQian newUserNQ = null;
            while (userNurRes.next()) {
                newUserNQ = new NewUserNumAndQian();
                // Category is read with getInt, so the key takes a form like "c1_2" and matches
                // the lookup built from getInt(2) in the main loop.
                String key = userNurRes.getString(1) + "_" + userNurRes.getInt(2);
                int newNumber = userNurRes.getInt(4);
                int totalQian = userNurRes.getInt(3);
                newUserNQ.setId(key);
                newUserNQ.setNewNumber(newNumber);
                newUserNQ.setTotalQian(totalQian);
                mapNew.put(key, newUserNQ);
            }
            while (userRS.next()) {
                vchannel = userRS.getString(1);
                category = userRS.getInt(2);
                actqian = userRS.getInt(7);
                // userno holds the 30-day count, monthno the same-day count, dayno the same-day
                // dayqian sum, and actqian the channel's total cash.
                userno = userRS.getInt(4);
                monthno = userRS.getInt(5);
                dayno = userRS.getInt(6);

                newnumber = 0;
                newqian = 0;
                // A channel and category with no new users has no map entry, so both new-user
                // values stay 0.
                newUserNQ = mapNew.get(vchannel + "_" + category);
                if (newUserNQ != null) {
                    newnumber = newUserNQ.getNewNumber();
                    newqian = newUserNQ.getTotalQian();
                }
                colMS.setString(1, day);
                colMS.setString(2, vchannel);
                colMS.setInt(3, category);
                colMS.setInt(4, userRS.getInt(3));
                colMS.setInt(5, userno);
                colMS.setInt(6, monthno);
                // userpercent is the share of same-day actives among 30-day actives; 5 of 20 gives
                // 0.25.
                colMS.setFloat(7, getPercent(monthno, userno));
                colMS.setInt(8, newnumber);
                colMS.setInt(9, newqian);
                colMS.setInt(10, dayno);
                // Both money shares are measured against the channel's total cash, not against the
                // category's spend.
                colMS.setFloat(11, getPercent(newqian, actqian));
                colMS.setFloat(12, getPercent(dayno, actqian));
                colMS.addBatch();
            }
            colMS.executeBatch();
            colMS.getConnection().commit();

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(colMS, userMS, newusernoMS, mqlBigData, userRS, userNurRes);
        }
    }

    /**
     * Returns molecule divided by denominator as a float, or 0 when either is zero or negative,
     * which avoids division by zero; (3, 12) gives 0.25 and (5, 0) gives 0.
     */
    public float getPercent(int molecule, int denominator) {
        float num = 0;
        if (molecule > 0 && denominator > 0) {
            num = (float) molecule / denominator;
        }
        return num;
    }

    public static void main(String[] args) throws Exception {
        // It expects day, statementId and timezone. A wrong argument count or an unparsable day
        // makes it exit without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            BigRGatherGeneralSituation bigr = new BigRGatherGeneralSituation();
            bigr.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
