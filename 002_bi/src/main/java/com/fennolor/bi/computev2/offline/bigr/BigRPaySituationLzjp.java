/*
 * Computes the same per-player payment comparison as BigRPaySituation and writes it to the same
 * bigr_pay_situation table, keyed by day and timezone. The one difference is the day's total
 * spend, which adds the totalcashadd values from tduserinfo_kudu to the day's totalrolecash sums
 * before the bigRMoney threshold is applied. The date windows, the multi-timezone dt and eventtime
 * filters, the result column layout, the delete-then-batch write and getChange all work as in that
 * class. main runs the job for a day, statement id and timezone given on the command line.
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

public class BigRPaySituationLzjp extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement mysqlStmt = null;
		Statement hiveStmt = null;
		ResultSet rs = null;

		// A day that DateUtil.isOpenedDate rejects returns at once, before any statement is
		// opened.
		if (!DateUtil.isOpenedDate(day)) {
			return;
		}

		try {
			
			hiveStmt = getBigDataStatement(statementId);
			// Serves as the dt upper bound past day in multi-timezone mode; negative offsets below
			// give bounds before day.
			String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
			long dayEnd = TimeUtil.strToTimestamp(day+ " 23:59:59",timezone);
			// Starts that are not opened dates fall back to mOpenDate, and ends fall back to
			// 1900-01-01. A weekly window that ended before opening then matches no partitions,
			// provided its start is later than that date.
			String lastMonday13 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 13)) ? DateUtil.getLastMondayAndSunday(day, 13): mOpenDate;
			String lastSunday7 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 7)) ? DateUtil.getLastMondayAndSunday(day, 7) : "1900-01-01";
			String llastMonday6 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 6)) ? DateUtil.getLastMondayAndSunday(day, 6): mOpenDate;
			String llastSunday0 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day, 0)) ? DateUtil.getLastMondayAndSunday(day, 0) : "1900-01-01";

			// Starts of the 30-, 7- and 14-day windows ending at day; the 30-day window limits
			// candidates to players active in dayuseractive.
			String day29 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -29)) ? DateUtil.getFewDaysAgoString(day, -29) : mOpenDate;
			String day6 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -6)) ? DateUtil.getFewDaysAgoString(day, -6) : mOpenDate;
			String day13 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -13)) ? DateUtil.getFewDaysAgoString(day, -13) : mOpenDate;
			
			// Column used to count distinct paying days; it stays dt unless the multi-timezone
			// branch replaces it.
			String hiveParam = "dt";
			String timeConfition2;
			String timeConfition3;
			String timeConfition4;
			String timeConfition5;
			
			// 多时区适配
			if (is_multi_timezone.equals("true")) {

				// Here a paying day is the date of eventtime shifted by timezone hours, so counts
				// follow the requested zone rather than the dt partition.
				hiveParam = "substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'), "+ timezone+")" + " as string),1,10)";

				// The dt range is widened one day each way to cover every partition a local day
				// can touch. The eventtime bounds then trim it to the exact local window.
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
				// The upper dt bound is tomorrow, while the eventtime bound still ends at dayEnd
				// of day.
				timeConfition4 = " dt>='" + day6_2 + "' and dt<='" + tomorrow + "' and eventtime >= " + day6_time + " and eventtime <= "+ dayEnd +" ";

				String day13_2 = DateUtil.getFewDaysAgoString(day13, -1);
				long day13_time = TimeUtil.strToTimestamp(day13 + " 00:00:00",timezone);
				timeConfition5 = " dt>='" + day13_2 + "' and dt<='" + tomorrow + "' and eventtime >= " + day13_time + " and eventtime <= "+ dayEnd +" ";
				
			} else {
				// Single-timezone windows are inclusive dt ranges with no eventtime check.
				timeConfition2 = " dt>='" + lastMonday13 + "' and dt<='" + lastSunday7 + "' ";
				timeConfition3 = " dt>='" + llastMonday6 + "' and dt<='" + llastSunday0 + "' ";
				timeConfition4 = " dt>='" + day6 + "' and dt<='" + day + "' ";
				timeConfition5 = " dt>='" + day13 + "' and dt<='" + day + "' ";
			}

			// The day's total per player is the rounded totalrolecash sum for day plus
			// totalcashadd from every tduserinfo_kudu row with a non-empty zluserid, which is
			// matched as userid. For example, 3000 plus 2500 gives 5500, which qualifies when
			// bigRMoney is at most 5500. The inner join with the channel subquery still needs a
			// totalrolecash row on day, so a player found only in tduserinfo_kudu is dropped.
			StringBuilder sb = new StringBuilder();
			// Columns by position: 1 userid, 2 channel, 3 combined total. Columns 4-6 hold the
			// sum, paying days and count for lastMonday13..lastSunday7, and 7-9 the same for
			// llastMonday6..llastSunday0. Columns 10-11 are 2 if the player paid in the 7- or
			// 14-day window, else 1, and 12-13 give the 7-day sum and paying days.
			sb.append("select distinct a.userid, a.channel, a.qian, IFNULL(b.qian,0), IFNULL(b.ri,0), IFNULL(b.ci,0), IFNULL(c.qian2,0), IFNULL(c.ri2,0),IFNULL(c.ci2,0), (case when d.userid is null then 1 else 2 end), (case when e.userid is null then 1 else 2 end), d.qian, d.ri from ")
			.append("(select distinct a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from (select userid, sum(qian) as qian from "
					+ " (select userid, round(sum(totalcash)) qian from totalrolecash where dt='" + day + "' and timezone = "+ timezone +" group by userid "
					+ "union all select zluserid as userid, totalcashadd as qian from tduserinfo_kudu where zluserid != '')a group by userid having sum(qian)>="
							+ bigRMoney
							+ ") a inner join (select distinct userid,channel from (select userid,first_value(channel) over (partition by userid order by lastday desc)"
							+ " as channel from totalrolecash where dt='" + day + "' and timezone = "+ timezone +") a)b  on a.userid=b.userid ");
			// With selfSupport set to "1", players found in specuser since mOpenDate are filtered
			// out.
			if(selfSupport.equals("1")){
				sb.append(" left outer join (select distinct userid from specuser where dt>='"+ mOpenDate +"') c on a.userid=c.userid where c.userid is null ");
			}
			// Each aggregate excludes the notinaddtype values when that list is non-empty. The
			// left outer joins keep players who made no payments in a window.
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
			// Clears this day and timezone first, so that a rerun overwrites the earlier rows.
			mysqlStmt.execute("delete from bigr_pay_situation where day = '" + day + "' and timezone="+timezone+"");

			while (rs.next()) {
				String userid = rs.getString(1);
				// qian is the combined total from column 3; ci2 and ci3 take the paying-day counts
				// from columns 8 and 5.
				int qian = rs.getInt(3);
				int qian2 = rs.getInt(7);
				int qian3 = rs.getInt(4);
				int ci2 = rs.getInt(8);
				int ci3 = rs.getInt(5);
				// 大R玩家: 总充>=bigRMoney；超级R玩家: 总充>superRMoney
				if (qian < bigRMoney) {
					continue;
				}
				// With bigRMoney 5000 and superRMoney 20000, a total of 5000 is category 1, 20001
				// is category 2, and anything below 5000 was already skipped.
				int category = qian > superRMoney ? 2 : 1;
				mysqlStmt.setString(1, day);
				mysqlStmt.setString(2, userid);
				mysqlStmt.setString(3, rs.getString(2));
				mysqlStmt.setInt(4, category);
				// The "last" values come from the llastMonday6 window and the "lastlast" values
				// from the lastMonday13 window, and the change columns are their ratio.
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
				// A player with no 7-day payments has NULL in columns 12 and 13, and getInt turns
				// that into 0.
				mysqlStmt.setInt(15, rs.getInt(12));
				mysqlStmt.setInt(16, rs.getInt(13));
				mysqlStmt.addBatch();
			}
			// The whole batch is executed and then committed in one step once all rows are added.
			mysqlStmt.executeBatch();
			mysqlStmt.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			// The result set and both statements are closed on success and on failure.
			closeAllConnection(mysqlStmt, hiveStmt, rs);
		}
	}

	/**
	 * Gives qian1 / qian2 as a float only when both values are positive, and 0 otherwise. For
	 * example, 5 and 4 give 1.25, and 5 and 0 give 0.
	 */
	public float getChange(int qian1, int qian2) {
		float change = 0;
		if (qian1 > 0 && qian2 > 0) {
			change = (float) qian1 / qian2;
		}
		return change;
	}

	/**
	 * Starts the job only when exactly three arguments are given and the first parses as a day;
	 * otherwise nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3
				&& DateUtil.getDay(args[0]) != null) {
			new BigRPaySituationLzjp().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
