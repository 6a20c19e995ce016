/*
 * Computes a running payment total per channel, userid and roleid in totalrolecash for one day and
 * timezone. The day's addcash is summed per key, unioned with the previous day's partition and
 * grouped again, so totals add, firstday keeps the earliest day and lastday the latest. The result
 * overwrites the day's partition, so a rerun replaces it, and each day relies on the previous
 * day's partition.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * from addcash, generate totalrolecash
 */
public class TotalRoleCash extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 因为历史数据也要纳入查询
     * select, 从bigdata中查询
     *
     * @param day         计算某天的数据
     * @param statementId getBigDataStatement 的 id
     * @param timezone
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement bdStatement = null;
        Statement mysqlStatement = null;
        ResultSet rs = null;

        String timePerid_a;//当天数据


        String preDay = DateUtil.getFewDaysAgoString(day, -1);

        //开服之前的日期不计算
        if (!DateUtil.isOpenedDate(day)) {
            // Days before the open date return before any statement is opened.
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {

            //设置时间条件
            if (is_multi_timezone.equals("true")) {
                //多时间
                final String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                long beginTimeSeconds = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeSeconds = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // In multi-timezone mode, rows are selected by eventtime within the day in the
                // given timezone, over dt partitions from the day before to the day after.
                timePerid_a = " dt >= '" + preDay + "' and dt <= '" + afterDay + "' and eventtime >= " + beginTimeSeconds + " and eventtime <= " + endTimeSeconds + " ";
            } else {
                //同一时区
                timePerid_a = " dt = '" + day + "' ";
            }

            //设置查询语句
            bdStatement = getBigDataStatement(statementId);

            //当天充值与前一天累计合并后覆盖当天分区
            String sqlTotalRoleCash = "insert overwrite table totalrolecash partition(dt='" + day + "', timezone=" + timezone + ") " +
                    "select channel,userid,roleid,sum(totalcash) as totalcash,min(firstday) as firstday,max(lastday) as lastday from " +
                    "(select channel,userid,roleid,sum(cashadd) as totalcash,'" + day + "' as firstday,'" + day + "' as lastday " +
                    "from addcash where " + timePerid_a + " group by channel,userid,roleid " +
                    " union all " +
                    "select channel,userid,roleid,totalcash,firstday,lastday from totalrolecash where dt='" + preDay + "' and timezone = " + timezone + ") as a group by channel,userid,roleid;";
            // Today's rows carry firstday = lastday = day. Example: yesterday's row with 50,
            // firstday F and lastday L, plus 20 today, gives 70, F and day. A role with no payment
            // today keeps its old row. Channel is part of the key, so a role paying through two
            // channels keeps two rows.
            bdStatement.execute(sqlTotalRoleCash);


            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bdStatement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Accepts three or more arguments and uses only the first three.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TotalRoleCash totalRoleCash = new TotalRoleCash();
            totalRoleCash.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
