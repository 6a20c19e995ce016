/*
 * Totals the day's cash additions per platform and third-party payment channel, skipping rows
 * whose channel is empty. It rewrites thirdpay_total_cash for that day: a delete of the day's
 * platform rows is queued first, then one insert per grouped row, all in one batch and one commit.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据第三方支付平台统计总流水
 *
 */
public class ThirdPayTotalCash extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String tableType) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, tableType);
        TimeUtil totalTime = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            st = getBigDataStatement(tableType);
            // 基于平台和第三方ID分组
            rs = st.executeQuery("select platform, thirdpay_channel, sum(cashadd),count(1)" +
                    " from addcash where dt = '" + day + "' and thirdpay_channel !='' group by platform, thirdpay_channel order by platform");

            ps = getMysqlStatement("insert into thirdpay_total_cash (day,platformid,thirdpayid,total_cash,cash_count) values (?,?,?,?,?)");
            // Queued ahead of the inserts so a rerun for the same day replaces the old rows rather
            // than duplicating them.
            ps.addBatch("delete from thirdpay_total_cash where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0'");

            Timestamp recordDate = new Timestamp(DateUtil.getDay(day).getTime());
            // Each grouped row goes straight into the batch. With an empty result, the batch still
            // holds the delete.
            while (rs.next()) {
                ps.setTimestamp(1, recordDate);
                ps.setString(2, rs.getString(1));
                ps.setString(3, rs.getString(2));
                // The sum and the count are read as longs.
                ps.setLong(4, rs.getLong(3));
                ps.setLong(5, rs.getLong(4));
                ps.addBatch();
            }

            ps.executeBatch();
            // The commit applies the delete and the inserts together when the connection is not
            // auto-committing.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", totalTime.getTimeAndReset());
        } finally {
            closeAllConnection(ps, st, rs);
        }
    }


    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments with a parseable first one; otherwise it exits silently.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new ThirdPayTotalCash().selectAndInsertMysql(args[0], args[1]);
    }
}
