/*
 * Counts distinct active roles per platform and occupation over thirty windows that all end on the
 * given day and start 0 to 29 days earlier, then writes one MySQL row per window, platform and
 * occupation. Each window is queried on the big-data statement, and every result row is added to
 * one insert batch. That batch runs and commits once, after the last window.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleOccupationStatistics extends SQLBase {
	/**
	 * MaxDayNums windows are tried. SeqNum offsets are joined into each query with union all, so
	 * with a value of 1 each query holds one window.
	 */
	private static final int MaxDayNums =30, SeqNum = 1;
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId)
			throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement ps = null;
		Statement s = null;
		ResultSet rs = null;

		try {
			s = getBigDataStatement(statementId);
			ps = getMysqlStatement("insert into active_role_occupation_statistics (startday,endday,platformid,occupationid,"
					+ "user_number) values (?,?,?,?,?)");
			// Queued before the inserts so a rerun for the same end day replaces its platform rows
			// rather than duplicating them.
			ps.addBatch("delete from active_role_occupation_statistics where endday = '"
					+ day + "' and platformid != '0'");

			for (int k = 0, max = MaxDayNums; k < max; k++) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0, m = SeqNum; i < m; i++) {
					boolean first = (i == 0) ? true : false;

					// With SeqNum 1 the offset is -k, so k = 0 gives the end day itself and k = 29
					// gives the earliest start.
					String startDay = DateUtil.getFewDaysAgoString(day, -(k
							* SeqNum + i));
					// A skipped start day adds no subquery, and an empty buffer then means no
					// query runs for that window.
					if(!DateUtil.isOpenedDate(startDay)){
						continue;
					}
					
					// A role is counted under every occupation recorded for it between mOpenDate
					// and the end day.
					String subSql = "select '"	+ startDay + "', a.platform,b.occupation,count(distinct a.roleid) from "+
							"(select distinct roleid,platform from dayroleactive where dt >= '"+startDay+"' and dt <= '"+day+"') as a left join " +
								"(select distinct occupation,roleid from totalroleoccupation where dt >= '"+mOpenDate+"' and dt <= '"+day+"' and occupation is not null) as b on a.roleid = b.roleid " +
									"where b.roleid is not null group by b.occupation,a.platform";
					
					if (first) {
						sb.append(subSql);
					} else {
						sb.append(" union all ").append(subSql);
					}
				}

				if (sb.length() > 0) {
					rs = s.executeQuery(sb.toString());
					while (rs.next()) {
						// Column 1 is the window's start day, echoed back as a literal so each row
						// carries its own window.
						ps.setString(1, rs.getString(1));// startDay
						ps.setString(2, day);// endDay
						ps.setString(3, rs.getString(2));// platformId
						ps.setInt(4, rs.getInt(3));// occupation
						ps.setInt(5, rs.getInt(4));// roleNum
						ps.addBatch();
					}
				}
			}

			ps.executeBatch();
			ps.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, s, 	rs);
		}

	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleOccupationStatistics().selectAndInsertMysql(args[0],
					args[1]);
		}
	}

}
