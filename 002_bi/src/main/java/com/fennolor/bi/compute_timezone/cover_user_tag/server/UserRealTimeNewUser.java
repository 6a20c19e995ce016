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
 * Computes, per server and tag, the running count of users created on the day in 5-minute steps,
 * timed by their first activity.
 */
public class UserRealTimeNewUser extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Writes cumulative counts of users created on the day per server and tag. Each user is placed
	 * in the 5-minute slot of their first activity.
	 */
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
			//result: quantum, server, tag, user
			stmt = this.getBigDataStatement(statementId);
	        // The inner join keeps only active users who also appear in totalusercreate with a
	        // platform 0, a non-zero server and channel '0'; the server comes from the create
	        // side.
	        rs = stmt.executeQuery("with ta as (select floor((unix_timestamp(logtime)- unix_timestamp('"+day+"','yyyy-MM-dd'))/300) as quantum,"
	        +" b.serverid, a.tagvalue, count(distinct a.userid) as nums from"
	        +" (select min(logtime) logtime, tagvalue, userid from tagdayuseractive where dt = '"+day+"' and timezone = "+timezone+""
	        +" group by tagvalue, userid) as a"  
	        +" inner join"
	        +" (select distinct serverid, userid from totalusercreate where dt = '"+day+"' and timezone = "+timezone+""
	        +" and platform = 0 and serverid != 0 and channel = '0') as b"
	        +" on a.userid = b.userid"
	        +" group by quantum, b.serverid, a.tagvalue)"
	        +" select a.quantum, a.serverid, a.tagvalue, sum(b.nums) as cum from ta a"
	        +" join ta b"
	        +" on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.serverid = b.serverid"
	        +" group by a.quantum, a.serverid, a.tagvalue");

			// The offset is literal text and the '0' channel and platform match the delete, while
			// the server comes from the create side.
			pstmt = this.getMysqlStatement("insert into realtime_new_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,?,'0','0',?,?)");
			// The delete is added first so it runs before the inserts and a rerun overwrites that
			// day's rows.
			pstmt.addBatch("delete from realtime_new_user_tag where day = '" +day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ");

			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			// The running total comes from the self-join over earlier slots of the same server and
			// tag. Created users with no activity row on that day are never counted. Slots adding
			// nobody produce no row.
			while(rs.next()){
				pstmt.setTimestamp(1, time);
				pstmt.setString(2, DateUtil.formatQuantum(rs.getLong(1)));
				pstmt.setString(3, rs.getString(2));
				// Rows with no tag are stored under UnknownUser.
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

	/**
	 * Runs only with exactly three arguments and a parseable day.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length==3 && DateUtil.getDay(args[0])!=null){
			new UserRealTimeNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
