/*
 * For roles created on preDay that have no dayroleactive row on day, finds the instance each one
 * entered last within the creation window. It counts those roles per serverid and instancetid and
 * writes the counts to new_role_second_loss_instance_stay. The flow builds a time filter, runs one
 * big-data query, then replaces preDay's server-level rows with a batched delete plus inserts and
 * commits. main runs it for one date.
 */
package com.fennolor.bi.computev2.offline.server;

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
 * 专属计算逻辑
 *
 */
public class NewRoleSecondLossInstanceStay extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 按天根据数据源完成数据插入实现
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement putIntoMysqlStatement = null;
        Statement fetchFromBigDataStatement = null;
        ResultSet resultSet = null;

        // preDay is the creation day and keys both the delete and the inserted day column. The
        // no-login check reads dayroleactive for day.
        String preDay = DateUtil.getFewDaysAgoString(day, -1);
        try {

            String timeCondition = "";
            // The same window serves both rolecreate and instance. In multi-timezone mode it spans
            // dt from preOneDay to day with eventtime bounded to preDay's local day, so only
            // instance entries inside that window are considered.
            if (is_multi_timezone.equals("true")) {
                String preOneDay = DateUtil.getFewDaysAgoString(preDay, -1);
                long startTime = TimeUtil.strToTimestamp(preDay + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(preDay + " 23:59:59", timezone);
                timeCondition = " dt >= '" + preOneDay + "' and dt <= '" + day + "' and eventtime >= " + startTime
                        + " and eventtime <= " + endTime + " ";
            } else {
                timeCondition = " dt = '" + preDay + "' ";
            }
            // 大数据数据库获取数据
            fetchFromBigDataStatement = getBigDataStatement(statementId);
            // 1 创角后次日未登录的角色
            // 2 取该角色最后一次进入副本的时间 logtime
            // 3 获取该角色在最后一次进入副本时候的serverid instancetid
            String sql = "select f.serverid,f.instancetid,count(distinct f.roleid) from "
                            + "(select d.roleid,max(d.logtime) as logtime from "
                            + "(select distinct a.roleid from "
                            + "(select distinct roleid from rolecreate where  " + timeCondition + ") as a "
                            + "left join "
                            + "(select distinct roleid from dayroleactive where dt = '" + day + "' "
                                    + "and timezone=" + timezone + ") as b "
                            + "on a.roleid = b.roleid  where b.roleid is null ) as c "
                            + "left join "
                            + "(select logtime,roleid from instance where " + timeCondition + ") as d "
                            + "on c.roleid = d.roleid where d.roleid is not null group by d.roleid) as e "
                            + "left join "
                            + "(select logtime,serverid,roleid,instancetid from instance where " + timeCondition + ") as f "
                            + "on e.roleid = f.roleid and e.logtime = f.logtime "
                                    + "where f.logtime is not null group by f.serverid,f.instancetid";
            // Step c keeps created roles with no dayroleactive row for day. Step e takes each such
            // role's latest instance logtime and drops roles that entered none. Step f joins back
            // on roleid and that logtime to recover serverid and instancetid. A role with two
            // instance rows at the same latest logtime but different instancetid is counted under
            // both.
            resultSet = fetchFromBigDataStatement.executeQuery(sql);

            // 数据插入mysql
            putIntoMysqlStatement = getMysqlStatement("insert into new_role_second_loss_instance_stay (" +
                    "day,timezone,serverid,instancetid,rolenum) values (?," + timezone + ",?,?,?)");
            // Runs first in the batch, clearing preDay's server-level rows for this timezone, so a
            // rerun replaces rows instead of adding to them. timezone goes in unquoted.
            putIntoMysqlStatement.addBatch("delete from new_role_second_loss_instance_stay where day = '"+ preDay +"' "
                    + "and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+""
            );

            // All rows are stamped with preDay, the creation day, not day.
            Timestamp tt = new Timestamp(DateUtil.getDay(preDay).getTime());
            while (resultSet.next()) {
                putIntoMysqlStatement.setTimestamp(1, tt);
                putIntoMysqlStatement.setString(2, resultSet.getString(1));
                putIntoMysqlStatement.setInt(3, resultSet.getInt(2));
                putIntoMysqlStatement.setInt(4, resultSet.getInt(3));
                putIntoMysqlStatement.addBatch();
            }
            // The delete and inserts execute together and are committed on the MySQL connection.
            // With no matching roles, only the delete has an effect.
            putIntoMysqlStatement.executeBatch();
            putIntoMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // close all connection
            closeAllConnection(putIntoMysqlStatement, fetchFromBigDataStatement, resultSet);
        }
    }

    /**
     * Does nothing unless there are exactly three arguments and the first parses as a date.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            NewRoleSecondLossInstanceStay newRoleSecondLossInstanceStay = new NewRoleSecondLossInstanceStay();
            newRoleSecondLossInstanceStay.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
