/*
 * Totals one day's payments per project from in-app order validations and web order callbacks and
 * replaces that day's rows in sdk_user_pay. selectAndInsertMysql builds one big-data query whose
 * eight per-project subqueries are joined into one row per project. It then queues a delete of the
 * day plus one insert per row and commits once, and main runs it for a date and statement id.
 */
package com.fennolor.bi.compute.offline.sdk.sdkos;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPayStatistics extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet set = null;
		
		try {
			statement = getBigDataStatement(statementId);
			
			preparedStatement = getMysqlStatement(
					"insert into sdk_user_pay " +
					"(day,projectid," +
					"inapp_pay,th_pay," +
					"pay_user,th_pay_user," +
					"apple_pay,google_pay," +
					"inapp_count,th_count) " +
					"values (?,?,?,?,?,?,?,?,?,?)"
					);
			
			// The delete is queued ahead of the inserts so a rerun of the same day replaces its
			// rows.
			preparedStatement.addBatch("delete from sdk_user_pay where day = '" + day + "' ");
			
			StringBuilder sql = new StringBuilder();
			sql.append(
					" SELECT "
					);
			// Rows for one project that the chained outer joins split apart are merged by max,
			// which keeps the real value over the zero fillers as long as amounts are not
			// negative.
			sql.append(
					" projectid, max( count0 ), max( count1 ), max( count2 ), max( count3 ), max( count4 ), max( count5 ), max( count6 ), max( count7 ) "
					);
			sql.append(
					" FROM ("
					);
			sql.append(
					" SELECT "
					);
			// With full outer joins any subquery can be absent for a project, so the first
			// non-null id among the eight is used.
			sql.append(
					" COALESCE ( a.projectid, b.projectid, c.projectid, d.projectid, e.projectid, f.projectid, g.projectid, h.projectid  ) projectid, "
					);
			// count0 to count7 come from subqueries a to h in order and are written to parameters
			// 3 to 10: inapp_pay, th_pay, pay_user, th_pay_user, apple_pay, google_pay,
			// inapp_count and th_count.
			sql.append(
					" nvl ( a.count, 0 ) count0, "
					);
			sql.append(
					" nvl ( b.count, 0 ) count1, "
					);
			sql.append(
					" nvl ( c.count, 0 ) count2, "
					);
			sql.append(
					" nvl ( d.count, 0 ) count3, "
					);
			sql.append(
					" nvl ( e.count, 0 ) count4, "
					);
			sql.append(
					" nvl ( f.count, 0 ) count5, "
					);
			sql.append(
					" nvl ( g.count, 0 ) count6, "
					);
			sql.append(
					" nvl ( h.count, 0 ) count7 "
					);
			sql.append(
					" FROM ( "
					);
			// Subquery a is the in-app total taken from ordervalidate, and b is the matching total
			// from webordercallback using rawamount.
			sql.append(
					" SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day + "' GROUP BY projectid "
					);
			sql.append(
					" ) AS a "
					);//settle dbprice/100
			sql.append(
					" FULL OUTER JOIN ( "
					);
			sql.append(
					" SELECT projectid, sum( rawamount ) / 100 AS count FROM webordercallback WHERE dt = '" + day + "' GROUP BY projectid "
					);
			sql.append(
					" ) AS b ON a.projectid = b.projectid "
					);
			sql.append(
					" FULL OUTER JOIN ( "
					);
			// Subqueries c and d count distinct players for each source, so a player who pays
			// twice is counted once.
			sql.append(
					" SELECT projectid, count( DISTINCT playerid ) AS count FROM ordervalidate WHERE dt = '" + day + "' GROUP BY projectid "
					);
			// Each join matches on the previous alias's project id; a project absent from b but
			// present in c therefore becomes its own row, and the outer max merges it.
			sql.append(
					" ) AS c ON b.projectid = c.projectid "
					);
			sql.append(
					" FULL OUTER JOIN ( "
					);
			sql.append(
					" SELECT projectid, count( DISTINCT playerid ) AS count FROM webordercallback WHERE dt = '" + day + "' GROUP BY projectid "
					);
			sql.append(
					" ) AS d ON c.projectid = d.projectid "
					);
			sql.append(
					" FULL OUTER JOIN ( "
					);
			// Subqueries e and f split the ordervalidate total by paychannel 'ios' and 'android';
			// orders on any other channel count in a but in neither e nor f.
			sql.append(
					" SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day + "' AND paychannel = 'ios' GROUP BY projectid "
					);//settle dbprice/100
			sql.append(
					" ) AS e ON d.projectid = e.projectid "
					);
			sql.append(
					" FULL OUTER JOIN ( "
					);
			sql.append(
					" SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day + "' AND paychannel = 'android' GROUP BY projectid "
					);//settle dbprice/100
			sql.append(
					" ) AS f ON e.projectid = f.projectid "
					);
			sql.append(
					" FULL OUTER JOIN ( "
					);
			// Subqueries g and h count order rows with a non-null logtime for each source.
			sql.append(
					" SELECT projectid, count( logtime ) AS count FROM ordervalidate WHERE dt = '" + day + "' GROUP BY projectid "
					);
			sql.append(
					" ) AS g ON f.projectid = g.projectid "
					);
			sql.append(
					" FULL OUTER JOIN ( "
					);
			sql.append(
					" SELECT projectid, count( logtime ) AS count FROM webordercallback WHERE dt = '" + day + "' GROUP BY projectid "
					);
			sql.append(
					" ) AS h ON g.projectid = h.projectid "
					);
			sql.append(
					" ) a "
					);
			sql.append(
					" GROUP BY projectid"
					);
			sql.append(
					";"
					);
			
			set = statement.executeQuery(sql.toString());
			
			while(set.next()){
				preparedStatement.setString(1, day);
				preparedStatement.setInt(2, set.getInt(1));
				// Amount columns are read with getDouble to keep any fractional part from the
				// /100, while player and order counts use getInt.
				preparedStatement.setDouble(3, set.getDouble(2));
				preparedStatement.setDouble(4, set.getDouble(3));
				preparedStatement.setInt(5, set.getInt(4));
				preparedStatement.setInt(6, set.getInt(5));
				preparedStatement.setDouble(7, set.getDouble(6));
				preparedStatement.setDouble(8, set.getDouble(7));
				preparedStatement.setInt(9, set.getInt(8));
				preparedStatement.setInt(10, set.getInt(9));
				preparedStatement.addBatch();
			}

			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(preparedStatement, statement, set);
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly two arguments whose first one DateUtil.getDay can parse.
		if(args.length == 2 && DateUtil.getDay(args[0]) != null){
			new UserPayStatistics().selectAndInsertMysql(args[0], args[1]);
		}
	}
	
}
