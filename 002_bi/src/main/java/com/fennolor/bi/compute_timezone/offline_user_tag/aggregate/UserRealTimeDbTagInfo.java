/*
 * Copies the rows of one day's tag Hive partition into the MySQL realtime_tag table. It reads them
 * through one statement, upserts them through a batched prepared statement, and commits on that
 * statement's connection at the end.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeDbTagInfo extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String nasId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, nasId, timezone);

		TimeUtil timeUtil = new TimeUtil();


		ResultSet result = null;

		PreparedStatement out = null;
		Statement statement = null;
		
		try {
			// Only dt is filtered, so rows of every timezone in that day's partition are copied.
			String sql = "select id,tagvalue from tag where dt = '" + day + "'";
			statement = getBigDataStatement(nasId);
			result = statement.executeQuery(sql);

			// On a duplicate key the existing row gets the new tagvalue and day, so rerunning the
			// same day overwrites rather than fails.
			String insertSql = "insert into realtime_tag (userid,tagvalue,day) values (?,?,?) on duplicate key update tagvalue = values(tagvalue), day = values(day)";
			out = getMysqlStatement(insertSql);

			// Every row joins one batch held until executeBatch, so memory use grows with the
			// partition size.
			while (result.next()) {
				out.setString(1, result.getString(1));
				out.setString(2, result.getString(2));
				out.setString(3, day);

				out.addBatch();
			}
			out.executeBatch();
			out.getConnection().commit();
			LOGGER.info("end, useTime={}",  timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(out, statement, result);
		}
	}
	
	/**
	 * 入参格式  yyyy-MM-dd clusterInfo timezone
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserRealTimeDbTagInfo().selectAndInsertMysql(args[0], args[1], args[2]);
		}
			
	}
}
