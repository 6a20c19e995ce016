/*
 * Rebuilds the tagtotalusercreate Hive partition for one day and timezone with first-seen rows of
 * tagged users at the per-server, per-channel, per-platform and overall levels, then copies that
 * partition to the MySQL table of the same name. The Hive steps read tagdayuseractive, which
 * UserRealTimeDayUserActive fills for the same day and timezone. Each level drops users already in
 * totalusercreate before the day at that level. The MySQL step puts a delete for the day and
 * timezone ahead of the inserts in one batch, then commits.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTotalUserCreate extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	
	@Override
	public void selectAndInsertMysql(String day, String nasId, String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, nasId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		Statement statement = null;
		PreparedStatement out = null;
		
		ResultSet result = null;
		
		try {
			statement = getBigDataStatement(nasId);
	
			// Resetting the partition from this timezone's 1970-01-01 rows makes the inserts below
			// rebuild the day rather than add to an earlier run.
			statement.execute("insert overwrite table tagtotalusercreate partition(dt='" + day +"',timezone=" + timezone + ") select null,serverid,platform,channel,userid, tagvalue from tagtotalusercreate where dt = '1970-01-01' and timezone = " + timezone + "");

			// Per-server level: B matches on userid and serverid, so a user known on one server
			// still gets a row for a server new to them.
			statement.execute("insert into table tagtotalusercreate partition(dt='" + day +"',timezone=" + timezone + ") " +
					"select null,A.serverid,0,'0',A.userid,A.tagvalue from " +
					"(select serverid,userid,tagvalue,min(logtime) as logtime from tagdayuseractive where dt = '"+day+"' and timezone = " + timezone + " group by serverid,tagvalue,userid) as A " +
					"left join (select distinct serverid,userid from totalusercreate where dt >= '"+mOpenDate+"' and dt < '"+day+"' and timezone = " + timezone + " " +
					"and serverid!=0 and platform=0 and channel='0') as B " +
					"on A.userid = B.userid and A.serverid = B.serverid where b.userid is null");
			
			// Per-channel level takes each user's channel from their earliest logtime of the day.
			// B matches on userid only, so a user with any earlier channel-level row is dropped.
			statement.execute("insert into table tagtotalusercreate partition(dt='" + day +"',timezone=" + timezone + ") select " +
					"null,0,0,A.channel,A.userid,A.tagvalue from " +
					"(select channel, userid, tagvalue, min(logtime) as logtime from (" +
					"select first_value(channel) over (partition by userid order by logtime) as channel,userid,tagvalue,logtime from tagdayuseractive where dt='"+day+"' and timezone = "+ timezone + ")a " +
					"group by channel,tagvalue,userid) as A " +
					"left join (select distinct channel,userid from totalusercreate where dt >= '"+mOpenDate+"' and dt < '"+day+"' and timezone = " + timezone + " " +
					"and serverid=0 and platform=0 and channel!='0') as B on A.userid = B.userid where b.userid is null");
			
			// Per-platform level, built the same way from the platform of the user's earliest
			// activity.
			statement.execute("insert into table tagtotalusercreate partition(dt='" + day +"',timezone=" + timezone + ") select " +
					"null,0,A.platform,'0',A.userid,A.tagvalue from " +
					"(select platform, userid, tagvalue, min(logtime) as logtime from (" +
					"select first_value(platform) over (partition by userid order by logtime) as platform,userid,tagvalue,logtime from tagdayuseractive " +
					"where dt='"+day+"' and timezone = " + timezone + ")a group by platform,tagvalue,userid) as A " +
					"left join (select distinct platform,userid from totalusercreate where dt >= '"+mOpenDate+"' and dt < '"+day+"' and timezone = " + timezone + " " +
					"and serverid=0 and platform!=0 and channel='0') as B on A.userid = B.userid where b.userid is null");
			
			// Overall level with serverid, platform and channel all zero; grouping by tagvalue
			// gives a user with several tag values one row per value.
			statement.execute("insert into table tagtotalusercreate partition(dt='" + day +"',timezone=" + timezone + ") select " +
					"null,0,0,'0',A.userid,A.tagvalue from " +
					"(select userid,tagvalue,min(logtime) as logtime from tagdayuseractive where dt = '"+day+"' and timezone = " + timezone + " group by tagvalue,userid) as A " +
					"left join (select distinct userid from totalusercreate where dt >= '"+mOpenDate+"' and dt < '"+day+"' and timezone = " + timezone + " " +
					"and serverid=0 and platform=0 and channel='0') as B " +
					"on  A.userid = B.userid where b.userid is null");
			
			// Reads back every row the four inserts and the reset just wrote; dt becomes createday
			// in MySQL.
			result = statement.executeQuery("select dt,serverid,platform,channel,userid,tagvalue from tagtotalusercreate where dt = '" + day + "' and timezone = " + timezone);
			
			// timezone is written into the SQL text, which leaves six placeholders, filled in
			// result column order.
			String insertSql = "insert into tagtotalusercreate (createday,timezone,serverid,platform,channel,userid,tagvalue) " +
					"values (?," + timezone + ",?,?,?,?,?)";

			out = getMysqlStatement(insertSql);
			// 先删除当天该时区的旧数据，再批量写入
			out.addBatch("delete from tagtotalusercreate where createday = '" + day + "' and timezone = " + timezone);

			while(result.next()){
				out.setString(1, result.getString(1));
				// serverid and platform are read and bound as ints while channel stays a string,
				// matching the 0 and '0' markers used in the Hive steps.
				out.setInt(2, result.getInt(2));
				out.setInt(3, result.getInt(3));
				out.setString(4, result.getString(4));
				out.setString(5, result.getString(5));
				out.setString(6, result.getString(6));
				out.addBatch();
			}
			
			out.executeBatch();
			out.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(out, statement, result);
		}
	}
	


	/**
	 * 入参格式  yyyy-MM-dd clusterInfo timezone
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserTotalUserCreate().selectAndInsertMysql(args[0], args[1], args[2]);
		}
			
	}

}
