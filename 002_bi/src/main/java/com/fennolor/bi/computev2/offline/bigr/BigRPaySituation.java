/*
 * Builds, for one day and timezone, a per-player comparison of recent payments among high spenders
 * and stores it in bigr_pay_situation. selectAndInsertMysql derives several date windows from the
 * day and turns them into dt filters, or dt plus eventtime filters in multi-timezone mode. It runs
 * one big-data query that joins the day's top spenders with payment aggregates for each window. It
 * then replaces that day's MySQL rows with one batched insert per qualifying player, using
 * getChange for the ratio columns. The thresholds, flags and open date it relies on are inherited
 * SQLBase fields.
 */
package com.fennolor.bi.computev2.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigRPaySituation extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStmt = null;
		Statement hiveStmt = null;
		ResultSet rs = null;

		// A day that DateUtil.isOpenedDate rejects is skipped without touching either database.
		if (!DateUtil.isOpenedDate(day)) {
			return;
		}

		try {
			
			hiveStmt = getBigDataStatement(statementId);
			// Used as a dt upper bound past day, so an offset of 1 lands after day, while the
			// negative offsets below serve as lower bounds before day.
			String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
			long dayEnd = TimeUtil.strToTimestamp(day+ " 23:59:59",timezone);
			// A window bound that is not an opened date is clamped: a start falls back to
			// mOpenDate and an end to 1900-01-01. A window whose end is not opened therefore
			// selects no partitions, as long as its start is later than 1900-01-01.
			String lastMonday13 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 13)) ? DateUtil.getLastMondayAndSunday(day, 13): mOpenDate;
			String lastSunday7 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 7)) ? DateUtil.getLastMondayAndSunday(day, 7) : "1900-01-01";
			String llastMonday6 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 6)) ? DateUtil.getLastMondayAndSunday(day, 6): mOpenDate;
			String llastSunday0 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 0)) ? DateUtil.getLastMondayAndSunday(day, 0) : "1900-01-01";

			// Starts of the trailing windows that end at day: day29 gives 30 days, day6 gives 7
			// and day13 gives 14, each counted inclusively and clamped to mOpenDate.
			String day29 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -29)) ? DateUtil.getFewDaysAgoString(day, -29) : mOpenDate;
			String day6 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -6)) ? DateUtil.getFewDaysAgoString(day, -6) : mOpenDate;
			String day13 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -13)) ? DateUtil.getFewDaysAgoString(day, -13) : mOpenDate;
			
			// Expression counted with count(distinct ...) to get a player's number of paying days;
			// by default it is the dt partition itself.
			String hiveParam = "dt";
			String timeConfition2;
			String timeConfition3;
			String timeConfition4;
			String timeConfition5;
			
			// 多时区适配
			if (is_multi_timezone.equals("true")) {

				// In multi-timezone mode a paying day is the date of eventtime shifted by timezone
				// hours, so day counts follow the requested zone rather than the partition date.
				hiveParam = "substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'), "+ timezone+")" + " as string),1,10)";

				// Each window widens its dt partition range by one day on both sides, because a
				// local day can spread into neighbouring partitions. It then pins eventtime to the
				// exact local start and end of the window.
				String lastMonday13_2 = DateUtil.getFewDaysAgoString(lastMonday13, -1);
				String lastSunday7_2 = DateUtil.getFewDaysAgoString(lastSunday7, 1);
				long lastMonday_time = TimeUtil.strToTimestamp(lastMonday13 + " 00:00:00",timezone);
				long lastSunday_time = TimeUtil.strToTimestamp(lastSunday7 + " 23:59:59",timezone);
				timeConfition2 = " dt>='" + lastMonday13_2 + "' and dt<='" + lastSunday7_2 + "' and eventtime >= " + lastMonday_time + " and eventtime <= "+ lastSunday_time +" ";

				String llastMonday6_2 = DateUtil.getFewDaysAgoString(llastMonday6, -1);
				String llastSunday0_2 = DateUtil.getFewDaysAgoString(llastSunday0, 1);
				long llastMonday_time = TimeUtil.strToTimestamp(llastMonday6 + " 00:00:00",timezone);
				long llastSunday_time = TimeUtil.strToTimestamp(llastSunday0 + " 23:59:59",timezone);
				timeConfition3 = " dt>='" + llastMonday6_2 + "' and dt<='" + llastSunday0_2 + "' and eventtime >= " + llastMonday_time + " and eventtime <= "+ llastSunday_time +" ";

				String day6_2 = DateUtil.getFewDaysAgoString(day6, -1);
				long day6_time = TimeUtil.strToTimestamp(day6 + " 00:00:00",timezone);
				// The upper dt bound is tomorrow, not day. The eventtime upper bound still ends
				// at dayEnd, the local 23:59:59 of day.
				timeConfition4 = " dt>='" + day6_2 + "' and dt<='" + tomorrow + "' and eventtime >= " + day6_time + " and eventtime <= "+ dayEnd +" ";

				String day13_2 = DateUtil.getFewDaysAgoString(day13, -1);
				long day13_time = TimeUtil.strToTimestamp(day13 + " 00:00:00",timezone);
				timeConfition5 = " dt>='" + day13_2 + "' and dt<='" + tomorrow + "' and eventtime >= " + day13_time + " and eventtime <= "+ dayEnd +" ";
				
			} else {
				// Without multi-timezone support every window is a plain inclusive dt range.
				timeConfition2 = " dt>='" + lastMonday13 + "' and dt<='" + lastSunday7 + "' ";
				timeConfition3 = " dt>='" + llastMonday6 + "' and dt<='" + llastSunday0 + "' ";
				timeConfition4 = " dt>='" + day6 + "' and dt<='" + day + "' ";
				timeConfition5 = " dt>='" + day13 + "' and dt<='" + day + "' ";
			}

			StringBuilder sb = new StringBuilder();
			// Result columns by position: 1 userid, 2 channel, 3 total paid on day. Columns 4-6
			// give the sum, paying days and payment count in the lastMonday13..lastSunday7 window,
			// and 7-9 give the same for llastMonday6..llastSunday0. Columns 10 and 11 are 2 when
			// the player paid in the 7-day or 14-day window, else 1. Columns 12-13 give the sum
			// and paying days in the 7-day window. A candidate needs a rounded total of at least
			// bigRMoney on day, takes its channel from the row with the latest lastday, and must
			// appear in dayuseractive within the 30-day window.
			sb.append("select distinct a.userid, a.channel, a.qian, IFNULL(b.qian,0), IFNULL(b.ri,0), IFNULL(b.ci,0), IFNULL(c.qian2,0), IFNULL(c.ri2,0),IFNULL(c.ci2,0), (case when d.userid is null then 1 else 2 end), (case when e.userid is null then 1 else 2 end), d.qian, d.ri from ")
			.append("(select distinct a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from (select userid,round(sum(totalcash)) qian from totalrolecash where dt='"
							+ day + "' and timezone = "+ timezone +" group by userid having round(sum(totalcash))>="
							+ bigRMoney
							+ ") a inner join (select distinct userid,channel from (select userid,first_value(channel) over (partition by userid order by lastday desc)"
							+ " as channel from totalrolecash where dt='" + day + "' and timezone = "+ timezone +") a)b  on a.userid=b.userid ");
			// When selfSupport is "1", players listed in specuser since mOpenDate are removed
			// through the left join kept only where no match exists.
			if(selfSupport.equals("1")){
				sb.append(" left outer join (select distinct userid from specuser where dt>='"+ mOpenDate +"') c on a.userid=c.userid where c.userid is null ");
			}
			// Each payment aggregate leaves out the addtype values in notinaddtype when that list
			// is non-empty. The left outer joins keep players with no payments in a window.
			sb.append(") a join "
					+ "(select distinct userid from dayuseractive where dt>='"+ day29 +"' and dt<='"+ day +"' and timezone = "+ timezone +") b on a.userid=b.userid"
					+ ") a "
					+ "left outer join "
					+ "(select userid,round(sum(cashadd)) qian,count(distinct " + hiveParam
					+ ") ri,count(userid) ci from addcash where " + timeConfition2 + " "
							+ (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")")
							+ " group by userid) b on a.userid=b.userid left outer join "
							+ "(select userid,round(sum(cashadd)) qian2,count(distinct "+ hiveParam
							+ ") ri2,count(userid) ci2 from addcash where " + timeConfition3 + " "
									+ (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")")
									+ " group by userid) c on a.userid=c.userid "
									+ "left outer join (select userid, round(sum(cashadd)) qian, count(distinct "+ hiveParam +") ri from addcash where "+ timeConfition4 + " "
											+ (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")")
											+ " group by userid) d on a.userid=d.userid "
											+ "left outer join (select distinct userid from addcash where "+ timeConfition5 + " "
											+ (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")") +") e on a.userid=e.userid");

			rs = hiveStmt.executeQuery(sb.toString());

			mysqlStmt = getMysqlStatement(
							"insert into bigr_pay_situation (day, timezone, userid, channel, category, lastpayday, lastlastpayday, paychange, lastqian, lastlastqian, qianchange, sevennotpay, fourteennotpay, lastpaycount, lastlastpaycount, sevenqian, sevenpayday) values (?,"+ timezone +",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Rows already stored for this day and timezone are deleted before the new batch, so
			// rerunning a day replaces its rows instead of duplicating them.
			mysqlStmt.execute("delete from bigr_pay_situation where day = '" + day + "' and timezone="+timezone+"");

			while (rs.next()) {
				String userid = rs.getString(1);
				// ci2 reads column 8 and ci3 column 5, the paying-day counts of the two weekly
				// windows; qian2 and qian3 are the matching sums.
				int qian = rs.getInt(3);
				int qian2 = rs.getInt(7);
				int qian3 = rs.getInt(4);
				int ci2 = rs.getInt(8);
				int ci3 = rs.getInt(5);
				// 大R玩家: 总充>=bigRMoney；超级R玩家: 总充>superRMoney
				if (qian < bigRMoney) {
					continue;
				}
				// With bigRMoney 5000 and superRMoney 20000, a total of 4999 is skipped, 20000 is
				// category 1 and 20001 is category 2.
				int category = qian > superRMoney ? 2 : 1;
				mysqlStmt.setString(1, day);
				mysqlStmt.setString(2, userid);
				mysqlStmt.setString(3, rs.getString(2));
				mysqlStmt.setInt(4, category);
				// The "last" columns take the llastMonday6 window and the "lastlast" columns take
				// the lastMonday13 window. Each change column divides the former by the latter.
				mysqlStmt.setInt(5, ci2);
				mysqlStmt.setInt(6, ci3);
				mysqlStmt.setFloat(7, getChange(ci2, ci3));
				mysqlStmt.setInt(8, qian2);
				mysqlStmt.setInt(9, qian3);
				mysqlStmt.setFloat(10, getChange(qian2, qian3));
				mysqlStmt.setInt(11, rs.getInt(10));
				mysqlStmt.setInt(12, rs.getInt(11));
				mysqlStmt.setInt(13, rs.getInt(9));
				mysqlStmt.setInt(14, rs.getInt(6));
				// Columns 12 and 13 have no IFNULL, so a player without payments in the 7-day
				// window gets 0 here, since getInt returns 0 for SQL NULL.
				mysqlStmt.setInt(15, rs.getInt(12));
				mysqlStmt.setInt(16, rs.getInt(13));
				mysqlStmt.addBatch();
			}
			// All inserts go out as one batch and are committed together after the loop.
			mysqlStmt.executeBatch();
			mysqlStmt.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			// The statements and result set are released whether the run completes or throws.
			closeAllConnection(mysqlStmt, hiveStmt, rs);
		}
	}

	/**
	 * Returns qian1 divided by qian2 when both are positive, else 0, so it never divides by zero.
	 * For example (3, 2) gives 1.5, while (3, 0) and (0, 2) give 0.
	 */
	public float getChange(int qian1, int qian2) {
		float change = 0;
		if (qian1 > 0 && qian2 > 0) {
			change = (float) qian1 / qian2;
		}
		return change;
	}

	/**
	 * Runs only with exactly three arguments (day, statement id, timezone) and a day that
	 * DateUtil.getDay can parse; any other input exits without output.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3
				&& DateUtil.getDay(args[0]) != null) {
			new BigRPaySituation().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
