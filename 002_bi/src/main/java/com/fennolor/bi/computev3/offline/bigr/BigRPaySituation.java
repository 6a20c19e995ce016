/*
 * Computes, for each big spender active in the last 30 days, how their recharge differs between
 * two earlier periods and whether they paid recently. It writes one row per user to
 * bigr_pay_situation for the given day and timezone. Date windows are derived first and turned
 * into addcash filters, which differ in multi-timezone mode. A single big-data query then joins
 * the qualifying users to per-window amounts, pay-day counts, pay counts and 7- and 14-day payment
 * flags. Each row is categorised, ratios come from getChange, and the batch deletes the day's old
 * rows before the inserts.
 */
package com.fennolor.bi.computev3.offline.bigr;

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

	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// With timezone inlined there are 14 placeholders, from day at index 1 to lastlastpaycount
		// at 14.
		final String sqlInsert = "insert into bigr_pay_situation (day, timezone, userid, channelid, category, lastpayday, lastlastpayday, paychange, lastqian, lastlastqian, qianchange, sevennotpay, fourteennotpay, lastpaycount, lastlastpaycount) values "
				+ "(?,"
				+ timezone
				+ ",?,?,?,?,?,?,?,?,?,?,?,?,?)";
		final String sqlDel = ("delete from bigr_pay_situation where day = '"
				+ day + "' and timezone=" + timezone + "");
		PreparedStatement sqlInsertPS = null;
		Statement statement = null;
		ResultSet rs = null;
		if (DateUtil.isOpenedDate(day)) {
			try {
				statement = this.getBigDataStatement(statementId);
				String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
				long max7 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// Period one uses DateUtil.getLastMondayAndSunday offsets 13 and 7, and period two
				// uses 6 and 0. A start that is not an opened date falls back to mOpenDate, and an
				// end falls back to 1900-01-01.
				String startday1 = DateUtil.isOpenedDate(DateUtil
						.getLastMondayAndSunday(day, 13)) ? DateUtil
						.getLastMondayAndSunday(day, 13) : this.mOpenDate;
				String endday1 = DateUtil.isOpenedDate(DateUtil
						.getLastMondayAndSunday(day, 7)) ? DateUtil
						.getLastMondayAndSunday(day, 7) : "1900-01-01";
				String startday2 = DateUtil.isOpenedDate(DateUtil
						.getLastMondayAndSunday(day, 6)) ? DateUtil
						.getLastMondayAndSunday(day, 6) : this.mOpenDate;
				String endday2 = DateUtil.isOpenedDate(DateUtil
						.getLastMondayAndSunday(day, 0)) ? DateUtil
						.getLastMondayAndSunday(day, 0) : "1900-01-01";
				// dayactive, start7 and start14 sit at offsets -29, -6 and -13 from day; each is
				// replaced by mOpenDate when it is not an opened date.
				String dayactive = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -29)) ? DateUtil.getFewDaysAgoString(day, -29) : this.mOpenDate;
				String start7 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -6)) ? DateUtil.getFewDaysAgoString(day, -6) : this.mOpenDate;
				String start14 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, -13)) ? DateUtil.getFewDaysAgoString(day, -13) : this.mOpenDate;
				String ext1,ext2,ext3,ext4;
				// In multi-timezone mode each window's dt range is widened by one day on each
				// side, and eventtime is bounded by the window's first and last local second in
				// timezone; ext3 and ext4 both end at the last second of day.
				if(is_multi_timezone.equals("true")){
					String startt1 = DateUtil.getFewDaysAgoString(startday1, -1);
					String endt1 = DateUtil.getFewDaysAgoString(endday1, 1);
					long minw1 = TimeUtil.strToTimestamp(startday1 + " 00:00:00", timezone);
					long maxw1 = TimeUtil.strToTimestamp(endday1 + " 23:59:59", timezone);
					ext1 = " dt>='"+startt1+"' and dt<='"+endt1+"' and eventtime >= "+minw1+" and eventtime <= "+maxw1+" ";
					String startt2 = DateUtil.getFewDaysAgoString(startday2, -1);
					String endt2 = DateUtil.getFewDaysAgoString(endday2, 1);
					long minw2 = TimeUtil.strToTimestamp(startday2 + " 00:00:00", timezone);
					long maxw2 = TimeUtil.strToTimestamp(endday2 + " 23:59:59", timezone);
					ext2 = " dt>='"+startt2+"' and dt<='"+endt2+"' and eventtime >= "+minw2+" and eventtime <= "+maxw2+" ";
					String starta1 = DateUtil.getFewDaysAgoString(start7, -1);
					long mind1 = TimeUtil.strToTimestamp(start7 + " 00:00:00", timezone);
					ext3 = " dt>='"+starta1+"' and dt<='"+dayAfter+"' and eventtime >= "+mind1+" and eventtime <= "+max7+" ";
					String starta2 = DateUtil.getFewDaysAgoString(start14, -1);
					long mind2 = TimeUtil.strToTimestamp(start14 + " 00:00:00", timezone);
					ext4 = " dt>='"+starta2+"' and dt<='"+dayAfter+"' and eventtime >= "+mind2+" and eventtime <= "+max7+" ";
				}else{
					ext1 = " dt>='" + startday1  + "' and dt<='" + endday1 + "' ";
					ext2 = " dt>='" + startday2 + "' and dt<='" + endday2 + "' ";
					ext3 = " dt>='" + start7 + "' and dt<='" + day + "' ";
					ext4 = " dt>='" + start14 + "' and dt<='" + day + "' ";
				}
				StringBuilder sb = new StringBuilder();
				// a是累计充值达到bigRMoney且近30天活跃的玩家
				// b、c是两个统计周期内的充值
				// d是近7天有付费的玩家
				// e是近14天有付费的玩家
				sb.append("select distinct a.userid,a.channel,a.qian,IFNULL(b.qian,0),IFNULL(b.ri,0),IFNULL(b.ci,0),IFNULL(c.qian2,0),IFNULL(c.ri2,0),IFNULL(c.ci2,0),(case when d.userid is null then 1 else 2 end),(case when e.userid is null then 1 else 2 end) from ");
				sb.append("(select distinct a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from (select userid,round(sum(totalcash)) qian from totalrolecash where dt='" + day + "' and timezone = " + timezone + " group by userid having round(sum(totalcash))>=" + bigRMoney + ") a inner join ");
				// Each user's channel is taken from the totalrolecash row with the latest lastday.
				sb.append("(select distinct userid,channel from (select userid,first_value(channel) over (partition by userid order by lastday desc) as channel from totalrolecash where dt='" + day + "' and timezone = " + timezone + ") a)b  on a.userid=b.userid ");
				// When selfSupport is "1", users listed in specuser since mOpenDate are dropped by
				// the anti-join.
				if (selfSupport.equals("1")) {
					sb.append(" left outer join (select distinct userid from specuser where dt>='"+ this.mOpenDate + "') c on a.userid=c.userid where c.userid is null ");
				}
				// Only users with a dayuseractive row between dayactive and day are kept.
				sb.append(") a join (select distinct userid from dayuseractive where dt>='"+ dayactive + "' and dt<='" + day + "' and timezone = " + timezone + ") b on a.userid=b.userid) ");
				// When notinaddtype is not empty, its add types are excluded in the same way from
				// all four addcash subqueries.
				sb.append("a left outer join (select userid,round(sum(cashadd)) qian,count(distinct dt) ri,count(userid) ci from addcash where "+ext1+" " + (StringUtil.isEmpty(notinaddtype)?"":("and addtype not in (" + notinaddtype + ")")) + " group by userid) b on a.userid=b.userid ");
				sb.append("left outer join (select userid,round(sum(cashadd)) qian2,count(distinct dt) ri2,count(userid) ci2 from addcash where "+ext2+" " + (StringUtil.isEmpty(notinaddtype)?"":("and addtype not in (" + notinaddtype + ")")) + " group by userid) c on a.userid=c.userid ");
				sb.append("left outer join (select distinct userid from addcash where "+ext3+" "+ (StringUtil.isEmpty(notinaddtype)?"":("and addtype not in (" + notinaddtype + ")"))+") d on a.userid=d.userid ");
				sb.append("left outer join (select distinct userid from addcash where "+ext4+" "+ (StringUtil.isEmpty(notinaddtype)?"":("and addtype not in (" + notinaddtype + ")"))+") e on a.userid=e.userid");
				rs = statement.executeQuery(sb.toString());
				sqlInsertPS = this.getMysqlStatement(sqlInsert);
				sqlInsertPS.addBatch(sqlDel);
				while (rs.next()) {
					String userid = rs.getString(1);
					int qian = rs.getInt(3);// 总累计充值
					int pay2 = rs.getInt(7);// 上上期
					int pay1 = rs.getInt(4);// 上期
					int pay2c = rs.getInt(8);// 上上期天数
					int pay1c = rs.getInt(5);// 上期天数
					// Rows under bigRMoney are skipped; a total strictly above superRMoney is
					// category 2, otherwise category 1.
					if (qian < bigRMoney) {
						continue;
					}
					int category;
					if (qian > superRMoney) {
						category = 2;
					} else {
						category = 1;
					}
					sqlInsertPS.setString(1, day);
					sqlInsertPS.setString(2, userid);
					sqlInsertPS.setInt(3, rs.getInt(2));//channelid
					sqlInsertPS.setInt(4, category);
					// Period two feeds the last columns and period one the lastlast columns. Index
					// 5 gets period-two pay days and index 6 period-one pay days, and paychange is
					// their ratio.
					sqlInsertPS.setInt(5, pay2c);
					sqlInsertPS.setInt(6, pay1c);
					sqlInsertPS.setFloat(7, getChange(pay2c, pay1c));
					sqlInsertPS.setInt(8, pay2);
					sqlInsertPS.setInt(9, pay1);
					// qianchange divides the period-two amount by the period-one amount; for
					// example, 600 and 400 give 1.5.
					sqlInsertPS.setFloat(10, getChange(pay2, pay1));
					// Indices 11 and 12 take the 7- and 14-day flags; indices 13 and 14 take the
					// period-two and period-one pay counts.
					sqlInsertPS.setInt(11, rs.getInt(10));
					sqlInsertPS.setInt(12, rs.getInt(11));
					sqlInsertPS.setInt(13, rs.getInt(9));
					sqlInsertPS.setInt(14, rs.getInt(6));
					sqlInsertPS.addBatch();
				}
				sqlInsertPS.executeBatch();
				sqlInsertPS.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			} finally {
				closeAllConnection(sqlInsertPS, statement, rs);
			}
		}
	}

	/**
	 * Applies the same fraction rule as getPercent: getChange(6, 4) is 1.5. It returns 0 when
	 * either value is 0 or negative, which covers a user with no payments in one period.
	 */
	public float getChange(int num1, int num2) {
		float result = 0;
		if (num1 > 0 && num2 > 0) {
			result = (float) num1 / num2;
		}
		return result;
	}

	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay accepts; otherwise it
	 * does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new BigRPaySituation().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
