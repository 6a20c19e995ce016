/*
 * Aggregates currency spending for the given local day by platform, currency type, reason, param
 * and ten-level role band, and writes one MySQL row per group. Rows are first read from currency
 * partitions one day either side of day and then trimmed by eventtime to the local day. The old
 * rows for the day are deleted in the same batch as the new inserts, and a single commit makes
 * both visible.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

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

/**
 * 10级
 * @Package com.fennolor.bi.compute_timezone.offline.platform
 *
 */
public class MallStatistics10Level extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Rejects a non-numeric timezone before it is placed into the insert template and used for
        // the time bounds.
        checkTimezone(timezone);
        TimeUtil timer = new TimeUtil();

		PreparedStatement insert_ps = null;
		Statement select_bd_stmt = null;
		ResultSet select_bd_rst = null;
        // A one-day margin on dt partitions covers events of the local day that were stored under
        // a neighbouring partition.
        String start_day = DateUtil.getFewDaysAgoString(day, -1);
        String end_day = DateUtil.getFewDaysAgoString(day, +1);

        // The local day's start and end in the given timezone. They bound eventtime inclusively.
        long start_time = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
			select_bd_stmt = getBigDataStatement(statementId);
			// "changenum < 0" keeps only spending; "param !=''" drops rows without a param. The
			// level expression groups roles into tens: levels 1–10 give 0, 11–20 give 1, and level
			// 25 gives floor(24/10) = 2.
			String bigdata_sql = "select platform,currencytype,reason,param,floor((rolelevel - 1)/10) as level,sum(changenum),count(logid),count(distinct roleid) from currency where dt >= '"
					+ start_day
					+ "' and dt<='"
					+ end_day
					+ "' and eventtime >="+start_time+" and eventtime <="+end_time+" and changenum < 0  and param !='' " +
					"group by platform,currencytype,reason,param,level";

			select_bd_rst = select_bd_stmt.executeQuery(bigdata_sql);
			String insert_sql = "insert into mall_statistics_10_level (day,timezone,platformid,currencytype,reason,param,rolelevel,sumchangenum,times,rolenum) values (?,"
					+ timezone + ",?,?,?,?,?,?,?,?)";
			insert_ps = getMysqlStatement(insert_sql);

            String delete_exist_data = "delete from mall_statistics_10_level where day = '"
                    + day
                    + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"";

            // Queued ahead of the inserts so a rerun for the same day and timezone replaces the
            // earlier rows.
            insert_ps.addBatch(delete_exist_data);

			// Every row is stamped with the start of day as parsed by DateUtil.getDay.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(select_bd_rst.next()){
				insert_ps.setTimestamp(1, ts);
				insert_ps.setString(2, select_bd_rst.getString(1));
				insert_ps.setInt(3, select_bd_rst.getInt(2));
                insert_ps.setInt(4, select_bd_rst.getInt(3));
                // param is read as a long, so non-numeric param values cannot be stored through
                // this column.
                insert_ps.setLong(5, select_bd_rst.getLong(4));
                // Column 5 is the ten-level band index, not a raw role level.
                insert_ps.setInt(6, select_bd_rst.getInt(5));
				// The sum of negative changes, so this total is zero or below.
				insert_ps.setLong(7, select_bd_rst.getLong(6));
				insert_ps.setInt(8, select_bd_rst.getInt(7));
                insert_ps.setInt(9, select_bd_rst.getInt(8));
				insert_ps.addBatch();
			}

			insert_ps.executeBatch();
			// The delete and the inserts become visible together at this commit.
			insert_ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(insert_ps, select_bd_stmt, select_bd_rst);
		}
	}
	//timezone is used as a numeric value in the queries
	private static void checkTimezone(String timezone) {
		// NumberFormatException for unparseable text is the only effect of this line.
		new BigDecimal(timezone);
	}

	/**
	 * Works only with exactly three arguments and a first argument that DateUtil.getDay turns into
	 * a date.
	 */
	public static void main(String[] args) throws Exception {
		//args[0] day
		//args[1] statement id
		//args[2] timezone
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            MallStatistics10Level t = new MallStatistics10Level();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
