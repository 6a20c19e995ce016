/*
 * For each start day from the given day back up to 59 days, skipping days before the open date,
 * counts the distinct roles active between that start day and the given day, per server and
 * occupation. Each result row is stored with startday set to the start day and endday set to the
 * given day. All rows for that endday are deleted first. Then one big-data query runs per
 * start-day group, and every insert is batched and committed once at the end.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计[起始天, 指定天]内活跃的角色，按服务器和转职计算去重人数；
 * 起始天为指定天往前0至59天，且不早于开服日
 */

public class ActiveRoleOccupationStatistics extends SQLBase {

	/**
	 * The number of start-day groups. With SeqNum at 1, the start days are offsets 0 through 59
	 * days back.
	 */
	private static final int MaxDayNums = 60;
	/**
	 * The number of start days joined by union all into one query. A start day's offset is
	 * iii*SeqNum+i, so SeqNum 2 with iii 3 would put offsets 6 and 7 in one query.
	 */
	private static final int SeqNum = 1;

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String sql, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, sql, timezone);

		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();

		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;

		try {

			// The sql parameter still holds the statement id here. It is overwritten with query
			// text below, so this call has to come first.
			st = getBigDataStatement(sql);

			ps = getMysqlStatement("insert into active_role_occupation_statistics (startday,endday,"
					+ "timezone,serverid,occupationid,user_number) values (?,?,"+timezone+",?,?,?)");
			// Runs at once and matches on endday and a non-zero server only, with no channel or
			// platform filter.
			ps.execute("delete from active_role_occupation_statistics where endday = '" + date +
					"' and serverid != '0' and timezone="+timezone+"");

			boolean first;
			StringBuffer dayStr;
			String sDate, opDate;

			for (int iii = 0; iii < MaxDayNums; iii++) {
				dayStr = new StringBuffer();
				for (int i = 0; i < SeqNum; i++) {
					first = (i == 0) ? true : false;
					sDate = DateUtil.getFewDaysAgoString(date, -(iii * SeqNum + i));
					// A start day before the open date adds no query for that offset.
					if (!DateUtil.isOpenedDate(sDate)) continue;
					// mOpenDate comes from the base class and bounds the occupation history, so it
					// runs from the open date rather than from the start day.
					opDate = mOpenDate;

					// The left join followed by b.roleid is not null keeps only active roles that
					// have a known occupation. A role that held two occupations in the range
					// counts under both.
					sql = "select '" + sDate + "', a.serverid,b.occupation,count(distinct a.roleid) from "
							+ "(select distinct roleid,serverid from dayroleactive where dt >= '" + sDate + "'"
							+ " and dt <= '" + date + "' and timezone="+timezone+")"
							+ " as a left join (select distinct occupation,roleid from totalroleoccupation where dt >= '"+opDate+"'"
							+ " and dt <= '"+date+"' and timezone="+timezone+" and occupation is not null)"
									+" as b on a.roleid = b.roleid where b.roleid is not null group by b.occupation,a.serverid";
					// Only the first query of a group goes in without a prefix, and each later one
					// is joined with union all.
					dayStr.append((first)?"":" union all ").append(sql);
				}
				// The buffer stays empty when every start day in the group was skipped, and then
				// no query runs.
				if (dayStr.length() > 0) {
					rs = st.executeQuery(dayStr.toString());

					while (rs.next()) {
						// Column 1 is the start-day literal that the query selects.
						ps.setString(1, rs.getString(1));
						ps.setString(2, date);
						ps.setString(3, rs.getString(2));
						ps.setInt(4, rs.getInt(3));
						ps.setInt(5, rs.getInt(4));

						ps.addBatch();
					}
				}
			}

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, st, rs);
		}
	}

	private static void requireNumeric(String value) {
		new BigDecimal(value);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleOccupationStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
