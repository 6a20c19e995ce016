/*
 * Counts, per 5-minute slot of one day, the distinct users who have been active so far, split by
 * platform and user tag. The counts come from tagdayuseractive rows for that day and offset, and
 * they replace the matching rows of realtime_dau_tag. Results are batched after a delete on a
 * MySQL statement and committed together.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.platform;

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

public class UserRealTimeDau extends SQLBase{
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
		try {
			// The slot needs no offset term: logtime and day both pass through unix_timestamp, and
			// the rows are already limited to this dt and timezone. min(logtime) per platform, tag
			// and user puts each user only in the slot of their first activity. The self-join then
			// accumulates the slots: 10 users first seen in slot 0 and 4 in slot 2 give 10 and 14.
			// Slots with no new user produce no row, and <=> keeps null tags in one group.
			stmt = this.getBigDataStatement(statementId);
			// cumulative active users per 5-minute quantum, platform and tag
			rs = stmt.executeQuery("with ta as (select floor((unix_timestamp(logtime)- unix_timestamp('"+day+"','yyyy-MM-dd'))/300)"
				+" as quantum,platform,tagvalue,count(distinct userid) as nums from "
				+" (select min(logtime) as logtime, platform, tagvalue, userid from tagdayuseractive where dt = '"+day+"' and timezone = "+timezone+""
				+" group by platform, tagvalue, userid) a group by quantum, platform, tagvalue)"
				+" select a.quantum, a.platform, a.tagvalue, sum(b.nums) as cum from ta a"
				+" join ta b"
				+" on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.platform = b.platform group by a.quantum, a.platform, a.tagvalue");


			pstmt = this.getMysqlStatement("insert into realtime_dau_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,"+timezone+",?,'0','0',?,?,?)");
			// Queued ahead of the inserts, so a rerun for the same day and offset replaces the
			// per-platform rows rather than adding to them.
			pstmt.addBatch("delete from realtime_dau_tag where day = '" +day+"' and timezone = "+timezone+" and channelid = '0' and platformid != '0' and serverid = '0' ");

			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				pstmt.setTimestamp(1, time);
				pstmt.setString(2, DateUtil.formatQuantum(rs.getLong(1)));
				pstmt.setString(3, rs.getString(2));
				// A null tagvalue is stored as "UnknownUser".
				pstmt.setString(4, rs.getString(3)==null ? "UnknownUser" : rs.getString(3));
				pstmt.setInt(5, rs.getInt(4));
				pstmt.addBatch();
	        }
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally {
			// Releases the result set and both statements whether the work succeeded or threw.
			closeAllConnection(pstmt, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception{
		// Expects day, statementId and offset; with any other argument count, or an unparseable
		// day, nothing is done.
		if(args.length==3 && DateUtil.getDay(args[0])!=null){
			new UserRealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
