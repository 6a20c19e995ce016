/*
 * Collects per-project payment figures for one day from two order tables, in-app orders in
 * ordervalidate and third-party orders in webordercallback, and writes them into sdk_user_pay.
 * Eight grouped subqueries give revenue, distinct payers and order counts, with in-app revenue
 * also split by paychannel, and are full outer joined into one query. Rows are merged per project
 * and inserted after a batched delete of that day.
 */
package com.fennolor.bi.computev3.offline.sdkos;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPayStatistics extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = getBigDataStatement(statementId);

			ps = getMysqlStatement(
					"insert into sdk_user_pay (day,projectid,inapp_pay,th_pay,pay_user,th_pay_user,apple_pay,google_pay,inapp_count,th_count) values (?,?,?,?,?,?,?,?,?,?)");
			// 删除
			ps.addBatch("delete from sdk_user_pay where day = '" + day + "' ");

			StringBuilder sb = new StringBuilder();
			// count0 to count7 become, in order, inapp_pay, th_pay, pay_user, th_pay_user,
			// apple_pay, google_pay, inapp_count and th_count.
			sb.append(
					"SELECT  projectid, max( count0 ), max( count1 ), max( count2 ), max( count3 ), max( count4 ), max( count5 ), max( count6 ), max( count7 ) ");
			sb.append(" FROM ");
			sb.append("( ");
			// nvl turns a missing subquery value into 0, and coalesce takes the project id from
			// whichever subquery has the row.
			sb.append("SELECT COALESCE ( a.projectid, b.projectid, c.projectid, d.projectid, e.projectid, f.projectid, g.projectid, h.projectid  ) projectid, nvl ( a.count, 0 ) count0, nvl ( b.count, 0 ) count1, nvl ( c.count, 0 ) count2, nvl ( d.count, 0 ) count3, nvl ( e.count, 0 ) count4, nvl ( f.count, 0 ) count5, nvl ( g.count, 0 ) count6, nvl ( h.count, 0 ) count7 ");
			// Amounts are stored in hundredths and divided by 100 here: a dbprice sum of 12345
			// becomes 123.45.
			sb.append(" FROM ( SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day
					+ "' GROUP BY projectid ) AS a ");
			sb.append(" FULL OUTER JOIN ( SELECT projectid, sum( rawamount ) / 100 AS count FROM webordercallback WHERE dt = '"
					+ day + "' GROUP BY projectid ) AS b ON a.projectid = b.projectid ");
			// count(DISTINCT playerid) counts paying players, not orders; orders are counted by
			// count(logtime) in g and h.
			sb.append(" FULL OUTER JOIN ( SELECT projectid, count( DISTINCT playerid ) AS count FROM ordervalidate WHERE dt = '"
					+ day + "' GROUP BY projectid ) AS c ON b.projectid = c.projectid ");
			sb.append(" FULL OUTER JOIN ( SELECT projectid, count( DISTINCT playerid ) AS count FROM webordercallback WHERE dt = '"
					+ day + "' GROUP BY projectid ) AS d ON c.projectid = d.projectid ");
			// ios orders feed apple_pay and android orders feed google_pay; other paychannel
			// values add only to inapp_pay.
			sb.append(" FULL OUTER JOIN ( SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '"
					+ day
					+ "' AND paychannel = 'ios' GROUP BY projectid ) AS e ON d.projectid = e.projectid ");
			sb.append(" FULL OUTER JOIN ( SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '"
					+ day
					+ "' AND paychannel = 'android' GROUP BY projectid ) AS f ON e.projectid = f.projectid ");
			sb.append(" FULL OUTER JOIN ( SELECT projectid, count( logtime ) AS count FROM ordervalidate WHERE dt = '"
					+ day
					+ "' GROUP BY projectid ) AS g ON f.projectid = g.projectid ");
			sb.append(" FULL OUTER JOIN ( SELECT projectid, count( logtime ) AS count FROM webordercallback WHERE dt = '"
					+ day
					+ "' GROUP BY projectid ) AS h ON g.projectid = h.projectid ");
			// Each subquery joins to the one before it, so a project missing from one can be split
			// over several rows; max per project merges them, because each column has its value in
			// only one of those rows.
			sb.append(" ) a  GROUP BY projectid;");

			rs = statement.executeQuery(sb.toString());

			while (rs.next()) {
				ps.setString(1, day);
				ps.setInt(2, rs.getInt(1));
				// The revenue columns are read and written as doubles, and the player and order
				// counts as ints.
				ps.setDouble(3, rs.getDouble(2));
				ps.setDouble(4, rs.getDouble(3));
				ps.setInt(5, rs.getInt(4));
				ps.setInt(6, rs.getInt(5));
				ps.setDouble(7, rs.getDouble(6));
				ps.setDouble(8, rs.getDouble(7));
				ps.setInt(9, rs.getInt(8));
				ps.setInt(10, rs.getInt(9));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly two arguments and a first argument that DateUtil can parse as a
		// day.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new UserPayStatistics().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
