/*
 * Produces one row per creation date, channel and tag value: new users, how many of them were
 * active on day, and their ratio, written to MySQL. All counting happens in one big-data query.
 * The Java loop only binds each result row, computes the rate, and queues it behind a delete of
 * this job's earlier rows for day. One executeBatch and commit then finish the run.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
根据天渠道刻画-用户剩余情况（实时）
计算<日期-29>到<日期-1>每天各渠道标签新用户在<日期>的留存率
1.计算逻辑：
第一步：取<日期-29>到<日期-1>每天各渠道标签的新用户数
第二步：取同一时段内各渠道标签的新用户
第三步：取<日期>的活跃用户
第四步：将第二步新用户和第三步活跃用户做inner join，按渠道、创建日期和标签统计留存人数
第五步：将第一步结果表和第四步结果表通过创建日期、渠道号和标签做left join
第六步：将留存人数除以新增人数得到留存率，后将数据插入mysql

取表：
tagtotalusercreate
dayuseractive
传进Mysql表为realtime_user_days_left
 */
public class UserRealTimeUserDaysLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String dbname, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbname, timezone);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigStatement = null;
		ResultSet bigResultSet = null;
		String beforeDay = DateUtil.getFewDaysAgoString(day,-1);//day - 1
		// The window holds 29 creation dates, day-29 through day-1 inclusive; day itself serves
		// only as the activity date.
		String beforeDay_29 = DateUtil.getFewDaysAgoString(day,-29);//day - 29

		try {
			bigStatement = this.getBigDataStatement(dbname);

			StringBuilder stringSQL = new StringBuilder();

			// Result columns are, in order, createday, tagvalue, newuser, leftuser and channel.
			// The left join keeps groups in which nobody was active on day, and ifnull turns their
			// missing leftuser into 0 instead of null.
			stringSQL.append("SELECT a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.channel FROM")
					.append("(SELECT channel, dt AS createday, tagvalue, count(DISTINCT userid) AS newuser")
					.append(" FROM tagtotalusercreate WHERE dt >= '").append(beforeDay_29).append("' AND dt <= '").append(beforeDay).append("' and timezone = ").append(timezone)
					.append(" AND platform = 0 AND serverid = 0 AND channel != '0' GROUP BY channel, createday, tagvalue)a")
					.append(" LEFT JOIN(SELECT a.channel, a.mindt, a.tagvalue, count(DISTINCT a.userid) leftuser")
					.append(" FROM(SELECT DISTINCT channel, dt AS mindt,userid,tagvalue")
					.append(" FROM tagtotalusercreate WHERE dt >= '").append(beforeDay_29).append("' AND dt <= '").append(beforeDay).append("' and timezone = ").append(timezone).append(" AND serverid =0 AND channel !='0' AND platform=0) a")
					.append(" INNER JOIN(SELECT DISTINCT userid FROM dayuseractive WHERE dt='").append(day).append("' and timezone = ").append(timezone).append(") b ON a.userid=b.userid")
					.append(" GROUP BY a.channel, a.mindt, a.tagvalue)b ON a.createday = b.mindt AND a.tagvalue= b.tagvalue AND a.channel = b.channel");

			bigResultSet = bigStatement.executeQuery(stringSQL.toString());

			// Here serverid and platformid are bound as parameters and set to "0" in the loop;
			// only timezone is inlined.
			String statement = "insert into realtime_user_days_left"+"(day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?," + timezone + ",?,?,?,?,?,?,?,?)";
			mysqlStatement = this.getMysqlStatement(statement);
			// Only rows for day are cleared, so every creation date in the window is rewritten on
			// each run, while rows written for other days stay.
			mysqlStatement.addBatch("delete from realtime_user_days_left where day = '" + day+"' and timezone = "+timezone+" and platformid = '0' and channelid != '0' and serverid = '0'");
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

			while (bigResultSet.next()) {
				Integer usercreatenum= bigResultSet.getInt(3);
				// This is the fourth column, leftuser; ifnull in the query already makes it 0 when
				// no one returned.
				Integer loginusernum= bigResultSet.getInt(4);

				mysqlStatement.setTimestamp(1,ts);
				mysqlStatement.setString(2,"0");
				mysqlStatement.setString(3, bigResultSet.getString(5));
				mysqlStatement.setString(4,"0");
				// createday comes from column 1 and tagvalue from column 2. The first parameter is
				// day, the activity date, not the creation date.
				mysqlStatement.setString(5, bigResultSet.getString(1));
				mysqlStatement.setString(6, bigResultSet.getString(2));
				mysqlStatement.setInt(7, usercreatenum);
				mysqlStatement.setInt(8, loginusernum);
				// The float cast keeps the fraction: 50 active out of 200 new gives 0.25, where
				// integer division would give 0. The quotient is then passed through
				// ComputeUtil.retainFourDecimal.
				mysqlStatement.setFloat(9, ComputeUtil.retainFourDecimal((float) loginusernum / usercreatenum));

				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigStatement, bigResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				new UserRealTimeUserDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
