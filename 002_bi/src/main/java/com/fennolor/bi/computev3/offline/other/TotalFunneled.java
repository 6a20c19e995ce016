/*
 * Rebuilds one day-and-timezone partition of the accumulated totalfunneled table with two Hive
 * statements that must run in order. The first overwrites that partition with the rows of a
 * fixed-date partition, which also wipes output from any earlier run of the same day. The second
 * appends the day's distinct funneleddata rows that do not already appear in any totalfunneled
 * partition from mOpenDate up to the day before. The inherited multi-timezone flag selects the
 * day's funneleddata rows either by partition alone or by a widened partition range plus an
 * event-time window.
 */
package com.fennolor.bi.computev3.offline.other;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算新手引导信息
 * 
 */
public class TotalFunneled extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String statisticsDay, String hiveServerId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}", statisticsDay, hiveServerId);
		TimeUtil timeUtil = new TimeUtil();
		ResultSet queryRet = null;
		Statement hiveStatement = null;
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
			hiveStatement = getBigDataStatement(hiveServerId);

			// 对遗留数据进行同一天内去重
			StringBuilder insertSB = new StringBuilder();
			// The insert overwrite must run first. It resets the target partition, so the append
			// below starts from the fixed-date rows and a rerun does not double the day.
			insertSB.append("insert overwrite table totalfunneled ");
			insertSB.append("partition(dt='" + statisticsDay + "',timezone=" + timezone + ") ");
			insertSB.append(" select distinct ");
			insertSB.append("platform, ");
			insertSB.append("channel, ");
			insertSB.append("serverid, ");
			insertSB.append("deviceid, ");
			insertSB.append("userid, ");
			insertSB.append("stepcode, ");
			insertSB.append("steporder, ");
			insertSB.append("necessary, ");
			insertSB.append("abtest, ");
			insertSB.append("resversion ");
			insertSB.append("from totalfunneled ");
			// Reads the single fixed-date partition of the same table across all its timezone
			// values.
			insertSB.append("where dt = '" + "1970-01-01" + "'");
			hiveStatement.execute(insertSB.toString());

			// 将当日引导以及之前日期的引导数据插入到该表中,进行清洗
			insertSB = new StringBuilder();
			insertSB.append(" insert into table totalfunneled ");
			insertSB.append("partition(dt='" + statisticsDay + "',timezone=" + timezone + ") ");
			insertSB.append("select distinct ");
			insertSB.append("a.platform, ");
			insertSB.append("a.channel, ");
			insertSB.append("a.serverid, ");
			insertSB.append("a.deviceid, ");
			insertSB.append("a.userid, ");
			insertSB.append("a.stepcode, ");
			insertSB.append("a.steporder, ");
			insertSB.append("a.necessary, ");
			insertSB.append("a.abtest, ");
			insertSB.append("a.resversion ");
			insertSB.append("from ");
			insertSB.append(" (select distinct platform, channel, serverid, deviceid, userid, stepcode, steporder, necessary, abtest, resversion ");
			// Takes the day's funneleddata rows, deduplicated across all ten columns.
			insertSB.append(" from funneleddata where " + partitionStr + " )a ");
			insertSB.append("left join ");
			insertSB.append("(select distinct ");
			insertSB.append("platform, channel, serverid, deviceid, userid, stepcode, steporder, necessary, abtest, resversion ");
			// History stops before statisticsDay, so the rows just copied into today's partition
			// do not act as a filter. No timezone filter is applied, so a row already stored under
			// any timezone counts as seen.
			insertSB.append("from totalfunneled where dt >= '" + mOpenDate + "' and dt < '" + statisticsDay + "'");
			// steporder is not among the join keys, so a row that differs from history only in
			// steporder counts as present and is skipped. Equality on a null column never matches,
			// so rows with a null key column are always appended.
			insertSB.append(")b " + "on a.platform = b.platform and a.channel = b.channel ");
			insertSB.append("and a.serverid = b.serverid and a.deviceid = b.deviceid and a.userid = b.userid ");
			insertSB.append("and a.stepcode = b.stepcode and a.necessary = b.necessary ");
			insertSB.append("and a.abtest = b.abtest and a.resversion = b.resversion ");
			// The b.userid is null filter keeps only the rows with no historical match.
			insertSB.append("where b.userid is null");

			hiveStatement.execute(insertSB.toString());

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(hiveStatement, queryRet);
		}
	}

	public static void main(String[] args) throws Exception {
		// A wrong argument count is logged; a correct count with an unparseable day returns
		// silently.
		if (null != args && args.length == 3) {
			if (null != DateUtil.getDay(args[0])) {
				new TotalFunneled().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		} else {
			LOGGER.error("totalfunneled param error !");
		}
	}

}
