/*
 * Computes peak concurrent users for day. It buckets onlinenum samples into five-minute slots and,
 * within each slot, takes the highest reading per server, platform and channel. It sums those
 * highs across groups for a slot total and keeps the largest slot total. The value goes into pcu
 * as one row with serverid, channelid and platformid "0", after a queued delete of the previous
 * row for that day and timezone.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pcu extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStmt = null;
        Statement vSchemaStatement = null;
        ResultSet pcuRst = null;
        try {

            String sql1 = "";
            String sql2 = "";
            if (is_multi_timezone.equals("true")) { //需要计算不同时区时
                String dayDel = DateUtil.getFewDaysAgoString(day, -1);
                String dayAdd = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // Slot index from seconds since the start of day shifted by timezone hours; adding
                // 150 before dividing by 300 centres each slot on a five-minute mark, e.g. 460
                // seconds gives floor(610/300) = 2.
                sql2 += " floor((eventtime- unix_timestamp('" + day + "','yyyy-MM-dd')+" + timezone + "*3600+150)/300) as quantum ";
                sql1 += " dt >= '" + dayDel + "' and dt <= '" + dayAdd + "' " +
                    "and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else { //不需要计算不同时区
                // Single-timezone variant derives the same slot index from logtime, e.g. 00:07:40
                // is 460 seconds and falls in slot 2.
                sql2 += " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('" + day + "', 'yyyy-MM-dd') + 150)/300) as quantum ";
                sql1 += " dt = '" + day + "' ";
            }


            vSchemaStatement = getBigDataStatement(statementId);
            // 288 slots of 300 seconds cover 86400 seconds; readings from 23:57:30 on map to slot
            // 288 and are dropped by the quantum < 288 filter.
            String sql = "select max(nums) from (select quantum,sum(onlinenum) as nums from (select serverid,platform,channel,max(onlinenum) as onlinenum,"
                + sql2 + " from onlinenum where " + sql1 + " group by serverid,platform,channel,quantum) as a where a.quantum < 288 group by quantum) a ";
            pcuRst = vSchemaStatement.executeQuery(sql);

            String inserSql = "insert into pcu (day,timezone,serverid,channelid,platformid,pcu) values " + "(?," + timezone + ",?,?,?,?)";
            mysqlStmt = getMysqlStatement(inserSql);
            // Deleting before the insert keeps one pcu row per day and timezone when the job is
            // rerun.
            mysqlStmt.addBatch("delete from pcu where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp date = new Timestamp(DateUtil.getDay(day).getTime());
            // max() returns one row; if no samples match, the SQL NULL comes back through getInt
            // as 0 and 0 is stored.
            while (pcuRst.next()) {
                mysqlStmt.setTimestamp(1, date);
                mysqlStmt.setString(2, "0");
                mysqlStmt.setString(3, "0");
                mysqlStmt.setString(4, "0");
                mysqlStmt.setInt(5, pcuRst.getInt(1));
                mysqlStmt.addBatch();
            }

            mysqlStmt.executeBatch();
            mysqlStmt.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
	    closeAllConnection(mysqlStmt, vSchemaStatement,pcuRst);
		}

    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new Pcu().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
