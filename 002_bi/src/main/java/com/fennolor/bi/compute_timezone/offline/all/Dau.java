/*
 * Computes active-user and active-device counts for windows that end on a given day, with one
 * window per start date at offsets 0 to -59, for one timezone offset, and stores them in MySQL.
 * selectAndInsertMysql builds union-all queries over dayuseractive in groups of five start dates
 * and runs each group on the big-data connection. It adds one dau row per result to a batch that
 * first deletes the day's existing totals rows, then runs and commits the batch once at the end.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dau extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * With SeqNum this gives 60 / 5 = 12 groups of queries, covering offsets 0 through -59.
	 */
	private static final int MaxDayNums = 60;
	private static final int SeqNum = 5;

	@Override
	public void selectAndInsertMysql(String day, String hiveDbName, String sOffset) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveDbName, sOffset);
		TimeUtil time = new TimeUtil();
		// Normalised because it is spliced into both statements as a numeric literal; a
		// non-numeric value throws before any connection is opened.
		sOffset = new BigDecimal(sOffset.trim()).toPlainString();
		PreparedStatement insertPreStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet = null;
		try {
			bigdataStatement = getBigDataStatement(hiveDbName);
			insertPreStatement = getMysqlStatement("insert into dau (startday,endday,timezone,serverid,channelid,platformid,dau,dad) values (?,?," + sOffset + ",?,?,?,?,?)");
			// Matches on endday only, so every startday row for this day and offset is cleared
			// before the new rows are inserted.
			insertPreStatement.addBatch("delete from dau where endday = '" + day
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + sOffset + "");
			int indexSet = 1;
			int index = MaxDayNums / SeqNum;
			for (int j = 0; j < index; j++) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < SeqNum; i++) {
					boolean unionFlag = i == 0 ? true : false;
					// For j = 2, i = 3 the offset is -13; that date string is selected back as a
					// literal and becomes the row's startday.
					String sTime = DateUtil.getFewDaysAgoString(day, -(j * SeqNum + i));
					// A date rejected by DateUtil.isOpenedDate adds no subquery, and a group that
					// ends up empty is not queried at all.
					if (DateUtil.isOpenedDate(sTime)) {
						String sql = "select '" + sTime
								+ "', count(distinct userid), count(distinct deviceid) from dayuseractive where dt >= '"
								+ sTime + "' and dt <= '" + day + "' and timezone="+ sOffset + "";
						sb.append(unionFlag ? "" : " union all ").append(sql);
					}
				}
				if (sb.length() > 0) {
					bigdataResultSet = bigdataStatement.executeQuery(sb.toString());
					while (bigdataResultSet.next()) {
						// Column 1 is the start-date literal, column 2 the distinct users stored
						// as dau, and column 3 the distinct devices stored as dad.
						insertPreStatement.setString(1, bigdataResultSet.getString(1));
						insertPreStatement.setString(2, day);
						insertPreStatement.setString(3, "0");
						insertPreStatement.setString(4, "0");
						insertPreStatement.setString(5, "0");
						insertPreStatement.setInt(6, bigdataResultSet.getInt(2));
						insertPreStatement.setInt(7, bigdataResultSet.getInt(3));
						insertPreStatement.addBatch();
						indexSet = 1;
					}
				}
			}

			// The batch executes only after all twelve groups are read, so a failing query leaves
			// MySQL untouched.
			insertPreStatement.executeBatch();
			insertPreStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(insertPreStatement, bigdataStatement, bigdataResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new Dau().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
