/*
 * Sums one day's currency spending, meaning currency rows with changenum below 0 and a non-empty
 * param. Rows are grouped by currency type, reason, param and ten-level role band. Each group is
 * stored in mall_statistics_10_level under the slice whose server, channel and platform are all 0.
 * The big-data query runs first. Then a delete for the day and timezone is queued ahead of one
 * insert per result row, and the batch commits as a unit so a rerun replaces the day.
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
 * 货币消费统计_分等级_按参数
 */
public class MallStatistics10Level extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String date, String id,String dbtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, id,dbtimezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement ps=null;
		Statement stmtBigData=null;
		ResultSet rs=null;
		try {
			String timeRage;
			// Only is_multi_timezone decides here, not time_zone. A multi-timezone run reads the
			// partitions on either side of date and bounds eventtime to date's local day in
			// dbtimezone.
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
			// floor((rolelevel - 1)/10) puts levels 1–10 in band 0 and 11–20 in band 1, while
			// level 0 gives -1. sum(changenum) adds negative values, so sumchangenum is negative
			// or zero.
			String sql = "select currencytype,reason,param,floor((rolelevel - 1)/10) as level,sum(changenum),count(logid),count(distinct roleid) from currency where "+ timeRage +" and changenum < 0 and param !='' group by currencytype,reason,param,level";
			rs = stmtBigData.executeQuery(sql);
			String insertSql = "insert into mall_statistics_10_level (day,timezone,serverid,channelid,platformid,currencytype,reason,param,rolelevel,sumchangenum,times,rolenum)"
					+ " values (?,"+dbtimezone+",?,?,?,?,?,?,?,?,?,?)";
			ps = getMysqlStatement(insertSql);
			String deleteSql = "delete from mall_statistics_10_level where "
					+ "day = '" + date + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+dbtimezone+"";
			ps.addBatch(deleteSql);
			// The day column is derived from date alone and is shared by every row.
			Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, day);
				ps.setString(2, "0");
				ps.setString(3, "0");
				ps.setString(4, "0");
				// The result columns map in order to currencytype, reason, param (read as a long),
				// level band, sum, count of logids and distinct roles.
				ps.setInt(5, rs.getInt(1));
				ps.setInt(6, rs.getInt(2));
				ps.setLong(7, rs.getLong(3));
				ps.setInt(8, rs.getInt(4));
				ps.setLong(9, rs.getLong(5));
				ps.setInt(10, rs.getInt(6));
				ps.setInt(11, rs.getInt(7));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmtBigData ,rs);
		}
	}
	
	/**
	 * With anything other than three arguments and a date DateUtil.getDay accepts, nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				MallStatistics10Level malls = new MallStatistics10Level();
				malls.selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
