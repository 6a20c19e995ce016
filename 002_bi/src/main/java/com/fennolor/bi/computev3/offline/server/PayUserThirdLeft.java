/*
 * Computes, per server, how many users who paid on day shifted by -2 are still active on day, and
 * stores the counts in payuser_third_left. Both counts come from the big-data statement: distinct
 * payers per server from addcash, then those payers joined with dayuseractive for day. ComputeUtil
 * collects the two counts into one UserDayLeftBean per server. The beans become one insert each,
 * queued behind a delete of the old rows in a single MySQL batch that is then committed.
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

public class PayUserThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Turns timezone into canonical integer text ("08" becomes "8"). Non-numeric input fails
        // here with NumberFormatException.
        timezone = String.valueOf(Integer.parseInt(timezone));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet rsCreate = null;
        ResultSet rsLogin = null;

        // The cohort date whose payers are measured. The rows written and deleted carry this date,
        // not day.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);
        if (!DateUtil.isOpenedDate(createDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String dateCondition = null;
            // In multi-timezone mode, dt is widened around createDay while the eventtime bounds
            // keep only createDay's local 00:00:00 to 23:59:59 in this timezone. Otherwise the
            // single dt value createDay is used.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(createDay, -1);
                String endDay = DateUtil.getFewDaysAgoString(createDay, 1);
                long startNum = TimeUtil.strToTimestamp(createDay + " 00:00:00", timezone);
                long endNum = TimeUtil.strToTimestamp(createDay + " 23:59:59", timezone);
                dateCondition = " dt >= '" + startDay + "' and dt <= '" + endDay +
                        "' and eventtime >= " + startNum + " and eventtime <= " + endNum + " ";
            } else {
                dateCondition = " dt = '" + createDay + "' ";
            }

            bigDataStatement = getBigDataStatement(statementId);
            // 计算该服在该日付费的用户数
            String sqlCreate = "select serverid,count(distinct userid) from addcash where " + dateCondition
                    + " group by serverid";
            rsCreate = bigDataStatement.executeQuery(sqlCreate);
            Map<String, UserDayLeftBean> userDayLeftBeanMap = new HashMap<String, UserDayLeftBean>();
            // Creates one bean per server from the payer counts. The later ComputeUtil call adds
            // active counts to the same map.
            ComputeUtil.computeLeftUserCreateNum(rsCreate, userDayLeftBeanMap);

            // 计算该服在该日付费且在统计日仍活跃的用户数
            String logAllSql = "select a.serverid,count(distinct a.userid) from "
                    + "(select distinct serverid,userid from addcash where " + dateCondition + ") as a  "
                    + "inner join (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + " and serverid != 0 ) b "
                    + "on a.userid = b.userid and a.serverid = b.serverid " + "group by a.serverid";

            // The inner join needs both userid and serverid to match, so a payer active only on
            // another server does not count. dayuseractive rows with serverid 0 are excluded.
            rsLogin = bigDataStatement.executeQuery(logAllSql);
            ComputeUtil.computeLeftLoginUserNum(rsLogin, userDayLeftBeanMap);

            mysqlStatement = this.getMysqlStatement("insert into payuser_third_left (day,timezone,serverid,payuser,leftuser,payuser_third_left) " +
                    "values (?,"+timezone+",?,?,?,?)");
            // Queued first in the batch, so the per-server rows for createDay and this timezone
            // are removed before the new inserts. A rerun therefore replaces data rather than
            // duplicating it.
            mysqlStatement.addBatch("delete from payuser_third_left where day = '"
                    + createDay + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");

            Timestamp createDayTimestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftBeanMap.entrySet()) {
                UserDayLeftBean userDayBean = entry.getValue();
                mysqlStatement.setTimestamp(1, createDayTimestamp);
                // getId is parsed into the serverid column; a non-numeric id aborts the job before
                // executeBatch.
                mysqlStatement.setInt(2, Integer.parseInt(userDayBean.getId()));
                mysqlStatement.setInt(3, userDayBean.getUserCreateNum());
                mysqlStatement.setInt(4, userDayBean.getLoginUserNum());
                mysqlStatement.setFloat(5, userDayBean.getDayLeft());
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Commits only after the whole batch has run. On an exception the finally block still
            // closes every resource.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlStatement, bigDataStatement, rsCreate, rsLogin);
        }
    }

    public static void main(String args[]) throws Exception {
        // Needs exactly three arguments with a date-parsable first one. Otherwise nothing runs and
        // nothing is printed.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
