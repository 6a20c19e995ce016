/*
 * For roles created on the day before day that have no dayroleactive row on day, finds the
 * instance each was in at its last instance log within the creation-day window. It then counts
 * distinct roles per channel and instancetid. The result goes to
 * new_role_second_loss_instance_stay under the cohort's date, replacing that date's
 * non-zero-channel rows for the timezone in the same batch, which is committed at the end.
 */
package com.fennolor.bi.computev2.offline.channel;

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
 * 新角色二留副本滞留
 *
 */
public class NewRoleSecondLossInstanceStay extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dsName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dsName, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        String eventTimeStr = "";

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        String vdate = DateUtil.getFewDaysAgoString(day, -1); //计算val日的前一天的新角色副本滞留

        try {
            // eventTimeStr is reused for both rolecreate and instance, so only instance logs from
            // vdate's local hours (or partition) are considered.
            if (is_multi_timezone.equals("true")) {
                String start_day = DateUtil.getFewDaysAgoString(vdate, -1);
                long startTime = TimeUtil.strToTimestamp(vdate + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(vdate + " 23:59:59", timeZone);
                eventTimeStr = " dt >= '" + start_day + "' and dt <= '" + day + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                eventTimeStr = " dt = '" + vdate + "' ";
            }

            bigDataStatement = getBigDataStatement(dsName);
            // a is the cohort, c keeps cohort roles absent from dayroleactive on day, e takes each
            // such role's latest instance logtime (roles with no instance log drop out), and f
            // joins back on roleid and logtime to fetch that log's channel and instancetid.
            // Example: r1 logged in instance 10 at t1 and instance 20 at a later t2 counts once
            // under 20. Several rows sharing the latest logtime each count the role.
            resultSet = bigDataStatement.executeQuery("select f.channel,f.instancetid,count(distinct f.roleid) from " +
                    "(select d.roleid,max(d.logtime) as logtime from (select distinct a.roleid from (select distinct roleid from rolecreate " +
                    "where " + eventTimeStr + ") as a left join (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone=" + timeZone + ") as b " +
                    "on a.roleid = b.roleid  where b.roleid is null ) as c " +
                    "left join (select logtime,roleid from instance where " + eventTimeStr + ") as d " +
                    "on c.roleid = d.roleid where d.roleid is not null group by d.roleid) as e " +
                    "left join (select logtime,channel,roleid,instancetid from instance where " + eventTimeStr + ") as f " +
                    "on e.roleid = f.roleid and e.logtime = f.logtime where f.logtime is not null group by f.channel,f.instancetid");

            // The placeholders are the date, channel, instancetid and the distinct role count.
            mysqlStatement = getMysqlStatement("insert into new_role_second_loss_instance_stay (day,timezone,channelid,instancetid,rolenum) values (?," + timeZone + ",?,?,?)");
            mysqlStatement.addBatch("delete from new_role_second_loss_instance_stay where day = '" + vdate + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timeZone + "");
            Timestamp time = new Timestamp(DateUtil.getDay(vdate).getTime());

            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, resultSet.getString(1));
                // getInt maps a NULL instancetid or count to 0.
                mysqlStatement.setInt(3, resultSet.getInt(2));
                mysqlStatement.setInt(4, resultSet.getInt(3));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }


    /**
     * Runs only with exactly three arguments and a day for which DateUtil.getDay returns non-null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
                new NewRoleSecondLossInstanceStay().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
