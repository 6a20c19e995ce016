/*
 * Builds a per-channel, per-category summary of high-value players for one day and timezone, and
 * replaces that day's rows in bigr_total_situation. Two read queries run first. One counts users
 * with no row for the same user and channel on the previous day. The other gives distinct, 30-day
 * and same-day user counts, the same-day amount and the channel-wide total. The second result is
 * loaded into a map keyed "channel_category". Each row of the first query then picks up its
 * new-user figures from that map and is batched as one insert, with ratios from getPercent.
 */
package com.fennolor.bi.compute_timezone.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.NewUserNumAndQian;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大R玩家--汇总概况
 */
public class BigRGatherGeneralSituation extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // When day is not an opened date the method returns before any statement is opened, so
        // existing rows for that day are left in place.
        if (!DateUtil.isOpenedDate(day)) {
            return;
        }
        // timezone is concatenated straight into every SQL text below, so it must parse as a
        // BigDecimal; otherwise an IllegalArgumentException is thrown before any connection work.
        checkTimezone(timezone);
        PreparedStatement pstmInsert = null, pstmSelect1 = null, pstmSelect2 = null;
        Statement bigdataStatement = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        try {
            bigdataStatement = getBigDataStatement(statementId);
            // Offset -29 gives the lower bound of a 30-day inclusive window ending on day; if that
            // bound is not an opened date, mOpenDate replaces it in the maxlgdt filter.
            String lastDt = DateUtil.getFewDaysAgoString(day, -29);
            // Column order is channel, category, distinct users, users whose maxlgdt falls in the
            // 30-day window, users whose maxlgdt equals day, their dayqian sum, and the rounded
            // channel total from total_cash; the left joins and IFNULL turn missing groups into 0.
            pstmSelect1 = getMysqlReadStatement("select distinct a.channel, a.category, a.usernumber, IFNULL(b.usernumber,0), IFNULL(c.usernumber,0), IFNULL(c.qian,0), IFNULL(e.qian, 0)"
                    + " from (select channel,category,count(distinct userid) usernumber from bigr_base_message  where day='" + day + "' and timezone = " + timezone
                    + " group by channel,category) a left outer join (select channel,category, count(userid) usernumber from bigr_base_message where day='" + day + "' and timezone = " + timezone
                    + " and maxlgdt>='" + (DateUtil.isOpenedDate(lastDt) ? lastDt : this.mOpenDate) + "' and maxlgdt<='" + day
                    + "' group by channel,category) b on a.channel=b.channel and a.category=b.category"
                    + " left outer join (select channel,category, count(userid) usernumber, sum(dayqian) qian from bigr_base_message where day='" + day + "' and timezone = " + timezone
                    + " and maxlgdt='" + day + "' group by channel,category) c on a.channel=c.channel and a.category=c.category"
                    + " left outer join (select channelid,round(sum(total_cash)) qian from total_cash where day='" + day + "' and timezone = " + timezone
                    + " group by channelid) e on a.channel=e.channelid ");
            rs = pstmSelect1.executeQuery();
            String lastDt2 = DateUtil.getFewDaysAgoString(day, -1);
            // Rows for day are left-joined to the previous day's rows on userid and channel, and
            // only unmatched rows are kept. If the previous day is not opened, "1900-01-01"
            // matches nothing, so every user counts as new; columns are channel, category, summed
            // dayqian, count.
            pstmSelect2 = getMysqlReadStatement("select achan,acate,sum(aqian) newqian,count(auid) newnumber from (select a.userid auid,a.channel achan,a.category acate,"
                    + "a.dayqian aqian,b.userid buid,b.channel bchan,b.category bcate,b.dayqian bqian from ((select userid,channel,category,dayqian from bigr_base_message where day='"
                    + day + "' and timezone = " + timezone + ") a left outer join (select userid,channel,category,dayqian from bigr_base_message where day='"
                    + (DateUtil.isOpenedDate(lastDt2) ? lastDt2 : "1900-01-01") + "' and timezone = " + timezone + ") b on a.userid=b.userid and a.channel=b.channel)) c "
                    + "where bchan is null and buid is null group by achan,acate ");
            rs2 = pstmSelect2.executeQuery();
            // Only timezone is inlined; the twelve placeholders are filled per row below, in the
            // column order listed.
            pstmInsert = getMysqlStatement("insert into bigr_total_situation (day, timezone, channel, category, totalusernumber, thirtydayusernumber, "
                    + "dayactiveusernumber, userpercent, newusernumber, newuserqian, activeuserqian, newuserqianpercent, activeuserqianpercent)"
                    + " values (?," + timezone + ",?,?,?,?,?,?,?,?,?,?,?)");
            // The delete is added to the batch before any insert, so executeBatch clears earlier
            // rows for this day and timezone before the new rows go in, and a rerun does not
            // duplicate them.
            pstmInsert.addBatch("delete from bigr_total_situation where day = '" + day + "' and timezone = " + timezone + "");
            Map<String, NewUserNumAndQian> map = new HashMap<>();
            while (rs2.next()) {
                // The key must match the one built from the first query, channel plus "_" plus the
                // integer category, or lookups miss and new-user figures fall back to 0.
                String key = rs2.getString(1) + "_" + rs2.getInt(2);
                int num = rs2.getInt(4);
                int newQian = rs2.getInt(3);
                NewUserNumAndQian newUserNumAndQian = new NewUserNumAndQian();
                newUserNumAndQian.setId(key);
                newUserNumAndQian.setNewNumber(num);
                newUserNumAndQian.setTotalQian(newQian);
                map.put(key, newUserNumAndQian);
            }
            while (rs.next()) {
                String chn = rs.getString(1);
                int cat = rs.getInt(2);
                int totalQian2 = rs.getInt(7);
                int thirtyDayNum = rs.getInt(4);
                int dayActiveNum = rs.getInt(5);
                int activeQian = rs.getInt(6);
                int newUserNum = 0;
                int newQian = 0;
                // Groups with no new users are absent from the map, so newUserNum and newQian stay
                // 0.
                NewUserNumAndQian newUserNumAndQian = map.get(chn + "_" + cat);
                if (newUserNumAndQian != null) {
                    newUserNum = newUserNumAndQian.getNewNumber();
                    newQian = newUserNumAndQian.getTotalQian();
                }
                pstmInsert.setString(1, day);
                pstmInsert.setString(2, chn);
                pstmInsert.setInt(3, cat);
                // Parameter 4 is totalusernumber and takes the distinct-user count. thirtyDayNum and
                // dayActiveNum hold the 30-day and same-day counts, which fill thirtydayusernumber
                // and dayactiveusernumber.
                pstmInsert.setInt(4, rs.getInt(3));
                pstmInsert.setInt(5, thirtyDayNum);
                pstmInsert.setInt(6, dayActiveNum);
                // userpercent is same-day users over 30-day users; for example 30 and 120 give
                // 0.25.
                pstmInsert.setFloat(7, getPercent(dayActiveNum, thirtyDayNum));
                pstmInsert.setInt(8, newUserNum);
                pstmInsert.setInt(9, newQian);
                pstmInsert.setInt(10, activeQian);
                // Both amount shares use the channel-wide total from total_cash as denominator, so
                // every category of a channel is divided by the same value.
                pstmInsert.setFloat(11, getPercent(newQian, totalQian2));
                pstmInsert.setFloat(12, getPercent(activeQian, totalQian2));
                pstmInsert.addBatch();
            }
            pstmInsert.executeBatch();
            // The commit follows executeBatch, so the delete and all inserts are committed
            // together only after every row is batched.
            pstmInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmInsert, pstmSelect1, pstmSelect2, bigdataStatement, rs, rs2);
        }
    }

    /**
     * Used only as a format check; the parsed value is discarded.
     */
    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * Returns a/b as a float, or 0 when either value is zero or negative, so no division by zero
     * occurs; for example 5 and 20 give 0.25, 5 and 0 give 0.
     */
    public float getPercent(int a, int b) {
        float num = 0;
        if (a > 0 && b > 0) {
            num = (float) a / b;
        }
        return num;
    }

    /**
     * Expects day, statementId and timezone in that order; with any other count or an unparsable
     * day it exits silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new BigRGatherGeneralSituation().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
