/*
 * Builds, for one local day and hour offset, a running count of distinct paying users per server
 * and tag in 5-minute quanta. The big-data query keeps each user's earliest payment per server and
 * tag within the day's eventtime bounds. It then buckets those first payments by quantum and
 * self-joins the buckets to sum everything up to each quantum. The rows replace the day's
 * server-level rows in MySQL and are committed once at the end.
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
 * Computes, per server and tag, the running count of distinct paying users through the day in
 * 5-minute steps and replaces the stored rows for that day and offset.
 */
public class UserRealTimeAddCashUser extends SQLBase{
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

		// The dt range reaches the neighbouring dates, and the eventtime bounds below make the
		// exact cut, so events of the local day stored under an adjacent dt are still read.
		String startDate = DateUtil.getFewDaysAgoString(day, -1);
		String endDate = DateUtil.getFewDaysAgoString(day, 1);

		long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);

		try {
			// Quantum is floor((eventtime − unix_timestamp(day) + offset·3600) / 300), so a
			// difference of 610 seconds lands in quantum 2. Since only min(eventtime) per user is
			// bucketed, each user counts once per server and tag. With 3, 1 and 4 first payers in
			// quanta 0, 2 and 5, the self-join yields 3, 4 and 8. Quanta without first payments
			// get no row, and <=> lets null tags match one another.
			stmt = this.getBigDataStatement(statementId);
			// cumulative paying users per 5-minute quantum, server and tag
			rs = stmt.executeQuery("with ta as (select floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"
					+timezone+"*3600)/300) as quantum, a.serverid, tagvalue, count(distinct userid) as nums from ("
					+"select min(eventtime) as eventtime, t.tagvalue, a.serverid, a.userid from addcash a left join tag t on a.userid = t.id "
					+"where a.dt >= '"+startDate+"' and a.dt <= '"+endDate+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime+""
					+" group by t.tagvalue,a.serverid,a.userid"
					+")a group by quantum, a.serverid, tagvalue) "
					+"select a.quantum, a.serverid, a.tagvalue, sum(b.nums) as cum from ta a join ta b "
					+" on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.serverid = b.serverid group by a.quantum, a.serverid, a.tagvalue");

			pstmt = this.getMysqlStatement("insert into realtime_addcash_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+ timezone +",?,?,'0','0',?,?)");
			pstmt.addBatch("delete from realtime_addcash_user_tag where day = '" +day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
        		//quantum, server, tagvalue, cumulative users
        		pstmt.setTimestamp(1, time);
        		pstmt.setString(2, DateUtil.formatQuantum(rs.getLong(1)));
        		pstmt.setString(3, rs.getString(2));
        		// Payers with no matching tag row get a null tagvalue from the left join and are
        		// stored under UnknownUser.
        		pstmt.setString(4, rs.getString(3)==null ? "UnknownUser" : rs.getString(3));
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
		// Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the
		// first.
		if(args.length==3 && DateUtil.getDay(args[0])!=null){
			new UserRealTimeAddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
