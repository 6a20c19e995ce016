/*
 * For each of 75 earlier dates, counts how many users active on that date are also active on the
 * given day, and writes one MySQL row per earlier date. Each count is a single big-data query that
 * intersects two distinct-user sets from dayuseractive. When remove_userid is "true", users listed
 * in remove_userid_kudu with usertype 1 are left out. All rows share one insert batch, committed
 * at the end.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserLeft extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		Integer.parseInt(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pInsert = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String clause1 = "";
			String clause2 = "";
			// Anti-join: clause1 attaches the removal list and clause2 keeps only users with no
			// match there. Otherwise both stay empty and the query is unchanged.
			if (null != remove_userid && remove_userid.equals("true")) {
				clause1 = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				clause2 = " and c.userid is null ";
			}
			statement = getBigDataStatement(statementId);

			pInsert = getMysqlStatement("insert into acitve_user_left (logdate, timezone, serverid, channelid, platformid, createdate, remainnum) values (?,?,?,?,?,?,?)");
			pInsert.addBatch("delete from acitve_user_left where logdate = '" + day + "' and timezone = " + timezone + " and serverid = 0 and channelid = 0 and platformid = 0");
			for(int i=0; i < days.length; i++){
				int d = days[i];
				// d = 7 gives the date seven days before day, which is stored as createdate. Dates
				// rejected by isOpenedDate get no row.
				String createdate = DateUtil.getFewDaysAgoString(day, -d);
				if(DateUtil.isOpenedDate(createdate)){
					// The left join followed by b.userid is not null keeps only users active on
					// both dates. As a bare count, the query returns one row even when the count
					// is 0.
					resultSet = statement.executeQuery("select count(distinct a.userid) from (select distinct userid from dayuseractive where dt = '" + createdate + "' and timezone = "+ timezone + ")a left join (select distinct  userid from dayuseractive where dt = '" + day + "' and timezone = " +timezone +") b on a.userid = b.userid"+ clause1 +" where b.userid is not null " + clause2);
					while (resultSet.next()) {
						pInsert.setString(1, day);
						pInsert.setInt(2, Integer.parseInt(timezone));
						pInsert.setInt(3, 0);
						pInsert.setInt(4, 0);
						pInsert.setInt(5, 0);
						pInsert.setString(6, createdate);
						pInsert.setInt(7, resultSet.getInt(1));
						pInsert.addBatch();
					}
				}
			}

			pInsert.executeBatch();
			pInsert.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pInsert, statement, resultSet);
		}
	}



	/**
	 * Day offsets: every day from 1 to 59, then every 30 days up to 359, then every 60 days up to
	 * 719, 75 entries in all.
	 */
	private static final int[] days = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
		11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
		21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
		31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
		41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
		51, 52, 53, 54, 55, 56, 57, 58, 59, 
		89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 
		419, 479, 539, 599, 659, 719 };

	public static void main(String[] args) throws Exception {

		// Does nothing unless exactly three arguments are given and DateUtil.getDay accepts the
		// day.
		if(args.length == 3 && null != DateUtil.getDay(args[0])){
			ActiveUserLeft aul = new ActiveUserLeft();
			aul.selectAndInsertMysql(args[0], args[1], args[2]);
		}

	}

}
