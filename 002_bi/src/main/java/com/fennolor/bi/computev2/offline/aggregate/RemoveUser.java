/*
 * Marks as removed each user who was active on the given local day on a device listed in
 * remove_deviceid_kudu with devicetype 1, then mirrors that day's removed users into MySQL. The
 * Kudu upsert runs first and the read-back runs second, so the MySQL batch holds both the new rows
 * and any usertype 1 rows already stored for the same dt. The left join drops users listed on any
 * dt since mOpenDate, so each user keeps the first day it was flagged.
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
 * 剔除用户 入库
 *
 */
public class RemoveUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 当天在剔除设备上活跃的用户记为剔除用户
     *
     * @param day 表里的日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // The task manager adds this task only when remove_userid is "true"; the devices come from
        // remove_deviceid_kudu, which RemoveDevice fills.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet r = null;
        try {
            // Users are written as usertype 1 (removed); RemoveUserUpdate later turns paying and
            // extra-active ones into usertype 2. usersource 1 marks a removed device as the reason.
            int removePower = 1; // 剔除
            int userSource = 1; // 剔除设备上的用户
            // Two separate big-data statements are used: the fixed id "3" carries the upsert, and
            // the caller's statementId carries the read-back query.
            bigDataStatement = getBigDataStatement("3");
            statement = getBigDataStatement(statementId);
            // 当天在剔除设备上活跃的用户; dayuseractive_view is already kept per local day and
            // timezone. Users already listed since mOpenDate keep their first dt and are left out.
            String sql = " select distinct '" + day + "', " + timezone + ", a.userid, a.deviceid, " + removePower + ", " + userSource + ", '" + day + "'"
                    + " from "
                    + " (select distinct userid, deviceid from dayuseractive_view where dt = '" + day + "' and timezone = " + timezone + ")a"
                    + " inner join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' and devicetype = 1)b on a.deviceid = b.deviceid"
                    + " left join (select distinct userid from remove_userid_kudu where dt >= '" + mOpenDate + "')c on a.userid = c.userid"
                    + " where c.userid is null";
            // Each selected row puts day in both dt and updateday, so a first-time flag has
            // updateday equal to dt.
            bigDataStatement.execute("upsert into remove_userid_kudu (dt, timezone, userid, deviceid, usertype, usersource, updateday) " + sql);

            // 读取当天已标记的用户
            r = statement.executeQuery("select distinct dt, timezone, userid, deviceid, usertype, usersource, updateday from remove_userid_kudu where dt = '" + day + "' and usertype = " + removePower);
            // 更新数据库剔除用户表
            preparedStatement = getMysqlStatement("insert into remove_userid (day, timezone, userid, deviceid, usertype, usersource, updateday) values (?,?,?,?,?,?,?) on duplicate key update day=values(day), timezone=values(timezone), deviceid=values(deviceid), usertype=values(usertype), usersource=values(usersource), updateday=values(updateday)");
            // If the read-back returns no rows, nothing is added and the batch that follows is
            // empty.
            while (r.next()) {
                // Columns are copied by position, 1 to 7, in the order of the select list, which
                // is also the order of the MySQL insert columns.
                preparedStatement.setString(1, r.getString(1));
                preparedStatement.setInt(2, r.getInt(2));
                preparedStatement.setString(3, r.getString(3));
                preparedStatement.setString(4, r.getString(4));
                preparedStatement.setInt(5, r.getInt(5));
                preparedStatement.setInt(6, r.getInt(6));
                preparedStatement.setString(7, r.getString(7));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // The batch becomes durable only with this explicit commit on the prepared statement's
            // connection.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
        } finally {
            // All four handles are closed here, whether the job finishes or throws.
            closeAllConnection(preparedStatement, bigDataStatement, statement, r);
        }
    }

    public static void main(String[] args) throws Exception {
        // Unless there are exactly three arguments and DateUtil.getDay can parse the first one,
        // main returns without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String day = args[0];
            String statementId = args[1];
            String timezone = args[2];
            RemoveUser removeUser = new RemoveUser();
            removeUser.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
