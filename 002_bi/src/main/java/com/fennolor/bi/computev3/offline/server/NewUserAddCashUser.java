/*
 * Reports two payer counts per tagvalue and server for users created on one day and timezone, and
 * rewrites the server-level rows of new_user_addcash_user. The first count covers users with a
 * creation row on day who paid more than zero on the same server during the day. The second counts
 * only users whose earliest creation row since mOpenDate falls on day, keyed by that first row's
 * server. One query left-joins the second count onto the first, and its rows are inserted behind a
 * delete in a single committed batch.
 */
package com.fennolor.bi.computev3.offline.server;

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
 * 新用户充值用户(分平台、区服):
 * 当日有新建用户且当日注册,并且当日有对应的充值记录
 * 
 *
 */
public class NewUserAddCashUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String time_Zone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, time_Zone);
		TimeUtil takeTime = new TimeUtil();
		PreparedStatement statement = null;
		Statement queryStatement = null;
		ResultSet resultSet = null;
		try {
			// Two forms of the day filter: addCashStr uses the ac alias for the first subquery,
			// and rollStr is unaliased for the second.
			String addCashStr =  " ac.dt = '" + day + "' ";
			String rollStr = " dt = '" + day + "' ";
			// In multi-timezone mode both filters widen to partitions day-1 to day+1 and cut by
			// eventtime to the local day for time_Zone.
			if(is_multi_timezone.equals("true")) {
				String last_day = DateUtil.getFewDaysAgoString(day, -1);
				String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", time_Zone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", time_Zone);
				addCashStr = " ac.dt >= '" + last_day +"' and ac.dt <= '" +tomorrow+"' and ac.eventtime >= "  + startTime + " and ac.eventtime <= " + endTime +" ";
				rollStr = " dt >= '" + last_day +"' and dt <= '" +tomorrow+"' and eventtime >= "  + startTime + " and eventtime <= " + endTime +" ";
			}
			queryStatement  = this.getBigDataStatement(statementId);
			// Subquery a joins addcash with cashadd above 0 to the day's totalusercreate rows on
			// userid and serverid. Subquery b ranks each user's totalusercreate rows from
			// mOpenDate to day by logtime, keeps users whose first row has dt equal to day with
			// that row's server, and matches them to the day's distinct addcash user and server
			// pairs without a cashadd filter.
			String allCommandStr = "select a.tagvalue,a.serverid, a.usernum, ifnull(b.rollusernum,0)  "
					+ "from (select uc.tagvalue,ac.serverid,count(distinct ac.userid) as usernum "
					+ "from addcash ac , "
					+ "(select tagvalue,serverid,userid from totalusercreate "
					+ "where dt = '"+day+"' and timezone =" + time_Zone + " and platform = 0 and serverid != 0 and channel = '0'"
					+ ") uc "
					+ "where ac.cashadd > 0 and uc.userid = ac.userid and uc.serverid = ac.serverid and "
					+ addCashStr
					+ "group by uc.tagvalue,ac.serverid) a  "
					+ "left join "
					+ "(select c.tagvalue,a.serverid,count(distinct a.userid) as rollusernum "
					+ "from (select distinct userid, serverid "
					+ "from addcash "
					+ "where "+rollStr+") a  "
					+ "inner join "
					+ "(select distinct userid,tagvalue,serverid "
					+ "from  "
					+ "(select userid,tagvalue, first_value(serverid) over (partition by userid order by logtime) as serverid, "
					+ "first_value(dt) over (partition by userid order by logtime) as createday "
					+ "from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+day+"' and timezone =" + time_Zone + " and platform = 0 and serverid != 0 and channel = '0')a "
					+ "where createday='"+day+"')c "
					+ "on a.userid = c.userid and a.serverid = c.serverid "
					+ "group by c.tagvalue, a.serverid)b "
					+ "on a.serverid = b.serverid and a.tagvalue = b.tagvalue";
			
			// Example: a user created on server 1 earlier and on server 2 today, who pays on
			// server 2 today, counts in a for server 2 but not in b, because the first creation
			// was not today.
			resultSet = queryStatement.executeQuery(allCommandStr);

			statement = this.getMysqlStatement("insert into new_user_addcash_user (day,timezone,tagvalue,serverid,new_user_addcash_user,distinct_new_user_addcash_user) values (?," + time_Zone + ",?,?,?,?)");
			statement.addBatch("delete from new_user_addcash_user where day = '"+day+"' and timezone = " + time_Zone + " and channelid = '0' and platformid = '0' and serverid != '0' ");
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());	
			while(resultSet.next()) {
				statement.setTimestamp(1, time);
				statement.setString(2, resultSet.getString(1));
				statement.setInt(3, resultSet.getInt(2));
				statement.setInt(4, resultSet.getInt(3));
				// The fourth column is b's count, turned into 0 by ifnull when no first-time
				// payers match that tagvalue and server.
				statement.setInt(5, resultSet.getInt(4));
				statement.addBatch();
			}
				
			statement.executeBatch(); 
			statement.getConnection().commit();
			LOGGER.info("end, useTime={}", takeTime.getTimeAndReset());
		} finally {
			closeAllConnection(statement, queryStatement, resultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Does nothing unless there are exactly three arguments and the first parses as a day.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
			NewUserAddCashUser nacu= new NewUserAddCashUser();
			nacu.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
