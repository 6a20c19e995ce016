/*
 * Computes, per server, how many users who paid on the day six days before day (day shifted by -6)
 * are active on day, and writes the counts to payuser_seven_left. One big-data query counts
 * distinct payers per server from addcash. A second query joins those payers with dayuseractive
 * rows for day on matching userid and serverid. ComputeUtil merges both counts into per-server
 * UserDayLeftBeans, which are written as one delete plus one insert per server in a single MySQL
 * batch.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayUserSevenLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Normalises timezone to integer text, because it is concatenated straight into the SQL
        // and compared with numeric timezone columns.
        timezone = String.valueOf(Integer.parseInt(timezone));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet sqlCreateResult = null;
        ResultSet sqlLoginResult = null;

        String createDay = DateUtil.getFewDaysAgoString(day, -6);
        // Returns before the try when the cohort date fails isOpenedDate, so no statement is
        // opened and nothing is deleted.
        if (!DateUtil.isOpenedDate(createDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String dateCondition = null;
            // The dt range covers the values around createDay, and eventtime is limited to
            // createDay's 00:00:00 to 23:59:59 in this timezone. Events of that local day stored
            // under a neighbouring dt are still counted.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(createDay, -1);
                String endDay = DateUtil.getFewDaysAgoString(createDay, 1);
                long startNum = TimeUtil.strToTimestamp(createDay + " 00:00:00", timezone);
                long endNum = TimeUtil.strToTimestamp(createDay + " 23:59:59", timezone);
                dateCondition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + startNum + " and eventtime <= " + endNum
                        + " ";
            } else {
                dateCondition = " dt = '" + createDay + "' ";
            }
            bigDataStatement = this.getBigDataStatement(statementId);
            String sqlCreate = "select serverid,count(distinct userid) from addcash where " + dateCondition + " group by serverid";
            sqlCreateResult = bigDataStatement.executeQuery(sqlCreate);

            Map<String, UserDayLeftBean> beansMap = new HashMap<String, UserDayLeftBean>();
            // Fills beansMap, keyed by server, from the (serverid, distinct payer count) rows.
            // computeLeftLoginUserNum later works on this same map.
            ComputeUtil.computeLeftUserCreateNum(sqlCreateResult, beansMap);

            String logAllSql = "select a.serverid,count(distinct a.userid) from "
                    + "(select distinct serverid,userid from addcash where " + dateCondition + ") as a  "
                    + "inner join (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone
                    + " and serverid != 0 ) b "
                    + "on a.userid = b.userid and a.serverid = b.serverid " + "group by a.serverid";

            sqlLoginResult = bigDataStatement.executeQuery(logAllSql);
            ComputeUtil.computeLeftLoginUserNum(sqlLoginResult, beansMap);

            // timezone is written into the statement text, so only five placeholders remain: the
            // date, serverid, payuser, leftuser and the retention value.
            mysqlStatement = this.getMysqlStatement("insert into payuser_seven_left (day,timezone,serverid,payuser,leftuser,payuser_seven_left) "
                    + "values (?," + timezone + ",?,?,?,?)");
            mysqlStatement.addBatch("delete from payuser_seven_left where day = '" + createDay
                    + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "");

            // Built once and reused for every row; it carries createDay, not day.
            Timestamp createDayTimestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : beansMap.entrySet()) {
                UserDayLeftBean userDayBean = entry.getValue();
                mysqlStatement.setTimestamp(1, createDayTimestamp);
                mysqlStatement.setInt(2, Integer.parseInt(userDayBean.getId()));
                mysqlStatement.setInt(3, userDayBean.getUserCreateNum());
                mysqlStatement.setInt(4, userDayBean.getLoginUserNum());
                mysqlStatement.setFloat(5, userDayBean.getDayLeft());

                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commit is reached only after executeBatch returns. An exception in the batch skips
            // it and goes straight to the finally block.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes both statements and both result sets whether the job finishes or throws.
            this.closeAllConnection(mysqlStatement, bigDataStatement, sqlCreateResult, sqlLoginResult);
        }
    }

    public static void main(String args[]) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayUserSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
