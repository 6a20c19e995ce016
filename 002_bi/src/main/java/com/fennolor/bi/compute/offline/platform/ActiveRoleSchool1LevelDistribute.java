/*
 * Counts distinct roles active on one day per platform, per highest level reached that day and per
 * occupation, and writes the counts to a MySQL table dated that day. The big-data result is read
 * row by row into one insert batch, which runs and commits after the last row.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleSchool1LevelDistribute extends SQLBase {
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
			// The inner join keeps only active roles that have an occupation recorded from
			// mOpenDate to the day, giving one row per recorded occupation. The left join then
			// adds each role's highest afterlevel that day, so a role with no level-up that day
			// lands in level 0.
			rs = s.executeQuery("select a.platform,IFNULL(b.level,0),IFNULL(a.occupation,0),"
					+ "count(distinct a.roleid) from "+
					"(select distinct c.platform,d.roleid,d.occupation from "+
					"(select distinct platform,roleid from dayroleactive where dt = '"+day+"') as c join " +
					"(select distinct roleid,occupation from totalroleoccupation where dt >= '"+mOpenDate+"' and dt <= '"+day+"') " +
							"as d on c.roleid = d.roleid) as a "+	
							"left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '"+day+"' group by roleid) as b on a.roleid=b.roleid " +
							"group by a.platform,b.level,a.occupation");

			ps = getMysqlStatement("insert into active_role_school_1_level_distribute (day,platformid,"
					+ "level,occupation,user_number) values (?,?,?,?,?)");
			ps.addBatch("delete from active_role_school_1_level_distribute where day = '"
					+ day + "' and serverid = '0' and channelid = '0' and platformid != '0'");

			// Every row gets this same timestamp, built from the parsed day.
			Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, time);
				ps.setString(2, rs.getString(1));
				
				// A null level or occupation column is written as 0.
				Object levelObject = rs.getObject(2);
				ps.setInt(3, levelObject == null ? 0 : (Integer)levelObject);
				
				Object occupationObject = rs.getObject(3);
				ps.setInt(4, occupationObject == null ? 0 : (Integer)occupationObject);
				
				ps.setInt(5, rs.getInt(4));

				ps.addBatch();
			}

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, s, rs);
		}
	}

	/**
	 * Runs only with exactly two arguments whose first parses as a day; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleSchool1LevelDistribute().selectAndInsertMysql(args[0],
					args[1]);
		}
	}

}
