/*
 * Builds seven-day retention figures per channel and occupation. The roles created on a cohort day
 * six days from the run day are counted, and so are those among them active on the run day. Both
 * counts go into maps keyed by channel, then occupation. The results replace the cohort day's
 * channel rows in role_school_seven_left through one MySQL batch, where each created pair becomes
 * one row holding both counts and their ratio.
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

public class RoleSchoolSevenLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offset in days from the run day yyyyMMdd to the cohort day targetDay. With 6, the dt window
	 * spans offsets -7 to -5.
	 */
	private int beforeDay = 6;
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
		// The day bounds are taken in timeZone, while the dt filter allows a day either side.
		// Together they select targetDay's local events even when these sit in an adjacent
		// partition.
		long startTimestamp = TimeUtil.strToTimestamp(targetDay + " 00:00:00", timeZone);
		long endTimestamp = TimeUtil.strToTimestamp(targetDay + " 23:59:59", timeZone);
		// The check runs before the try block, so an early cohort day opens nothing and deletes
		// nothing.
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
					+ "  group by channel, occupation";
			rs = statement1.executeQuery(sql);
			Map<String, Map<Integer, Integer>> mapCreate = new HashMap<>();
			// A null occupation becomes 0 via getInt. Grouping guarantees one row per pair, so put
			// never overwrites.
			while(rs.next()){
				String channelid = rs.getString(1);

				Map<Integer, Integer> occupationRoleCreate = mapCreate.get(channelid);
				if(occupationRoleCreate == null) {
					occupationRoleCreate = new HashMap<>();
					mapCreate.put(channelid, occupationRoleCreate);
				}
				occupationRoleCreate.put(rs.getInt(2), rs.getInt(3));
			}
			// This query counts cohort roles that also appear among the distinct roles active on
			// yyyyMMdd. Active roles with no cohort match get a null occupation and are filtered
			// out.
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
			while(rs2.next()) {
				String channelid = rs2.getString(1);
				Map<Integer, Integer> occupationRoleActive = mapActive.get(channelid);
				if(occupationRoleActive == null) {
					occupationRoleActive = new HashMap<>();
					mapActive.put(channelid, occupationRoleActive);
				}
				occupationRoleActive.put(rs2.getInt(2), rs2.getInt(3));
			}
			String insert = "insert into role_school_seven_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate)"
					+ " values (?,"
					+ timeZone
					+ ",?,?,?,?,?)";
			statement = getMysqlStatement(insert);
			// This delete runs first within the batch, so repeating a day replaces its channel
			// rows. Rows with channelid '0' are not touched.
			statement.addBatch("delete from role_school_seven_left"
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
					// Defaults to 0 for created pairs that have no active roles.
					int roleActive = 0;
					if(mapActive.get(channelid) != null && mapActive.get(channelid).get(occupation) != null){
						roleActive = mapActive.get(channelid).get(occupation);
					}
					statement.setTimestamp(1, dayTimestamp);
					statement.setString(2, channelid);
					statement.setInt(3, occupation);
					statement.setInt(4, roleCreate);
					statement.setInt(5, roleActive);
					// For example, 15 of 60 gives 0.25 before ComputeUtil.retainFourDecimal. A
					// zero roleCreate is written as 0 instead of being divided.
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


		// Expects the day, the big-data key and the time zone. Other input is ignored without a
		// message.
		if(args.length == 3){
			String day = args[0];
			if(DateUtil.getDay(day) != null) {
				new RoleSchoolSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
