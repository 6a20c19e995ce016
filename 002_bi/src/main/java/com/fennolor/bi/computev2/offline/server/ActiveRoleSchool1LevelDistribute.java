/*
 * Counts, for one day and timezone, the distinct active roles per server, level and occupation,
 * and replaces that day's rows in active_role_school_1_level_distribute. Roles active on the day
 * are matched to every occupation they held since the open date, then to their highest level
 * reached by a level-up that day. The old rows are deleted at once, then one insert per group is
 * batched and committed.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleSchool1LevelDistribute extends SQLBase {

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String sql, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, sql, timezone);

		// The timezone is checked here because it is pasted into every subquery and into the
		// insert text.
		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();

		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			// The sql parameter holds the statement id only until this call. It is reused for the
			// query text on the next line.
			st = getBigDataStatement(sql);

			// Active roles (c) are inner-joined to their occupations since mOpenDate (d), then
			// left-joined to their maximum afterlevel in that day's level-up log. A role with no
			// level-up that day gets level 0 through IFNULL, and a role with two occupations
			// counts once under each.
			sql = "select a.serverid,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid) from (select distinct c.serverid,d.roleid,"
					+ "d.occupation from (select distinct serverid,roleid from dayroleactive where dt = '"+date+"' and timezone="+timezone+") as "
							+ "c join (select distinct roleid,occupation from totalroleoccupation where dt >= '"+mOpenDate+"' and dt <= '"+date+"' and timezone="+timezone+") as d on"
							+ " c.roleid = d.roleid) as a left join (select roleid,max(afterlevel) as level from totalrolelevelup "
							+ "where dt = '"+date+"' and timezone="+timezone+" group by roleid) as b on a.roleid=b.roleid group by a.serverid,b.level,a.occupation";

			rs = st.executeQuery(sql);

			ps = getMysqlStatement("insert into active_role_school_1_level_distribute (day,timezone,serverid,level,occupation,user_number) values "
					+ "(?,"+timezone+",?,?,?,?)");
			// Executed immediately, so the old rows are gone before any insert is queued.
			ps.execute("delete from active_role_school_1_level_distribute where day = '"+date+"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");

			Timestamp reportDate_Timestamp = new Timestamp(DateUtil.getDay(date).getTime());

			Object tmp;

			while(rs.next()){
				ps.setTimestamp(1, reportDate_Timestamp);
				ps.setString(2,rs.getString(1));
				tmp = rs.getObject(2);
				// Nulls are mapped to 0 in Java as well as in SQL. A non-null value must arrive as
				// an Integer, or the cast throws ClassCastException.
				ps.setInt(3, (tmp == null) ? 0 : (Integer)tmp);
				tmp = rs.getObject(3);
				ps.setInt(4, (tmp == null) ? 0 : (Integer)tmp);
				ps.setInt(5,rs.getInt(4));

				ps.addBatch();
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
			new ActiveRoleSchool1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
