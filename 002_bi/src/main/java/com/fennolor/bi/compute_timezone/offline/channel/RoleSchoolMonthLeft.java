/*
 * Computes, for one cohort day, how many roles created in each channel and occupation were still
 * active on the run day, and stores those counts and their ratio in role_school_month_left.
 * selectAndInsertMysql reads created counts and active counts from the big-data store into two
 * maps keyed by channel, then occupation. It then replaces that day's channel rows in MySQL with
 * one batch, in which each created pair yields one row.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolMonthLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offset in days between the run day yyyyMMdd, on which activity is measured, and the cohort
	 * day targetDay, whose created roles are counted.
	 */
	private int beforeDay = 29;
	@Override
	public void selectAndInsertMysql(String yyyyMMdd, String bigDataKey, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", yyyyMMdd, bigDataKey, timeZone);
		TimeUtil time = new TimeUtil();
		PreparedStatement statement = null;
		Statement statement1 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		// The dt partition window reaches one day past targetDay on each side (offsets -30 and -28
		// here), so rows filed under a neighbouring partition are still scanned. The eventtime
		// bounds then narrow the set to targetDay's 00:00:00 to 23:59:59 in timeZone.
		String targetDay = DateUtil.getFewDaysAgoString(yyyyMMdd, -beforeDay);
		String targetDayStart = DateUtil.getFewDaysAgoString(yyyyMMdd, -beforeDay - 1);
		String targetDayEnd = DateUtil.getFewDaysAgoString(yyyyMMdd, -beforeDay + 1);
		long startTimestamp = TimeUtil.strToTimestamp(targetDay + " 00:00:00", timeZone);
		long endTimestamp = TimeUtil.strToTimestamp(targetDay + " 23:59:59", timeZone);
		// This check comes before any statement is opened, so an early cohort day returns without
		// querying or deleting anything.
		if(!DateUtil.isOpenedDate(targetDay)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try{
			statement1 = getBigDataStatement(bigDataKey);
			String sql = "select channel, occupation, count(distinct roleid) "
					+ "from rolecreate "
					+ "where dt >= '"
					+ targetDayStart
					+ "'"
					+ " and dt <= '"
					+ targetDayEnd
					+ "'"
					+ " and eventtime >= "
					+ startTimestamp
					+ " and eventtime <= "
					+ endTimestamp
					+ "  group by channel, occupation";
			// Grouped pairs are unique, so put never overwrites an entry. JDBC getInt reads a null
			// occupation as 0.
			rs = statement1.executeQuery(sql);
			Map<String, Map<Integer, Integer>> mapCreate = new HashMap<>();
			while(rs.next()){
				String channelid = rs.getString(1);
				Map<Integer, Integer> occupationRoleCreate = mapCreate.get(channelid);
				if(occupationRoleCreate == null) {
					occupationRoleCreate = new HashMap<>();
					mapCreate.put(channelid, occupationRoleCreate);
				}
				occupationRoleCreate.put(rs.getInt(2), rs.getInt(3));
			}
			// The distinct roles active on yyyyMMdd in this time zone are joined to roles created
			// on targetDay. Requiring a non-null occupation drops active roles that have no
			// creation match, leaving the created-and-still-active count per pair.
			sql = "select c.channel, c.occupation, count(c.roleid)"
					+ " from "
					+ " (select distinct roleid from dayroleactive where dt = '"
					+ yyyyMMdd
					+ "'"
					+ " and timezone = "
					+ timeZone
					+ ") as b"
					+ " left join "
					+ " (select distinct channel,roleid,occupation from rolecreate where dt >= '"
					+ targetDayStart
					+ "'"
					+ " and dt <= '"
					+ targetDayEnd
					+ "'"
					+ " and eventtime >= "
					+ startTimestamp
					+ " and eventtime <= "
					+ endTimestamp
					+ " ) as c "
					+ " on b.roleid = c.roleid "
					+ " where c.occupation is not null group by c.channel, c.occupation";
			rs2 = statement1.executeQuery(sql);
			Map<String, Map<Integer, Integer>> mapActive = new HashMap<>();
			while(rs2.next()){
				String channelid = rs2.getString(1);
				Map<Integer, Integer> occupationRoleActive = mapActive.get(channelid);
				if(occupationRoleActive == null) {
					occupationRoleActive = new HashMap<>();
					mapActive.put(channelid, occupationRoleActive);
				}
				occupationRoleActive.put(rs2.getInt(2), rs2.getInt(3));
			}
			String insert = "insert into role_school_month_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate)"
					+ " values (?,"
					+ timeZone
					+ ",?,?,?,?,?)";
			statement = getMysqlStatement(insert);
			// The delete is queued ahead of the inserts in the same batch, so rerunning a day
			// replaces its channel rows rather than adding duplicates. Rows with channelid '0' are
			// kept.
			statement.addBatch("delete from role_school_month_left"
					+ " where day = '"
					+ targetDay
					+ "'"
					+ " and timezone = "
					+ timeZone
					+ " and serverid = '0'"
					+ " and platformid = '0'"
					+ " and channelid != '0' ");
			int roleCreate, roleActive;
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(targetDay).getTime());
			for(Map.Entry<String, Map<Integer, Integer>> entry : mapCreate.entrySet()){
				String channelid = entry.getKey();
				for(Map.Entry<Integer, Integer> occupationRoleCreateEntry : entry.getValue().entrySet()) {
					int occupation = occupationRoleCreateEntry.getKey();
					roleCreate = occupationRoleCreateEntry.getValue();
					// A created pair that is missing from mapActive is written with roleActive 0.
					if(mapActive.get(channelid) != null && mapActive.get(channelid).get(occupation) != null){
						roleActive = mapActive.get(channelid).get(occupation);
					}else{
						roleActive = 0;
					}
					statement.setTimestamp(1, dayTimestamp);
					statement.setString(2, channelid);
					statement.setInt(3, occupation);
					statement.setInt(4, roleCreate);
					statement.setInt(5, roleActive);
					// For example, 37 active of 120 created gives 0.30833…, which then goes
					// through ComputeUtil.retainFourDecimal. The zero test prevents division by
					// zero.
					statement.setFloat(6, roleCreate == 0 ? 0 : ComputeUtil.retainFourDecimal(new Float((roleActive * 1.0 / roleCreate))));
					statement.addBatch();
				}


			}
			statement.executeBatch();
			statement.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());

		}finally{
			closeAllConnection(statement, statement1, rs, rs2);
		}
	}


	public static void main(String[] args) throws Exception {

		// Arguments are the run day, the big-data statement key and the time zone. Any other
		// count, or a day for which DateUtil.getDay returns null, ends the run silently.
		if(args.length == 3){
			String day = args[0];
			if(DateUtil.getDay(day) != null) {
				new RoleSchoolMonthLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
