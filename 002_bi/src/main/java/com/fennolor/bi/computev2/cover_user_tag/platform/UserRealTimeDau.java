/*
 * Builds a cumulative intraday active-user curve for one day and timezone, in five-minute buckets
 * split by platform and tag value. selectAndInsertMysql first runs one aggregate query on the
 * big-data statement. It then deletes that day's platform-level rows from realtime_dau_tag in
 * MySQL, batch-inserts one row per bucket and commits. main is the command-line entry.
 */
package com.fennolor.bi.computev2.cover_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：
 * 1.活跃用户
 */
public class UserRealTimeDau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Both parses only validate their input: a malformed day or a non-integer timezone throws
		// here, before either is concatenated into SQL.
		LocalDate.parse(day);
		Integer.parseInt(timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlPs = null;
		Statement bigDataStatement = null;
		ResultSet bigDataRs = null;

		String userJoin = "";
		String userCondition = "";
		try{

			// When the inherited remove_userid flag is exactly "true", the left join and the
			// is-null condition together keep only users who have no usertype 1 row in
			// remove_userid_kudu dated on or after mOpenDate.
			if (remove_userid != null){
				if (remove_userid.equals("true")){
					userJoin = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
					userCondition = " and c.userid is null ";
				}
			}
			// The query takes each user's earliest logtime and buckets it as floor(seconds since
			// the day's midnight / 300). It counts users per bucket, then sums every bucket at or
			// before each bucket through the self-join. For example, buckets 0, 1 and 3 holding 5,
			// 2 and 4 users give 5, 7 and 11. A bucket with no first logins gets no row.
			bigDataStatement = getBigDataStatement(statementId);

			//5分钟line
			bigDataRs = bigDataStatement.executeQuery(
				" with ta as ( " +
					"select floor((unix_timestamp(logtime)- unix_timestamp('" + day + "','yyyy-MM-dd'))/300) as quantum,platform,tagvalue,count(distinct userid) as nums " +
					"from (select min(a.logtime) as logtime, a.platform, a.tagvalue, a.userid from dayuseractive a " + userJoin +
					"where a.dt = '" + day + "' and a.timezone = " + timezone + userCondition + " group by a.platform, a.tagvalue, a.userid) a "+
					"group by quantum,platform,tagvalue)"+
					"select a.quantum, a.platform, a.tagvalue, sum(b.nums) as cum " +
					"from ta a join ta b " +
					"on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.platform = b.platform " +
					"group by a.quantum, a.platform, a.tagvalue");

			// The delete matches the shape of the inserted rows (server and channel '0', platform
			// not '0'), so a rerun replaces that day's rows.
			String mysqlDeleteSql = "delete from realtime_dau_tag where day = '" + day + "' and timezone = " + timezone
				 + " and channelid = '0' and platformid != '0' and serverid = '0' ";
			mysqlPs = getMysqlStatement(
				"insert into realtime_dau_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?," + timezone + ",?,'0','0',?,?,?)");
			mysqlPs.execute(mysqlDeleteSql); //删除旧数据
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (bigDataRs.next()){
				mysqlPs.setTimestamp(1,timestamp);
				mysqlPs.setString(2, DateUtil.formatQuantum(bigDataRs.getLong(1))); //quantum
				mysqlPs.setString(3, bigDataRs.getString(2)); //platform
				// The null-safe <=> in the query keeps null tags grouped together, and they are
				// stored here as UnknownUser.
				mysqlPs.setString(4, bigDataRs.getString(3) == null ? "UnknownUser" : bigDataRs.getString(3)); //tagvalue
				mysqlPs.setInt(5, bigDataRs.getInt(4)); //dau
				mysqlPs.addBatch();
			}
			mysqlPs.executeBatch();
			mysqlPs.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(mysqlPs, bigDataStatement, bigDataRs);
		}
	}

	/**
	 * @param args
	 *            日期(yyyy-MM-dd), statementId, timezone
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Runs only with exactly three arguments and a day that DateUtil.getDay accepts; otherwise
		// it does nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null){
			UserRealTimeDau userRealTimeDau = new UserRealTimeDau();
			userRealTimeDau.selectAndInsertMysql(args[0],args[1], args[2]);
		}

	}

}
