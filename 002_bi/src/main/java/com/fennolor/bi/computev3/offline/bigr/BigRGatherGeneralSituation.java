/*
 * Aggregates the bigr_base_message rows for one day and timezone into per-channel, per-category
 * summary rows in bigr_total_situation. One read query counts all users, users in a login window
 * and users whose last login equals day, and sums the same-day users' dayqian, joined with the
 * channel's total_cash. A second query finds users absent from the previous day's rows; their
 * count and dayqian sum go into a map keyed "channel_category". Each summary row picks up its
 * new-user figures from that map and computes ratios with getPercent. The batch then deletes the
 * day's old rows before inserting.
 */
package com.fennolor.bi.computev3.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.NewUserNumAndQian;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigRGatherGeneralSituation extends SQLBase {

	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// With timezone inlined there are 12 placeholders, starting with day at index 1.
		final String sqlInsert = "insert into bigr_total_situation (day, timezone, channelid, category, totalusernumber, "
				+ "thirtydayusernumber, dayactiveusernumber, userpercent, newusernumber, "
				+ "newuserqian, activeuserqian, newuserqianpercent, activeuserqianpercent) values "
				+ "(?,"
				+ timezone
				+ ",?,?,?,?,?,?,?,?,?,?,?)";
		final String sqlDel = ("delete from bigr_total_situation where day = '"
				+ day + "' and timezone = " + timezone + "");
		PreparedStatement sqlInsertPS = null;
		PreparedStatement mysqlRead = null;
		PreparedStatement mysqlReadNew = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet rsNew = null;

		if (DateUtil.isOpenedDate(day)) {
			try {
				statement = this.getBigDataStatement(statementId);
				// The login window's lower bound is day30 (DateUtil offset -29 from day), or
				// mOpenDate when day30 is not an opened date.
				String day30 = DateUtil.getFewDaysAgoString(day, -29);
				StringBuilder sqlTotal = new StringBuilder();
				// Columns: 1 channelid, 2 category, 3 distinct users, 4 users whose maxlgdt falls
				// in the window, 5 users whose maxlgdt equals day, 6 their summed dayqian, 7 the
				// channel's rounded total_cash; absent joins read as 0.
				sqlTotal.append("select distinct a.channelid, a.category, a.usernumber, IFNULL(b.usernumber,0), IFNULL(c.usernumber,0), IFNULL(c.qian,0), IFNULL(e.qian, 0) ");
				sqlTotal.append("from (select channelid,category,count(distinct userid) usernumber from bigr_base_message  where day='"
								+ day + "' and timezone = " + timezone+ " group by channelid,category) a ");
				sqlTotal.append("left outer join (select channelid,category, count(userid) usernumber from bigr_base_message where day='"
								+ day+ "' and timezone = "
								+ timezone
								+ " and maxlgdt>='"
								+ (DateUtil.isOpenedDate(day30) ? day30
										: this.mOpenDate)
								+ "' and maxlgdt<='"
								+ day
								+ "' group by channelid,category) b on a.channelid=b.channelid and a.category=b.category ");
				sqlTotal.append("left outer join (select channelid,category, count(userid) usernumber, sum(dayqian) qian from bigr_base_message where day='"
								+ day+ "' and timezone = "
								+ timezone
								+ " and maxlgdt='"+ day+ "' group by channelid,category) c on a.channelid=c.channelid and a.category=c.category ");
				// This join matches on channelid alone, so every category of a channel carries the
				// same channel total.
				sqlTotal.append("left outer join (select channelid,round(sum(total_cash)) qian from total_cash where day='"
								+ day+ "' and timezone = "
								+ timezone
								+ " group by channelid) e on a.channelid=e.channelid ");
				mysqlRead = this.getMysqlReadStatement(sqlTotal.toString());
				rs = mysqlRead.executeQuery();
				String dayd = DateUtil.getFewDaysAgoString(day, -1);
				StringBuilder sqlNew = new StringBuilder();
				// A user counts as new when the previous day's rows have no entry with the same
				// userid and channelid; those users are then counted and their dayqian summed per
				// channel and category.
				sqlNew.append("select achan,acate,sum(aqian) newqian,count(auid) newnumber from ");
				sqlNew.append("(select a.userid auid,a.channelid achan,a.category acate,a.dayqian aqian,b.userid buid,b.channelid bchan,b.category bcate,b.dayqian bqian from ");
				// When dayd is not an opened date the comparison date is 1900-01-01, so every row
				// of day counts as new unless bigr_base_message holds rows for that date.
				sqlNew.append("((select userid,channelid,category,dayqian from bigr_base_message where day='"
								+ day+ "' and timezone = "
								+ timezone
								+ ") a left outer join (select userid,channelid,category,dayqian from bigr_base_message where day='"
								+ (DateUtil.isOpenedDate(dayd) ? dayd: "1900-01-01")+ "' and timezone = "
								+ timezone
								+ ") b on a.userid=b.userid and a.channelid=b.channelid)) "
								+ "c where bchan is null and buid is null group by achan,acate ");
				mysqlReadNew = this.getMysqlReadStatement(sqlNew.toString());
				rsNew = mysqlReadNew.executeQuery();
				sqlInsertPS = this.getMysqlStatement(sqlInsert);
				sqlInsertPS.addBatch(sqlDel);
				Map<String, NewUserNumAndQian> mapNew = new HashMap<String, NewUserNumAndQian>();
				while (rsNew.next()) {
					NewUserNumAndQian newOne = new NewUserNumAndQian();
					// Keys look like "12_2" for channel 12, category 2, and must equal the key
					// built from getInt values in the loop below.
					String id = rsNew.getString(1) + "_" + rsNew.getInt(2);
					int number = rsNew.getInt(4);
					int qian = rsNew.getInt(3);
					newOne.setId(id);
					newOne.setNewNumber(number);
					newOne.setTotalQian(qian);
					mapNew.put(id, newOne);
				}
				while (rs.next()) {
					int channel = rs.getInt(1);
					int category = rs.getInt(2);
					// The variables map to columns as follows: qian is the channel total_cash,
					// userNumber the window count, num30 the same-day login count, and
					// dayActiveNumber the summed dayqian. The insert indices below use them in
					// that pairing.
					int qian = rs.getInt(7);
					int userNumber = rs.getInt(4);
					int num30 = rs.getInt(5);
					int dayActiveNumber = rs.getInt(6);
					// Channel and category pairs with no new users keep 0 for both count and
					// amount.
					int newNumber = 0;
					int newQian = 0;
					NewUserNumAndQian newUser = mapNew.get(channel + "_"+ category);
					if (newUser != null) {
						newNumber = newUser.getNewNumber();
						newQian = newUser.getTotalQian();
					}
					sqlInsertPS.setString(1, day);
					sqlInsertPS.setInt(2, channel);
					sqlInsertPS.setInt(3, category);
					sqlInsertPS.setInt(4, rs.getInt(3));//totalusernumber
					sqlInsertPS.setInt(5, userNumber);
					sqlInsertPS.setInt(6, num30);
					// userpercent is num30 over userNumber; newuserqianpercent is newQian over the
					// channel total; activeuserqianpercent is the summed dayqian over that same
					// total.
					sqlInsertPS.setFloat(7, getPercent(num30, userNumber));
					sqlInsertPS.setInt(8, newNumber);
					sqlInsertPS.setInt(9, newQian); // newuserqian
					sqlInsertPS.setInt(10,dayActiveNumber);
					sqlInsertPS.setFloat(11,getPercent(newQian, qian));
					sqlInsertPS.setFloat(12,getPercent(dayActiveNumber, qian));
					sqlInsertPS.addBatch();
				}
				sqlInsertPS.executeBatch();
				sqlInsertPS.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			} finally {
				closeAllConnection(sqlInsertPS, mysqlRead, mysqlReadNew,
						statement, rs, rsNew);
			}
		}
	}

	/**
	 * Returns a plain fraction, not scaled to 100: getPercent(3, 12) gives 0.25. A zero or
	 * negative value on either side gives 0 instead of dividing.
	 */
	public float getPercent(int num1, int num2) {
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
			new BigRGatherGeneralSituation().selectAndInsertMysql(args[0],args[1], args[2]);
		}
	}
}
