/*
 * Produces the same daily spending summary as the parameter version, but without grouping by
 * param. Every currency row with changenum below 0 counts, including rows whose param is empty.
 * Grouping is by currency type, reason and ten-level band of the role level. The result replaces
 * the day's rows for the all-0 server, channel and platform slice in
 * mall_statistics_10_level_no_param. A delete queued ahead of the inserts does the replacing, and
 * one batch and commit apply it.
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

/**
 * 货币消费统计_分等级
 */
public class MallStatistics10LevelNoParam extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String date, String id,String dbtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, id,dbtimezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement ps=null;
		Statement stmtBigData=null;
		ResultSet rs=null;
		String timeRage;
		try {
			// Multi-timezone runs read the dt partitions before and after date and keep only
			// events inside date's local day in dbtimezone. Otherwise a single dt partition is
			// read.
			if(is_multi_timezone.equals("true")){
				String preDay = DateUtil.getFewDaysAgoString(date, -1);
				String afterDay = DateUtil.getFewDaysAgoString(date, 1);
				long startTime = TimeUtil.strToTimestamp(date + " 00:00:00",dbtimezone);
				long endTime = TimeUtil.strToTimestamp(date + " 23:59:59",dbtimezone);
				timeRage = " dt >= '" + preDay + "' and dt <= '" + afterDay  + "' and eventtime >= " + startTime + " and eventtime <= " + endTime +" ";
			}else{
				timeRage = " dt = '" + date + "' ";
			}
			
			stmtBigData = getBigDataStatement(id);
			// The band expression maps role level 25 to floor(24/10) = 2. Because changenum is
			// negative in every row that passes the filter, the sum is never positive.
			String sql = "select currencytype,reason,floor((rolelevel - 1)/10) as level,sum(changenum),count(logid),count(distinct roleid) from currency where "+ timeRage +" and changenum < 0 group by currencytype,reason,level";
			rs = stmtBigData.executeQuery(sql);
			// dbtimezone goes into the delete and insert as raw SQL text, so it must look like a
			// number, such as "8", "-5" or "+5.5". Anything else throws here, after the big-data
			// query has run but before MySQL is touched. The finally block still closes what was
			// opened.
			if (dbtimezone == null || !dbtimezone.matches("[+-]?\\d+(\\.\\d+)?")) {
				throw new IllegalArgumentException("timezone must be numeric: " + dbtimezone);
			}
			String insertSql = "insert into mall_statistics_10_level_no_param (day,timezone,serverid,channelid,platformid,currencytype,reason,rolelevel,sumchangenum,times,rolenum)"
					+ " values (?,"+dbtimezone+",?,?,?,?,?,?,?,?,?)";
			ps = getMysqlStatement(insertSql);
			String deleteSql = "delete from mall_statistics_10_level_no_param where "
					+ "day = '" + date + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+dbtimezone+"";
			// Queued ahead of every insert, so a rerun for the same day and timezone replaces rows
			// instead of stacking them.
			ps.addBatch(deleteSql);
			Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, day);
				ps.setString(2, "0");
				ps.setString(3, "0");
				ps.setString(4, "0");
				// Column order is currencytype, reason, level band, sum, count of logids and
				// distinct roles.
				ps.setInt(5, rs.getInt(1));
				ps.setInt(6, rs.getInt(2));
				ps.setInt(7, rs.getInt(3));
				ps.setLong(8, rs.getLong(4));
				ps.setInt(9, rs.getInt(5));
				ps.setInt(10, rs.getInt(6));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmtBigData,rs);
		}
	}
	
	/**
	 * It acts only on three arguments whose first one parses as a date. Otherwise it returns
	 * silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				MallStatistics10LevelNoParam malls = new MallStatistics10LevelNoParam();
				malls.selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
