/*
 * Sums play time per platform for one day, optionally split by a country tag, and writes the
 * totals, user counts and averages to da_playtime. A single grouped query on userlogout is built
 * from three switchable pieces: the day filter, the tag join and the user exclusion. Each result
 * row becomes a batched insert that follows a queued delete of the day's platform rows, and
 * everything is committed together.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaPlaytime extends SQLBase {

	private static final Logger	LOGGER	= LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String currUseDay, String kuduStatementIndex, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", currUseDay, kuduStatementIndex, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement kuduStatement = null;
		ResultSet kuduResultSet = null;
		try {
			String joinTable = "";
			String whereCondition = "";
			// Drops users with a usertype 1 entry in remove_userid_kudu since mOpenDate.
			if (remove_userid != null && remove_userid.equals("true")) {
				joinTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
						+ "' and c.usertype = 1 ";
				whereCondition = " and c.userid is null ";
			}
			String sql = null;
			String dayFilter = null;
			// When timezone-aware, reads a dt range one day either side of currUseDay, cut by
			// eventtime to the local day. Otherwise it reads the single dt partition.
			if (is_multi_timezone.equals("true")) {
				String currUseDayAgo1 = DateUtil.getFewDaysAgoString(currUseDay, -1);
				String currUseDayAdd1 = DateUtil.getFewDaysAgoString(currUseDay, 1);
				long timestampStart = TimeUtil.strToTimestamp(currUseDay + " 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(currUseDay + " 23:59:59", timezone);
				dayFilter = " a.dt >= '" + currUseDayAgo1 + "' and a.dt <= '" + currUseDayAdd1 + "' and a.eventtime >= "
						+ timestampStart + " and a.eventtime <= " + timestampEnd + " ";
			} else {
				dayFilter = " a.dt = '" + currUseDay + "' ";
			}
			String countryCondition = null;
			String tagTable = "";
			// With the country split on, each user takes its tagvalue from tag rows dated
			// mOpenDate through currUseDay, and users without a tag fall under '未知'. With it off,
			// the constant 'nation' puts every user of a platform into one group.
			if(ifornot_country.equals("true")){
				tagTable = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + currUseDay + "') as b on a.userid = b.id ";
				countryCondition = " ifnull(b.tagvalue, '未知') as tagvalue ";
			}else{
				countryCondition = " 'nation' as tagvalue ";	
			}
			// Result columns are tagvalue, platform, total playtime and distinct users, grouped by
			// tag and platform; the insert below reads them in that order.
			sql = "select " + countryCondition + ", a.platform, sum(a.playtime), count(distinct a.userid) from userlogout a "
					+ tagTable
					+ joinTable
					+ " where "
					+ dayFilter
					+ whereCondition
					+ " group by tagvalue, a.platform";
			kuduStatement = getBigDataStatement(kuduStatementIndex);
			kuduResultSet = kuduStatement.executeQuery(sql);

			mysqlStatement = getMysqlStatement("insert into da_playtime (day, timezone, tagvalue, platformid, sumplaytime, useridnum, da_playtime) values (?,"
					+ timezone + ",?,?,?,?,?)");
			// Queued before the inserts so a rerun for the same day and timezone replaces the
			// platform rows.
			mysqlStatement.addBatch("delete from da_playtime where day = '" + currUseDay
					+ "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone + "");
			Timestamp currTimestamp = new Timestamp(DateUtil.getDay(currUseDay).getTime());
			while (kuduResultSet.next()) {
				mysqlStatement.setTimestamp(1, currTimestamp);
				mysqlStatement.setString(2, kuduResultSet.getString(1));
				mysqlStatement.setString(3, kuduResultSet.getString(2));
				mysqlStatement.setLong(4, kuduResultSet.getLong(3));
				mysqlStatement.setInt(5, kuduResultSet.getInt(4));
				// Average play time per user uses long integer division, so any fraction is
				// dropped. For example, 3700 over 3 users stores 1233.
				mysqlStatement.setLong(6, kuduResultSet.getLong(3) / kuduResultSet.getInt(4));
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, kuduStatement, kuduResultSet);
		}
	}

	/**
	 * Needs exactly day, statement index and timezone, and returns silently if the count is wrong
	 * or the day does not parse.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		DaPlaytime daPlaytime = new DaPlaytime();
		daPlaytime.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
