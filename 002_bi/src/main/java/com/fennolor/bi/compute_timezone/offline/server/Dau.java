/*
 * Computes per-server active-user and active-device counts for every window ending on the given
 * day, with window lengths from 1 to 60 days. Up to 60 window queries are grouped into 12
 * union-all statements of 5 windows each. All rows go into the dau table in one batch, which first
 * deletes the rows ending on this day.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAU和DAD
 */
public class Dau extends SQLBase {

	// 设定最多取多少天的日dau
	private final static int MaxDayNums = 60;

	// 设定天数间隔
	private final static int SeqNum = 5;

	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String bigdataConId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, bigdataConId, timezone);
        TimeUtil timeUtil = new TimeUtil();
		// One prepared statement collects the delete and every window's rows, so the whole day is
		// written and committed together.
		PreparedStatement insertMysql = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;

		try {
			// 获取大数据连接
			bigDataStatement = getBigDataStatement(bigdataConId);
            // 获取mysql连接
			insertMysql = getMysqlStatement("insert into dau (startday,endday,timezone,serverid,channelid,platformid,dau,dad) "
					+ "values (?,?,"+timezone+",?,'0','0',?,?)");
            // 删除要刷新的日期
			insertMysql.addBatch("delete from dau where endday = '" + day + "' and serverid != '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");

			boolean first = true;
            // 12 次查询
			int countTime = MaxDayNums / SeqNum;
			// Window offset is i*5+j, covering 0 to 59; e.g. i=2, j=3 gives a window starting 13
			// days before the day.
			for (int i = 0; i < countTime; i++) {
				StringBuffer sql = new StringBuffer();
                //每条sql查数5天的合当天
				for (int j = 0; j < SeqNum; j++) {

					boolean f = (j == 0 ? true : false);

					String startday = DateUtil.getFewDaysAgoString(day, -(i *SeqNum+ j));

					// Windows starting before the opening date are left out of the union.
					if (DateUtil.isOpenedDate(startday)) {
						String viewSql = "select '" + startday + "',serverid,count(distinct userid), "
								+ "count(distinct deviceid) from dayuseractive " + "where dt >= '" + startday
								+ "' and dt <= '" + day + "' and timezone="+timezone+" group by serverid";
						// Only the first window of a round is written without the union-all
						// prefix.
						sql.append(f ? "" : " union all ").append(viewSql);
					}
				}
				// A round whose windows were all skipped sends no query.
				if (sql.length() > 0) {
                    bigDataResultSet = bigDataStatement.executeQuery(sql.toString());
					while (bigDataResultSet.next()) {
						// Columns: window start, fixed end day, server id, distinct users (dau),
						// distinct devices (dad).
						insertMysql.setString(1, bigDataResultSet.getString(1));
						insertMysql.setString(2, day);
						insertMysql.setString(3, bigDataResultSet.getString(2));
						insertMysql.setInt(4, bigDataResultSet.getInt(3));
						insertMysql.setInt(5, bigDataResultSet.getInt(4));
						insertMysql.addBatch();
					}
				}
			}
			insertMysql.executeBatch();
            insertMysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
			closeAllConnection(insertMysql, bigDataStatement, bigDataResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			Date day = DateUtil.getDay(args[0]);
			if (day != null) {
				Dau dau = new Dau();
				dau.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
