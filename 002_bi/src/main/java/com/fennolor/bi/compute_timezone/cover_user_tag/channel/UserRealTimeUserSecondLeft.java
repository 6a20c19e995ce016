/*
 * Measures retention of users created the day before day: per channel and tag value, how many were
 * created and how many of them were active on day. Both counts and the rate are written to MySQL
 * under the creation date. Two big-data queries feed one shared map through ComputeUtil, the first
 * with creation counts and the second with active counts. The map's beans are then written in one
 * batch after a delete of the earlier rows, and committed.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeUserSecondLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String dbname, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbname, timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigStatement = null;
		ResultSet bigResultSet = null;
		ResultSet dbResultSet = null;
		// 本日-1
		String beforeDay = DateUtil.getFewDaysAgoString(day, -1);

		try {
			bigStatement = this.getBigDataStatement(dbname);
			StringBuilder stringSQL1 = new StringBuilder();
			stringSQL1.append("select channel, tagvalue, count(distinct userid) from tagtotalusercreate")
					.append(" where dt = '").append(beforeDay).append("' and timezone = ").append(timezone).append(" ")
					.append(" and platform = 0 and serverid = 0 and channel != '0' group by channel,tagvalue");
			// computeLeftUserCreateNumById has to read this result set before the second
			// executeQuery on the same Statement, because under JDBC executing again closes the
			// Statement's open ResultSet.
			bigResultSet = bigStatement.executeQuery(stringSQL1.toString());
			// Filled by both ComputeUtil calls and then read by the insert loop below.
			Map<String, UserDayLeftBean> resultMap=new HashMap<String, UserDayLeftBean>() ;
			ComputeUtil.computeLeftUserCreateNumById(bigResultSet,resultMap);

			StringBuilder stringSQL2 = new StringBuilder();
			// Counts, per channel and tag, the users created on beforeDay who also appear in
			// dayuseractive on day. A user with several tag values is counted under each.
			stringSQL2.append("select a.channel, a.tagvalue, count(distinct a.userid) from (")
					.append("select distinct channel, tagvalue, userid from tagtotalusercreate where dt = '")
					.append(beforeDay).append("' and timezone = ").append(timezone)
					.append(" and platform = 0 and serverid = 0 and channel != '0') as a")
					.append(" inner join (select distinct userid from dayuseractive where dt = '").append(day)
					.append("' and timezone = ").append(timezone).append(") as b on a.userid = b.userid")
					.append(" group by a.channel, a.tagvalue");

			dbResultSet = bigStatement.executeQuery(stringSQL2.toString());
			ComputeUtil.computeLeftLoginUserNumById(dbResultSet,resultMap);


			String statement = "insert into realtime_user_second_left_tag"+"(day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timezone + ",'0',?,'0',?,?,?,?)";
			mysqlStatement = this.getMysqlStatement(statement);
			// Rows are dated by beforeDay, the creation date, so the delete and the Timestamp
			// below both use beforeDay rather than day.
			mysqlStatement.addBatch("delete from realtime_user_second_left_tag where day = '" + beforeDay+"' and timezone = "+timezone+" and platformid = '0' and channelid != '0' and serverid = '0'");
			Timestamp ts = new Timestamp(DateUtil.getDay(beforeDay).getTime());

			// HashMap iteration order is unspecified, so the order of inserts within the batch can
			// differ between runs.
			for(Map.Entry<String,UserDayLeftBean> entry : resultMap.entrySet())
			{
				UserDayLeftBean bean=entry.getValue();
				String id= bean.getId();
				// The bean id is split at its first underscore only. With limit 2, "c1_a_b" gives
				// channel "c1" and tag value "a_b".
				String channelId =id.split("_", 2)[0];
				String tagValue=id.split("_", 2)[1];

				mysqlStatement.setTimestamp(1, ts);
				mysqlStatement.setString(2, channelId);
				mysqlStatement.setString(3, tagValue);
				mysqlStatement.setInt(4, bean.getUserCreateNum());
				mysqlStatement.setInt(5, bean.getLoginUserNum());
				mysqlStatement.setFloat(6, bean.getDayLeft());
				mysqlStatement.addBatch();

			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// dbResultSet is closed together with the other handles, on success or failure.
			closeAllConnection(mysqlStatement, bigStatement, bigResultSet, dbResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				new UserRealTimeUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
