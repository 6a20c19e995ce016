/*
 * Counts distinct roles active on one day per server, level and occupation, then replaces that
 * day's non-zero-server rows in active_role_school_1_level_distribute. Occupation comes from all
 * occupation records since mOpenDate. Level is the highest afterlevel among that day's level-up
 * records.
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

public class ActiveRoleSchool1LevelDistribute extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// This call throws on a non-numeric timezone; the parsed value is not kept.
		Integer.parseInt(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		try {
			bigDataStatement = getBigDataStatement(statementId);
			// Roles without a level-up on the day get a null level from the left join, which
			// IFNULL reports as 0. The inner join with occupation records drops active roles that
			// never had one, and a role with two occupations is counted under both.
			resultSet = bigDataStatement.executeQuery("select a.serverid,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid) from "
					+ "(select distinct c.serverid,d.roleid,d.occupation from "
					+ "(select distinct serverid,roleid from dayroleactive where dt = '"+day+"' and timezone="+timezone+") as c join "
					+ "(select distinct roleid,occupation from totalroleoccupation where dt >= '"+mOpenDate+"' and dt <= '"+day+"' and timezone="+timezone+") as d "
					+ "on c.roleid = d.roleid) as a left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '"+day+"' and timezone="+timezone+" group by roleid) as b "
					+ "on a.roleid=b.roleid group by a.serverid,b.level,a.occupation");

			mysqlStatement = getMysqlStatement("insert into active_role_school_1_level_distribute (day,timezone,serverid,level,occupation,user_number) values (?,"+timezone+",?,?,?,?)");
			// Queued first, so the batch deletes the day's channel '0', platform '0',
			// non-zero-server rows before inserting.
			mysqlStatement.addBatch("delete from active_role_school_1_level_distribute where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");

			Timestamp datetime = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				/**
				 * 1 serverid
				 * 2 level
				 * 3 occupation
				 * 4 usernumber
				 */
				mysqlStatement.setTimestamp(1, datetime);
				mysqlStatement.setString(2,resultSet.getString(1));
				// A null column becomes 0. Otherwise the value must come back as an Integer for
				// this cast to succeed.
				Object obj = resultSet.getObject(2);
				mysqlStatement.setInt(3, obj==null ? 0 :(Integer)obj);
				obj = resultSet.getObject(3);
				mysqlStatement.setInt(4, obj==null ? 0 :(Integer)obj);
				mysqlStatement.setInt(5, resultSet.getInt(4));

				mysqlStatement.addBatch();
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}

	}
	/**
	 * The job requires exactly three arguments with a parseable day; otherwise nothing runs.
	 */
	public static void main(String[] args) throws Exception {
        if(args.length!=3 || DateUtil.getDay(args[0])==null) {
            return ;
        }
        new ActiveRoleSchool1LevelDistribute().selectAndInsertMysql(args[0],args[1], args[2]);
	}
}
