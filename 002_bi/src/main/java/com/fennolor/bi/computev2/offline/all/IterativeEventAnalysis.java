/*
 * Counts step completions and distinct devices per stepcode in steplogreport. It looks only at
 * devices that appear in totalsteplogreport for the all-0 server, platform and channel slice. The
 * counts are stored in iterative_event_analysis with endday equal to the run date. For each active
 * day, one SQL fragment is built, the fragments are joined with union all and run once, and each
 * result row becomes an insert. A delete for the same endday and timezone is queued first, so
 * reruns replace earlier rows.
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

public class IterativeEventAnalysis extends SQLBase  {
	/**
	 * Both limits are 1, so the nested loops run once with i = 0 and j = 0. activeDay is then
	 * offset -0 from date, which is date itself.
	 */
	private static final int MaxDayNums = 1;//计算天数
	private static final int SeqNum = 1;//时间序列长度
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String date, String id,String dbtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, id,dbtimezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement ps=null;
		Statement stmtBigData=null;
		ResultSet rs = null;
		// Offset +1 from date, used as the upper dt partition when eventtime has to bound the
		// window.
		String disburseDay = DateUtil.getFewDaysAgoString(date, SeqNum);
		// This end of date in dbtimezone is the upper eventtime bound shared by every active day.
		long endTime = TimeUtil.strToTimestamp(date + " 23:59:59",dbtimezone);
		try {
			stmtBigData = getBigDataStatement(id);
			String insertSql = "insert into iterative_event_analysis (startday,endday,timezone,serverid,channelid,platformid,stepcode,finishnum,uuidnum)"
					+ " values (?,?,"+dbtimezone+",?,?,?,?,?,?)";
			ps = getMysqlStatement(insertSql);
			String deleteSql = "delete from iterative_event_analysis where "
					+ "endday = '" + date + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+dbtimezone+"";
			ps.addBatch(deleteSql);
			
			for (int i = 0; i < MaxDayNums; i++) {
				StringBuffer sbsql = new StringBuffer();
				for (int j = 0; j < SeqNum; j++) {
					String activeDay = DateUtil.getFewDaysAgoString(date, -(i * SeqNum + j));
					// A skipped day adds no fragment. If none remain, sbsql stays empty and no
					// query runs, so only the delete is executed.
					if (!DateUtil.isOpenedDate(activeDay)) {
						continue;//不属于开服后日期，则不进行该项计算
					}
					String timeRage;
					// is_multi_timezone and time_zone come from SQLBase. Only a single-timezone
					// setup with time_zone "20" filters steplogreport on dt alone.
					if (!is_multi_timezone.equals("true") && time_zone.equals("20")) {
						timeRage = " dt >= '" + activeDay + "' and dt <= '" + date + "' ";
					} else {
						String preDay = DateUtil.getFewDaysAgoString(activeDay, -1);
						long startTime = TimeUtil.strToTimestamp(activeDay + " 00:00:00",dbtimezone);
						// Otherwise dt runs from the day before activeDay through the day after
						// date, and eventtime trims the rows to activeDay 00:00:00 through date
						// 23:59:59 in dbtimezone.
						timeRage = " dt >= '" + preDay + "' and dt <= '" + disburseDay  + "' and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
					}
					// activeDay is selected as a literal so each result row carries its own
					// startday. Rows with an empty stepcode are dropped before grouping.
					String sql = "select '" + activeDay + "',b.stepcode,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum from"
							+ " (select deviceid from totalsteplogreport where dt >= '" + activeDay + "' and dt <= '" + date + "' and timezone="+dbtimezone+" "
							+ "and serverid = 0 and platform = 0 and channel = '0') as a"
							+ " join (select stepcode,logid,deviceid from steplogreport where " + timeRage + ") as b"
							+ " on a.deviceid = b.deviceid where b.stepcode != '' group by b.stepcode";
					// Every fragment after the one for j == 0 is prefixed with union all.
					sbsql.append(j == 0 ? "" : " union all ").append(sql);
				}
				if(sbsql.length() > 0){
					rs = stmtBigData.executeQuery(sbsql.toString());
					while (rs.next()) {
						// Columns map in order: the activeDay literal goes to startday, then
						// stepcode, finishnum (the count of logids) and uuidnum (the count of
						// distinct devices).
						ps.setString(1, rs.getString(1));
						ps.setString(2, date);
						ps.setString(3, "0");
						ps.setString(4, "0");
						ps.setString(5, "0");
						ps.setString(6, rs.getString(2));
						ps.setInt(7, rs.getInt(3));
						ps.setInt(8, rs.getInt(4));
						ps.addBatch();
					}
				}
				
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmtBigData, rs);
		}
	}
	
	/**
	 * Needs exactly three arguments with a date DateUtil.getDay accepts, or it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				IterativeEventAnalysis event = new IterativeEventAnalysis();
				event.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
