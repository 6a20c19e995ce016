/*
 * Builds a per-day map from serverid to zoneareaid for one timezone and copies it into MySQL,
 * doing nothing when the Hive userlogin table lacks a zoneareaid column. After the metadata check,
 * it overwrites the day's zonearea partition with this timezone's fixed-date rows. It then appends
 * each server's earliest zoneareaid from heartbeat, login and logout events. Finally it reads the
 * partition back and replaces the day's zone_area rows in one committed batch. The inherited
 * multi-timezone flag picks between a plain partition filter and a widened partition range plus an
 * event-time window.
 */
package com.fennolor.bi.computev3.offline.other;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.HiveUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算zoneAreaId统计值,如果不存在此字段,则不计算
 */
public class ZoneAreaId extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String statisticsDay, String hiveServerId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", statisticsDay, hiveServerId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement hiveStatement = null;
		ResultSet queryRet = null;
		try {
			String partitionStr = null;
			// With the flag set, the neighbouring dt partitions are scanned too, and eventtime
			// narrows the rows to the local day in the given timezone.
			if (is_multi_timezone.equals("true")) {
				String beforeDayStr = DateUtil.getFewDaysAgoString(statisticsDay, -1);
				String afterDayStr = DateUtil.getFewDaysAgoString(statisticsDay, 1);
				// 带时区过滤条件
				long beginTime = TimeUtil.strToTimestamp(statisticsDay + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(statisticsDay + " 23:59:59", timezone);
				partitionStr = " dt >= '" + beforeDayStr + "' and dt <= '" + afterDayStr + "' and eventtime >= "
						+ beginTime + " and eventtime <= " + endTime + " ";
			} else {
				// 不带时区过滤条件
				partitionStr = " dt = '" + statisticsDay + "' ";
			}

			// 增加zoneAreaId判断.判断是否存在此字段,如果不存在则不执行.而且判断zoneAreaId不为空
			HiveUtil hiveUtil = new HiveUtil();
			// Splits use_database on spaces and takes the second word, so "use stats" gives
			// "stats". A value without a space throws ArrayIndexOutOfBoundsException.
			String hiveDBName = use_database.split(" ")[1];
			boolean hasZoneAreaId = hiveUtil.judgeHiveMeta(hiveDBName, "userlogin", "zoneareaid");
			// Returns before any Hive or MySQL statement is opened, so the finally block runs with
			// nothing opened.
			if (!hasZoneAreaId)
				return;

			// 合并历史数据
			hiveStatement = getBigDataStatement(hiveServerId);
			StringBuilder insertSB = new StringBuilder();
			// The overwrite resets today's partition to this timezone's fixed-date rows, so a
			// rerun replaces its earlier output.
			insertSB.append("insert overwrite table zonearea partition(dt='" + statisticsDay + "',timezone=" + timezone
					+ ") ");
			insertSB.append("select serverid, ");
			insertSB.append("zoneareaid ");
			insertSB.append("from zonearea ");
			insertSB.append("where dt = '" + "1970-01-01" + "' and timezone = " + timezone);
			hiveStatement.execute(insertSB.toString());

			// 按事件时间取每个serverid最早出现的zoneareaid(心跳、登录、登出包)
			insertSB = new StringBuilder();
			insertSB.append("insert into table zonearea partition(dt='" + statisticsDay + "',timezone=" + timezone
					+ ") ");
			insertSB.append("select distinct ");
			insertSB.append("serverid, ");
			insertSB.append("zoneareaid ");
			insertSB.append("from (");
			insertSB.append("select serverid, ");
			// first_value over rows ordered by eventtime gives every row of a serverid the same
			// earliest zoneareaid, and the outer distinct collapses them to one row per serverid.
			// For example, a heartbeat at t=5 with zone 8 and a login at t=2 with zone 9 for one
			// server yield zone 9.
			insertSB.append("first_value(zoneareaid) over (partition by serverid order by eventtime) as zoneareaid ");
			insertSB.append("from (");
			insertSB.append("select distinct eventtime, serverid, zoneareaid from userheartbeat ");
			// Each of the three sources drops rows whose zoneareaid is null or equal to serverid.
			insertSB.append("where " + partitionStr + " and serverid != zoneareaid and zoneareaid is not null ");
			insertSB.append("union all ");
			insertSB.append("select distinct eventtime, serverid, zoneareaid from userlogin ");
			insertSB.append("where " + partitionStr + " and serverid != zoneareaid and zoneareaid is not null ");
			insertSB.append("union all ");
			insertSB.append("select distinct eventtime, serverid, zoneareaid from userlogout ");
			insertSB.append("where " + partitionStr + " and serverid != zoneareaid and zoneareaid is not null ");
			insertSB.append(") as a");
			insertSB.append(") a ");
			hiveStatement.execute(insertSB.toString());

			// 将数据插入到mysql内
			queryRet = hiveStatement.executeQuery(
					"select dt, serverid, zoneareaid from zonearea where dt = '" + statisticsDay + "' and timezone = "
							+ timezone);
			// The read-back above returns the whole partition, fixed-date rows included. Each row
			// becomes one zone_area insert, with the timezone spliced into the SQL text.
			preparedStatement = getMysqlStatement(
					"insert into zone_area (day,timezone,serverid,zoneareaid) values (?," + timezone + ",?,?)");

			// Queued ahead of the rows so a rerun clears the day's earlier zone_area rows for this
			// timezone.
			preparedStatement.addBatch(
					"delete from zone_area where day = '" + statisticsDay + "' and timezone = " + timezone);

			while (queryRet.next()) {
				// 将string转换为date，生成java.sql.Timestamp对象
				Timestamp dayTSType = new Timestamp(DateUtil.getDay(queryRet.getString(1)).getTime());
				preparedStatement.setTimestamp(1, dayTSType);
				// serverid and zoneareaid are both read as ints.
				preparedStatement.setInt(2, queryRet.getInt(2));
				preparedStatement.setInt(3, queryRet.getInt(3));

				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, hiveStatement, queryRet);
		}
	}

	public static void main(String[] args) throws Exception {
		// A wrong argument count or an unparseable day only logs and computes nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new ZoneAreaId().selectAndInsertMysql(args[0], args[1], args[2]);
		} else {
			LOGGER.info("param error, right param num is 3");
		}
	}

}
