/*
 * Produces six-day retention counts per channel and occupation. Roles created on a cohort day five
 * days from the run day are tallied, alongside how many of them were active on the run day. Both
 * tallies are kept in maps keyed by channel, then occupation. They are then written, together with
 * their ratio, to role_school_six_left in one MySQL batch, which first deletes the cohort day's
 * channel rows and then adds one row per created pair.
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

public class RoleSchoolSixLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Distance in days between the run day yyyyMMdd and the cohort day. With 5, the dt partition
	 * range covers offsets -6 to -4.
	 */
	private int beforeDay = 5;
	@Override
	public void selectAndInsertMysql(String yyyyMMdd, String platform, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", yyyyMMdd, platform, timeZone);
		TimeUtil time = new TimeUtil();
		PreparedStatement statement = null;
		Statement statement1 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String targetDay = DateUtil.getFewDaysAgoString(yyyyMMdd, -beforeDay);
		String targetDayStart = DateUtil.getFewDaysAgoString(yyyyMMdd, -beforeDay - 1);
		String targetDayEnd = DateUtil.getFewDaysAgoString(yyyyMMdd, -beforeDay + 1);
		// The timestamp bounds mark targetDay's local day in timeZone, and the widened dt range
		// makes sure the partitions holding those events are read.
		long startTimestamp = TimeUtil.strToTimestamp(targetDay + " 00:00:00", timeZone);
		long endTimestamp = TimeUtil.strToTimestamp(targetDay + " 23:59:59", timeZone);
		// Returning here, before the try block, skips every query and the delete for days before
		// the open date.
		if(!DateUtil.isOpenedDate(targetDay)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try{
			statement1 = getBigDataStatement(platform);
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
					+ " group by channel, occupation";
			rs = statement1.executeQuery(sql);
			Map<String, Map<Integer, Integer>> mapCreate = new HashMap<>();
			while(rs.next()){
				String channelid = rs.getString(1);
				Map<Integer, Integer> occupationRoleCreate = mapCreate.get(channelid);
				if(occupationRoleCreate == null) {
					occupationRoleCreate = new HashMap<>();
					mapCreate.put(channelid, occupationRoleCreate);
				}
				// Pairs are unique after grouping. A null occupation arrives as 0 through getInt.
				occupationRoleCreate.put(rs.getInt(2), rs.getInt(3));
			}
			// This join keeps only roles active on yyyyMMdd that were created on targetDay.
			// Non-matching active roles have a null occupation and are excluded.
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
					+ ") as c "
					+ " on b.roleid = c.roleid "
					+ " where c.occupation is not null group by c.channel, c.occupation";
			rs2 = statement1.executeQuery(sql);
			Map<String, Map<Integer, Integer>> mapActive = new HashMap<>();
			while(rs2.next()) {
				String channelid = rs2.getString(1);
				Map<Integer, Integer> occupationRoleActive = mapActive.get(channelid);
				if(occupationRoleActive == null) {
					occupationRoleActive = new HashMap<>();
					mapActive.put(channelid, occupationRoleActive);
				}
				occupationRoleActive.put(rs2.getInt(2), rs2.getInt(3));
			}
			String insert = "insert into role_school_six_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate)"
					+ " values (?,"
					+ timeZone
					+ ",?,?,?,?,?)";
			statement = getMysqlStatement(insert);

			// The delete is the first batch entry, so a rerun for the same day replaces the
			// earlier non-zero channel rows.
			statement.addBatch("delete from role_school_six_left"
					+ " where day = '"
					+ targetDay
					+ "'"
					+ " and timezone = "
					+ timeZone
					+ " and serverid = '0'"
					+ " and platformid = '0'"
					+ " and channelid != '0' ");
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(targetDay).getTime());
			for(Map.Entry<String, Map<Integer, Integer>> entry : mapCreate.entrySet()){
				String channelid = entry.getKey();
				for(Map.Entry<Integer, Integer> occupationRoleCreateEntry : entry.getValue().entrySet()) {
					int occupation = occupationRoleCreateEntry.getKey();
					int roleCreate = occupationRoleCreateEntry.getValue();
					// Remains 0 for created pairs that have no active roles.
					int roleActive = 0;
					if(mapActive.get(channelid) != null && mapActive.get(channelid).get(occupation) != null){
						roleActive = mapActive.get(channelid).get(occupation);
					}
					statement.setTimestamp(1, dayTimestamp);
					statement.setString(2, channelid);
					statement.setInt(3, occupation);
					statement.setInt(4, roleCreate);
					statement.setInt(5, roleActive);
					// For example, 3 of 8 gives 0.375, passed through
					// ComputeUtil.retainFourDecimal. A zero creation count yields 0 without
					// dividing.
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


		// The job needs the run day, the big-data key and the time zone. Anything else exits
		// silently.
		if(args.length == 3){
			String day = args[0];
			if(DateUtil.getDay(day) != null) {
				new RoleSchoolSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
