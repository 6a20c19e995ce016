/*
 * Flags roles as removed when the device that created them made more than deviceid_roleid_num
 * distinct roles in one day. The role list is upserted into remove_roleid_kudu with roletype 1.
 * Every roletype 1 row for that day is then read back and merged into the MySQL remove_roleid
 * table in one batch. The Kudu write uses statement id "3", while the read uses the caller's
 * statement id.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 剔除角色 入库
 *
 */
public class RemoveRole extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 同一个设备当天创建的角色数超过deviceid_roleid_num时，这些角色记为剔除角色
     *
     * @param day 表里的日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // Runs only when deviceid_roleid_num is set; the task manager adds this task only then,
        // and the value must be a plain integer string, or parseInt throws before any statement
        // opens.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet r = null;
        try {
            int roleNum = Integer.parseInt(deviceid_roleid_num.trim());
            String dayDT;// 日志的dt查询 dt>x and dt<y and eventtime>x and eventtime<y
            //查询日志的时间范围
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) { // 多时区或者日志时区不为20
                String day2 = DateUtil.getFewDaysAgoString(day, 1);//day+1
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);//day-1
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//query日志起始时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//query日志结束时间戳
                dayDT = " dt >= '" + dayBefore + "' and dt <= '" + day2 + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                dayDT = " dt = '" + day + "' ";
            }
            // Roles are written as roletype 1 (removed); RemoveRoleUpdate later turns paying ones
            // into roletype 2.
            int removePower = 1; // 剔除
            bigDataStatement = getBigDataStatement("3");
            statement = getBigDataStatement(statementId);
            // 当天创建角色数超过阈值的设备上的角色; roles already listed since mOpenDate keep their
            // first dt and are left out.
            String sql = " select distinct '" + day + "', a.roleid, a.deviceid, " + removePower
                    + " from "
                    + " (select distinct roleid, deviceid from rolecreate where " + dayDT + ")a"
                    + " inner join (select deviceid from (select distinct roleid, deviceid from rolecreate where " + dayDT + ")t"
                    + " group by deviceid having count(distinct roleid) > " + roleNum + ")b on a.deviceid = b.deviceid"
                    + " left join (select distinct roleid from remove_roleid_kudu where dt >= '" + mOpenDate + "')c on a.roleid = c.roleid"
                    + " where c.roleid is null";
            // With roleNum 3, a device that created 4 distinct roles today has all 4 flagged,
            // while a device with exactly 3 has none. The upsert runs before the read below, so
            // that read sees today's new rows.
            bigDataStatement.execute("upsert into remove_roleid_kudu (dt, roleid, deviceid, roletype) " + sql);

            // 读取当天已标记的角色
            r = statement.executeQuery("select distinct dt, roleid, roletype from remove_roleid_kudu where dt = '" + day + "' and roletype = " + removePower);
            // 更新数据库剔除角色表
            preparedStatement = getMysqlStatement("insert into remove_roleid (day, roleid, roletype) values (?,?,?) on duplicate key update day=values(day), roletype=values(roletype)");
            // Each Kudu row maps dt, roleid and roletype to day, roleid and roletype; an existing
            // key in MySQL gets its day and roletype overwritten.
            while (r.next()) {
                preparedStatement.setString(1, r.getString(1));
                preparedStatement.setString(2, r.getString(2));
                preparedStatement.setInt(3, r.getInt(3));
                preparedStatement.addBatch();
            }
            // If the read returned no rows, the batch is empty and the commit has nothing to
            // write.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
        } finally {
            // closeAllConnection is reached even when a query or parseInt throws.
            closeAllConnection(preparedStatement, bigDataStatement, statement, r);
        }
    }

    /**
     * Runs only with exactly three arguments and a day that DateUtil.getDay accepts; otherwise it
     * returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String day = args[0];
            String statementId = args[1];
            String timezone = args[2];
            RemoveRole removeRole = new RemoveRole();
            removeRole.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
