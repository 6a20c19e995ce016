/*
 * Computes, for one day, the total of positive cashadd amounts per tag and hour, and replaces that
 * day's overall rows of realtime_cashadd_tag_by_hour. The big-data query groups the rows, and
 * RealTimeComputeUtil.getByHour turns them into UserResultObj entries. These are written after a
 * leading delete, in one batch and one commit on this thread's write connection.
 */
package com.fennolor.bi.compute.cover_user_tag.all;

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

public class UserRealTimeCashAddByHour extends SQLBase {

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
		// With logtime in yyyy-MM-dd HH:mm:ss form, its first 13 characters are the date and the
		// two-digit hour, so all payments within one hour group together. Unlike the five-minute
		// job, only rows with cashadd above zero are summed.
		selectSBD.append("select substring(a.logtime,1,13), t.tagvalue, sum(a.cashadd) from addcash a ")
				.append("left join tag t on a.userid = t.id  where a.cashadd > 0  and a.dt = '")
				.append(mDate)
				.append("' group by substring(a.logtime,1,13), t.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			selectRs = selectStmt.executeQuery(selectSBD.toString());

			// getByHour turns the hourly rows into the list written below, and its result is
			// inserted as an integer.
			List<UserResultObj> list = RealTimeComputeUtil.getByHour(selectRs, mDate);

			String strSQL = "insert into realtime_cashadd_tag_by_hour (day,hour,serverid,channelid,platformid" +
					",tagvalue,cashadd) " +
					"values (?,?,'0','0','0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// Batched ahead of the inserts, so a rerun for the same day replaces the rows whose
			// serverid, channelid and platformid are all '0', in the same commit.
			insertPstm.addBatch("delete from realtime_cashadd_tag_by_hour where day = '"
					+ mDate + "' and channelid = '0' and platformid = '0' and serverid = '0' ");

			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			for (UserResultObj userResultObj : list) {
				Integer hour = userResultObj.getHour();
				String tagvalue = userResultObj.getTagvalue();
				Integer cashAdd = userResultObj.getRes();

				insertPstm.setTimestamp(1, datetime);
				insertPstm.setInt(2, hour);
				// tagvalue goes in as getByHour returns it, with no UnknownUser replacement.
				insertPstm.setString(3, tagvalue);
				insertPstm.setInt(4, cashAdd);
				insertPstm.addBatch();
			}

			insertPstm.executeBatch();
			insertPstm.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(insertPstm, selectStmt, selectRs);
		}
	}

	public static void main(String[] strings) throws Exception {
		// Does nothing unless given exactly two arguments, the first of which getDay accepts.
		if (strings.length==2&&DateUtil.getDay(strings[0])!=null) {
			new UserRealTimeCashAddByHour().selectAndInsertMysql(strings[0], strings[1]);
		}

	}
}
