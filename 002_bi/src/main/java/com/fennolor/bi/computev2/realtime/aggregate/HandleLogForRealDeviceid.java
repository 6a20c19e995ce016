/*
 * Rewrites device ids in one day of log data wherever the realdeviceid table maps a current device
 * id (nowdeviceid) to a different real one. selectAndInsertMysql first handles three MySQL
 * realtime tables, which it keys by a dashless logday. It then handles two Kudu tables through
 * big-data statement "3", keyed by the dashed day plus timezone. Each MySQL table follows the same
 * pattern: read the mapped rows, queue re-inserts that carry realdeviceid, delete the originals by
 * id, run the batch and commit. The Kudu tables are rewritten in place with upsert-select, and
 * dayuseractive_kudu then drops the rows left under old device ids.
 */
package com.fennolor.bi.computev2.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据realdeviceid表将daysteplogreport_kudu和dayuseractive_kudu的
 * 旧deviceid替换成新的deviceid
 * 和realdeviceid表连接的表：
 * daysteplogreport_kudu
 * dayuseractive_kudu
 * realtime_activeuser
 * realtime_addcash
 * realtime_steplogreport
 */
public class HandleLogForRealDeviceid extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	
	@Override
	public void selectAndInsertMysql(String mDay, String mConfigId, String mTimezone)
			throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", mDay, mConfigId, mTimezone);
        TimeUtil timeUtil = new TimeUtil();

        // The MySQL realtime tables compare logday to an unquoted value, so a yyyy-MM-dd day
        // becomes yyyyMMdd here. The Kudu methods still take the dashed form for their quoted dt.
        String logDay = mDay.replaceAll("-", "");

        // mConfigId is only logged; none of the five steps uses it. Each MySQL step commits on its
        // own, so if a later step throws, the earlier tables stay rewritten.
        realtimeActiveuser(logDay);
        realtimeAddcash(logDay);
        realtimeSteplogreport(logDay);

        daySteplogreportKudu(mDay, mTimezone);
        dayUseractiveKudu(mDay, mTimezone);

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}

    /**
     * Upserts every row of daysteplogreport_kudu for the given dt and timezone back into the same
     * table, with deviceid replaced by realdeviceid where a mapping exists. The left join keeps
     * unmapped rows, and ifnull falls back to their original deviceid. The a.deviceid !=
     * realdeviceid condition makes a self-mapping count as no mapping. mTimezone is spliced in
     * unquoted, so it must be a numeric literal.
     */
    public void daySteplogreportKudu(String mDay, String mTimezone) throws Exception {
        Statement statement = null;
        try {
            // Config id "3" is passed for every upsert into a Kudu table in these files, whatever
            // mConfigId is.
            statement = getBigDataStatement("3");
            statement.execute("upsert into daysteplogreport_kudu (dt, timezone, logid, logtime, serverid, platform, channel, deviceid, userid, roleid, " +
                    "stepcode, devicemodel, clientip, uuidnum, oaid, imei, androidid, idfa, caid1, caid2)" +
                    " select distinct '" + mDay + "', " + mTimezone + ", logid, logtime, serverid, platform, channel, " +
                    "ifnull(b.realdeviceid, a.deviceid) as deviceid, userid, roleid, stepcode, devicemodel, clientip, uuidnum, oaid, imei, " +
                    "androidid, idfa, caid1, caid2 from (select * from daysteplogreport_kudu where dt = '" + mDay + "'" +
                    " and timezone = " + mTimezone + ")a left join (select nowdeviceid, realdeviceid from realdeviceid)b " +
                    "on a.deviceid = b.nowdeviceid and a.deviceid != realdeviceid");
        }finally {
            statement.close();
        }

    }

    /**
     * Rewrites dayuseractive_kudu for one dt and timezone in two statements that must run in this
     * order. The upsert adds a copy of each mapped row with realdeviceid as its deviceid; the
     * inner join leaves unmapped rows untouched. The delete then finds the old ids that now have
     * such a copy and removes them.
     */
    public void dayUseractiveKudu(String mDay, String mTimezone) throws Exception {
        Statement statement = null;
        try {
            // The delete pairs each day row that already carries a realdeviceid with its
            // nowdeviceid, then matches a day row with that nowdeviceid, the same userid and the
            // same logtime. Example: mapping n1→r1 with rows (u1, t1, n1) and the upserted (u1,
            // t1, r1) yields n1. Every row of that dt and timezone whose deviceid is n1 is then
            // deleted.
            statement = getBigDataStatement("3");
            // 先将dayuseractive_kudu中替换成realdeviceid的插入
            statement.execute("upsert into dayuseractive_kudu (dt, timezone, userid, deviceid, serverid, platform, channel, logtime, " +
                    "tagvalue, advdeviceid) select distinct '" + mDay + "', " + mTimezone + ", userid, ifnull(b.realdeviceid, a.deviceid)," +
                    " serverid, platform, channel, logtime, tagvalue, advdeviceid from (select * from dayuseractive_kudu " +
                    "where dt = '" + mDay + "' and timezone = " + mTimezone + ")a " +
                    "inner join (select nowdeviceid, realdeviceid from realdeviceid)b on a.deviceid = b.nowdeviceid and a.deviceid != realdeviceid");
            // 在已经插入的数据中，同一个人在同一时间存在两条记录，此时要删除非插入的数据
            statement.execute("delete from dayuseractive_kudu where dt = '" + mDay + "' and timezone = " + mTimezone + " and deviceid in " +
                    "(select distinct b.deviceid from (select a.*, b.nowdeviceid from " +
                    "(select * from dayuseractive_kudu where dt = '" + mDay + "' and timezone = " + mTimezone + ")a " +
                    "inner join (select nowdeviceid, realdeviceid from realdeviceid where nowdeviceid != realdeviceid)b on a.deviceid = realdeviceid)a " +
                    "inner join (select * from dayuseractive_kudu where dt = '" + mDay + "' and timezone = " + mTimezone + ")b " +
                    "on a.nowdeviceid = b.deviceid and a.userid = b.userid and a.logtime = b.logtime  and a.deviceid != b.deviceid)");

        }finally {
            statement.close();
        }
    }

    /**
     * Moves each realtime_activeuser row of the given logday whose deviceid maps to a different
     * realdeviceid onto that realdeviceid. It re-inserts the row without its id and deletes the
     * original by id. Reads go through getMysqlReadStatement and writes through getMysqlStatement.
     */
    public void realtimeActiveuser(String mDay) throws Exception {
        PreparedStatement del_statement = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String realtimeName = "realtime_activeuser";
        try {
            // The select's column order is what the loop reads by index. Column 1 is the id, and
            // columns 2–10 map one-to-one onto the nine insert placeholders, so b.realdeviceid
            // (column 7) lands in the deviceid slot (placeholder 6).
            statement = getMysqlReadStatement("select a.id, a.logtime, a.eventtime, a.platform, a.serverid, a.channelid, b.realdeviceid, a.userid, a.logday, a.loginip "
                    + "from " + realtimeName +" a inner join realdeviceid b " +
                    "on a.deviceid = b.nowdeviceid and a.deviceid != realdeviceid where a.logday = " + mDay);
            resultSet = statement.executeQuery();
            // Despite its name, del_statement holds the prepared insert; the delete is sent
            // through it as a plain SQL string.
            del_statement = getMysqlStatement("insert into " + realtimeName + " (logtime, eventtime, platform, serverid, channelid, deviceid, userid, logday, loginip) values "+
                    "(?,?,?,?,?,?,?,?,?)");
            StringBuilder id = new StringBuilder();
            while (resultSet.next()) {
                // Each id is followed by "','", so the builder holds a quoted comma-separated list
                // that lacks its outer quotes and has three extra characters at the end.
                id.append(resultSet.getLong(1)).append("','");

                // getInt and getLong return 0 for SQL NULL, so a null numeric column is copied as
                // 0; getString keeps null.
                del_statement.setString(1, resultSet.getString(2));
                del_statement.setLong(2, resultSet.getLong(3));
                del_statement.setInt(3, resultSet.getInt(4));
                del_statement.setString(4, resultSet.getString(5));
                del_statement.setString(5, resultSet.getString(6));
                del_statement.setString(6, resultSet.getString(7));
                del_statement.setString(7, resultSet.getString(8));
                del_statement.setInt(8, resultSet.getInt(9));
                del_statement.setString(9, resultSet.getString(10));
                del_statement.addBatch();
            }
            // Only mapped rows of this logday are in the id list, so unmapped rows are never
            // deleted. When nothing maps, this block is skipped and nothing is deleted, inserted
            // or committed.
            if (id.length() > 0) {
                // Example: ids 5 and 9 give 5','9',' (8 chars). Dropping the last 3 leaves 5','9,
                // which is wrapped as ('5','9').
                String idtmp = "('" + id.substring(0, id.length()-3)  +"')";
                // The originals are deleted before the queued inserts run, and one commit on the
                // statement's connection follows both.
                del_statement.execute("delete from " + realtimeName + " where logday = " + mDay + " and id in " + idtmp);
                del_statement.executeBatch();
                del_statement.getConnection().commit();
            }
        }finally {
            closeAllConnection(statement, del_statement, resultSet);
        }
    }

    /**
     * Same read, re-insert and delete-by-id pattern as realtimeActiveuser, applied to
     * realtime_addcash with its 22 payload columns.
     */
    public void realtimeAddcash(String mDay) throws Exception {
        PreparedStatement del_statement = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String realtimeName = "realtime_addcash";
        try {
            // Columns 2–23 fill placeholders 1–22 in order, with realdeviceid (column 7) going
            // into deviceid (placeholder 6). Adding a column means changing the select, the insert
            // list, the placeholder count and the setter indices together.
            statement = getMysqlReadStatement("select a.id, a.logtime, a.eventtime, a.platform, a.serverid, a.channelid, b.realdeviceid, " +
                    "a.userid, a.cashadd, a.logday, a.roleid, a.rolelevel, a.totalcash, a.yuanbaoadd, a.flag, a.viplevel, " +
                    "a.addtype, a.innerorderid, a.outerorderid, a.createtime, a.productid, a.addtionmount, a.ip from "
                    + realtimeName +" a inner join realdeviceid b " +
                    "on a.deviceid = b.nowdeviceid and a.deviceid != b.realdeviceid where a.logday = " + mDay);
            resultSet = statement.executeQuery();
            del_statement = getMysqlStatement("insert into " + realtimeName + " (logtime, eventtime, platform, serverid, channelid, deviceid, " +
                    "userid, cashadd, logday, roleid, rolelevel, totalcash, yuanbaoadd, flag, viplevel, addtype, innerorderid, outerorderid, " +
                    "createtime, productid, addtionmount, ip ) values "+
                    "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            StringBuilder id = new StringBuilder();
            while (resultSet.next()) {
                id.append(resultSet.getLong(1)).append("','");

                // eventtime and cashadd are set as longs; platform, logday and the level, cash,
                // flag, type and amount fields as ints; the rest as strings.
                del_statement.setString(1, resultSet.getString(2));
                del_statement.setLong(2, resultSet.getLong(3));
                del_statement.setInt(3, resultSet.getInt(4));
                del_statement.setString(4, resultSet.getString(5));
                del_statement.setString(5, resultSet.getString(6));
                del_statement.setString(6, resultSet.getString(7));
                del_statement.setString(7, resultSet.getString(8));
                del_statement.setLong(8, resultSet.getLong(9));
                del_statement.setInt(9, resultSet.getInt(10));
                del_statement.setString(10, resultSet.getString(11));
                del_statement.setInt(11, resultSet.getInt(12));
                del_statement.setInt(12, resultSet.getInt(13));
                del_statement.setInt(13, resultSet.getInt(14));
                del_statement.setInt(14, resultSet.getInt(15));
                del_statement.setInt(15, resultSet.getInt(16));
                del_statement.setInt(16, resultSet.getInt(17));
                del_statement.setString(17, resultSet.getString(18));
                del_statement.setString(18, resultSet.getString(19));
                del_statement.setString(19, resultSet.getString(20));
                del_statement.setString(20, resultSet.getString(21));
                del_statement.setInt(21, resultSet.getInt(22));
                del_statement.setString(22, resultSet.getString(23));
                del_statement.addBatch();
            }
            if (id.length() > 0) {
                // Same trimming as in realtimeActiveuser: the trailing "','" is removed before the
                // list is wrapped in parentheses.
                String idtmp = "('" + id.substring(0, id.length() - 3)  +"')";
                del_statement.execute("delete from " + realtimeName + " where logday = " + mDay + " and id in " + idtmp);
                del_statement.executeBatch();
                del_statement.getConnection().commit();
            }
        }finally {
            closeAllConnection(statement, del_statement, resultSet);
        }
    }

    /**
     * Same pattern for realtime_steplogreport; this table's copy carries dtimezone and stepcode
     * but no userid.
     */
    public void realtimeSteplogreport(String mDay) throws Exception {
        PreparedStatement del_statement = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String realtimeName = "realtime_steplogreport";
        try {
            statement = getMysqlReadStatement("select a.id, a.logtime, a.eventtime, a.dtimezone, a.platform, a.serverid, a.channelid, " +
                    "b.realdeviceid, a.stepcode, a.logday " +
                    "from " + realtimeName + " a inner join realdeviceid b " +
                    "on a.deviceid = b.nowdeviceid and a.deviceid != realdeviceid where a.logday = " + mDay);
            resultSet = statement.executeQuery();
            del_statement = getMysqlStatement("insert into " + realtimeName + " (logtime, eventtime, dtimezone, platform, serverid, channelid, deviceid, stepcode, logday" +
                    ") values "+
                    "(?,?,?,?,?,?,?,?,?)");
            StringBuilder id = new StringBuilder();
            while (resultSet.next()) {
                id.append(resultSet.getLong(1)).append("','");
                // Columns 2–10 fill placeholders 1–9, with realdeviceid (column 8) going into the
                // deviceid slot (placeholder 7); dtimezone is copied as a string.
                del_statement.setString(1, resultSet.getString(2));
                del_statement.setLong(2, resultSet.getLong(3));
                del_statement.setString(3, resultSet.getString(4));
                del_statement.setInt(4, resultSet.getInt(5));
                del_statement.setString(5, resultSet.getString(6));
                del_statement.setString(6, resultSet.getString(7));
                del_statement.setString(7, resultSet.getString(8));
                del_statement.setInt(8, resultSet.getInt(9));
                del_statement.setInt(9, resultSet.getInt(10));
                del_statement.addBatch();
            }
            if (id.length() > 0) {
                String idtmp = "('" + id.substring(0, id.length()-3)  +"')";
                del_statement.execute("delete from " + realtimeName + " where logday = " + mDay + " and id in " + idtmp);
                del_statement.executeBatch();
                del_statement.getConnection().commit();
            }
        }finally {
            closeAllConnection(statement, del_statement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments (day, config id, timezone) and a first argument that
     * DateUtil.getDay accepts; otherwise it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            HandleLogForRealDeviceid handleLogForRealDeviceid = new HandleLogForRealDeviceid();
            handleLogForRealDeviceid.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
