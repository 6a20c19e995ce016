/*
 * Breaks down one day's step activity by device model for the slice whose server, platform and
 * channel are all 0. Devices come from totalsteplogreport on date, and their steplogreport rows
 * inside the day's time window are grouped by stepcode and trimmed devicemodel. Only the 15 models
 * with the most distinct devices are kept. Each surviving (stepcode, model, device count) row is
 * inserted into iterative_event_analysis_devicemodel with startday and endday both set to date.
 * The old rows for that endday and timezone are deleted earlier in the same batch.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterativeEventAnalysisByPhone extends SQLBase {
	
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
			// With several timezones or a log timezone other than 20 a local day can fall across three
			// dt partitions, so the day before and after are read and eventtime bounds the result to the local day.
			if(is_multi_timezone.equals("true") || !time_zone.equals("20")){
				String preDay = DateUtil.getFewDaysAgoString(date, -1);
				String afterDay = DateUtil.getFewDaysAgoString(date, 1);
				long startTime = TimeUtil.strToTimestamp(date + " 00:00:00",dbtimezone);
				long endTime = TimeUtil.strToTimestamp(date + " 23:59:59",dbtimezone);
				timeRage = " dt >= '" + preDay + "' and dt <= '" + afterDay  + "' and eventtime >= " + startTime + " and eventtime <= " + endTime +" ";
			}else{
				// A single-timezone setup with time_zone "20" reads just the date partition and
				// applies no eventtime bound.
				timeRage = " dt = '" + date + "' ";
			}
			
			stmtBigData = getBigDataStatement(id);
			// serverid, channelid and platformid are fixed as '0' in the SQL text, so only five
			// placeholders remain.
			String insertSql = "insert into iterative_event_analysis_devicemodel (startday,endday,timezone,serverid,channelid,platformid,stepcode,devicemodel,uuidnum)"
					+ " values (?,?,"+dbtimezone+",'0','0','0',?,?,?)";
			ps = getMysqlStatement(insertSql);
			String deleteSql = "delete from iterative_event_analysis_devicemodel where "
					+ "endday = '" + date + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+dbtimezone+"";
			ps.addBatch(deleteSql);
			// The outer part e counts distinct devices per stepcode and model, leaving out empty
			// stepcodes. Its left join becomes an inner match because of the "is not null"
			// filters.
			String sql = "select distinct e.* from"
					+ " (select b.stepcode,b.devicemodel,count(distinct b.deviceid) as uuidnum from "
					+ " (select deviceid from totalsteplogreport where dt = '" + date + "' and timezone="+dbtimezone+" and serverid = 0 and platform = 0 and channel = '0') as a "
					+ " left join (select stepcode,logid,trim(devicemodel) as devicemodel,deviceid from steplogreport where "+ timeRage +" and stepcode != '') as b"
					+ " on a.deviceid = b.deviceid "
					+ " where b.stepcode is not null and b.deviceid is not null group by b.stepcode, b.devicemodel) as e where e.devicemodel in"
					+ " (select c.devicemodel from (select b.devicemodel,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum from "
					+ " (select deviceid from totalsteplogreport where dt = '" + date + "' and timezone="+dbtimezone+" and serverid = 0 and platform = 0 and channel = '0') as a "
					+ " join (select logid,trim(devicemodel) as devicemodel,deviceid from steplogreport where "+ timeRage +") as b"
					+ " on a.deviceid = b.deviceid "
					+ " group by b.devicemodel) as c order by c.uuidnum desc,devicemodel limit 15)";
			rs = stmtBigData.executeQuery(sql);
			// Result columns are stepcode, devicemodel and uuidnum, in that order.
			while (rs.next()) {
				ps.setString(1, date);
				ps.setString(2, date);
				ps.setString(3, rs.getString(1));
				ps.setString(4, rs.getString(2));
				ps.setInt(5, rs.getInt(3));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmtBigData, rs);
		}
	}
	
	/**
	 * Three arguments and a valid first date are required. Otherwise main returns without running.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				IterativeEventAnalysisByPhone event = new IterativeEventAnalysisByPhone();
				event.selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}

}
