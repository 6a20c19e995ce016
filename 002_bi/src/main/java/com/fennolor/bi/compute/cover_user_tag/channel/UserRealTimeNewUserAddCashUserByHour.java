/*
 * Counts, for one day, the distinct users created that day who paid in each hour, per channel and
 * tag value, and writes them to an hourly MySQL table. selectAndInsertMysql runs one joined
 * big-data query and converts its rows with RealTimeComputeUtil.getByHourById. It then batches one
 * insert per returned object and commits on the insert statement's connection. main runs it from
 * the command line with the day and the statement ID.
 */
package com.fennolor.bi.compute.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeNewUserAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


	@Override
	public void selectAndInsertMysql(String mDate, String statementID) throws Exception {

		LOGGER.info("start, day={}, statementId={}", mDate, statementID);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPstm = null;
		Statement selectStmt = null;
		ResultSet selectRs = null;

		// select 语句
		StringBuilder selectSBD = new StringBuilder(1024);
		// The comma join with ac.userid = uc.userid acts as an inner join. Only payers with a
		// same-day creation row that has platform and server 0 and a channel other than '0' are
		// counted. Both the channel and the tag value come from tagtotalusercreate, not from the
		// payment. Because of count(distinct) per hour, a new user who pays in three different
		// hours counts once in each of the three.
		selectSBD.append("select substring(ac.logtime,1,13), uc.channel, uc.tagvalue, count(distinct ac.userid) from addcash as ac , ")
				.append("(select distinct channel, tagvalue, userid from tagtotalusercreate where dt = '")
				.append(mDate)
				.append("' and platform = 0 and serverid = 0 and channel != '0') as uc ")
				.append("where ac.userid = uc.userid and ac.dt = '")
				.append(mDate)
				.append("' group by substring(ac.logtime,1,13), uc.channel, uc.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			selectRs = selectStmt.executeQuery(selectSBD.toString());

			// The helper gets the day with the rows. Only the hour, id, tag value and result of
			// each returned object are read below.
			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(selectRs, mDate);

			String strSQL = "insert into realtime_new_user_addcash_user_tag_by_hour (day,hour,serverid,channelid,platformid" +
					",tagvalue,new_user_addcash_user) " +
					"values (?,?,'0',?,'0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// The filter picks out this day's rows for non-'0' channels with platform and server
			// '0', which are exactly the rows the loop inserts.
			insertPstm.addBatch("delete from realtime_new_user_addcash_user_tag_by_hour where day = '"
					+ mDate + "' and channelid != '0' and platformid = '0' and serverid = '0' ");

			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			for (UserResultObj userResultObj : list) {
				Integer hour = userResultObj.getHour();
				String channelId = userResultObj.getId();
				String tagvalue = userResultObj.getTagvalue();
				Integer addcash_user = userResultObj.getRes();

				insertPstm.setTimestamp(1, datetime);
				insertPstm.setInt(2, hour);
				insertPstm.setString(3, channelId);
				insertPstm.setString(4, tagvalue);
				insertPstm.setInt(5, addcash_user);
				insertPstm.addBatch();
			}

			insertPstm.executeBatch();
			// The commit is only reached after every insert has been batched and executed. Any
			// exception goes straight to the finally block.
			insertPstm.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(insertPstm, selectStmt, selectRs);
		}
	}

	public static void main(String[] strings) throws Exception {
		if (strings.length==2&&DateUtil.getDay(strings[0])!=null) {
			new UserRealTimeNewUserAddCashUserByHour().selectAndInsertMysql(strings[0], strings[1]);
		}

	}
}
