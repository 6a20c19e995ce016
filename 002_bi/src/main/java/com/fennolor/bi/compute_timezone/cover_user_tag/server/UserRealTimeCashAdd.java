/*
 * Builds, for one local day and offset, a running total of cash added per server and tag in
 * 5-minute quanta, and writes it to MySQL. The big-data query sums cashadd per quantum inside the
 * day's eventtime bounds. A self-join then adds every earlier quantum of the same server and tag.
 * The result rows are batched after a delete of the day's server-level rows and committed
 * together.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes, per server and tag, the running total of cash added through the day in 5-minute
 * steps, replacing the stored rows for the day and offset.
 */
public class UserRealTimeCashAdd extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// the offset is written into the SQL text as a number
		new BigDecimal(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;

		String startDate = DateUtil.getFewDaysAgoString(day, -1);
		String endDate = DateUtil.getFewDaysAgoString(day, 1);

		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		// The inclusive local-day bounds do the exact cut, while the dt range around the day only
		// narrows the partitions scanned.
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);

		try {
			// Unlike the paying-user job, there is no per-user step, so every payment adds to its
			// quantum. Sums of 100, 50 and 30 in quanta 1, 4 and 9 become running totals of 100,
			// 150 and 180. Quanta with no payments produce no row, and <=> makes null tags join
			// each other.
			stmt = this.getBigDataStatement(statementId);
			// cumulative cash added per 5-minute quantum, server and tag
			rs = stmt.executeQuery("with ta as (select floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"
					+timezone+"*3600)/300) as quantum, a.serverid, t.tagvalue, sum(a.cashadd) as nums from addcash a left join tag t on a.userid = t.id "
					+"where a.dt >= '"+startDate+"' and a.dt <= '"+endDate+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime+""
					+" group by quantum,a.serverid,t.tagvalue) "
					+"select a.quantum, a.serverid, a.tagvalue, sum(b.nums) as cum from ta a join ta b "
					+" on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.serverid = b.serverid group by a.quantum, a.serverid, a.tagvalue");

			pstmt = this.getMysqlStatement("insert into realtime_cashadd_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?,"+timezone+",?,?,'0','0',?,?)");
			pstmt.addBatch("delete from realtime_cashadd_tag where day = '" +day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				//quantum, server, tagvalue, cumulative cashadd
				pstmt.setTimestamp(1, time);
				pstmt.setString(2, DateUtil.formatQuantum(rs.getLong(1)));
				pstmt.setString(3, rs.getString(2));
				// A null tagvalue from the left join, meaning the user has no tag row, is stored
				// as UnknownUser.
				pstmt.setString(4, rs.getString(3)==null ? "UnknownUser" : rs.getString(3));
				// Reads the running sum from the cum column as an int.
				pstmt.setInt(5, rs.getInt(4));
				pstmt.addBatch();
	        }
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			closeAllConnection(pstmt, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception{
		// Needs exactly three arguments, with a first one that DateUtil.getDay can read; otherwise
		// nothing runs.
		if(args.length==3 && DateUtil.getDay(args[0])!=null){
			new UserRealTimeCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
