/*
 * Computes, per channel and occupation, how many roles created on one day were still active two
 * days later, and writes that count and its ratio to MySQL. selectAndInsertMysql first moves the
 * passed active day back to the creation day and builds one day filter for rolecreate. It then
 * reads creation counts and retained counts from the big-data connection into two
 * channel-to-occupation maps, and merges them while filling one insert batch. That batch begins
 * with a delete of the creation day's channel rows, so a rerun replaces them. main runs the job
 * from three command-line arguments.
 */
package com.fennolor.bi.computev2.offline.channel;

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

public class RoleSchoolThirdLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Gap in days between the creation day and the checked active day: with 2, a role created on
	 * day D is looked for on D+2, counting D as the first day.
	 */
	private int beforeDay = 2;

	@Override
	public void selectAndInsertMysql(String calDay, String bigDataConnectName, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, bigDataConnectName, timezone);
		TimeUtil util = new TimeUtil();
		PreparedStatement pstInsert = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet leftRs = null;
		
		// 活跃日期为传入日期，创建日期为其 beforeDay 天前
		String activeDay = calDay;
		// From here on calDay is the creation day, because the negative offset moves back: an
		// active day D gives D-2. The filter, the delete and the stored day all use this value.
		calDay = DateUtil.getFewDaysAgoString(calDay, -beforeDay);
		
		// 开服日期之前不计算
		if (!DateUtil.isOpenedDate(calDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			String where = " ";
			// A local day in one timezone can straddle neighbouring dt partitions. So dt spans the
			// day before through the day after, and eventtime, bounded by local 00:00:00 and
			// 23:59:59 converted with timezone, trims the rows back to exactly that day.
			if (is_multi_timezone.equals("true"))
			{
				String lastDay = DateUtil.getFewDaysAgoString(calDay, -1);
				String nextDay = DateUtil.getFewDaysAgoString(calDay, 1);
				long begTime = TimeUtil.strToTimestamp(calDay + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(calDay + " 23:59:59", timezone);
				where = " dt >= '" + lastDay + "' and dt <= '" + nextDay + "' and eventtime >= " + begTime + " and eventtime <= " + endTime + " ";
			}
			else
				where = " dt = '" + calDay + "' ";
			statement = getBigDataStatement(bigDataConnectName);
			
			
			// 总的创建角色数
			rs = statement.executeQuery("select channel, occupation, count(distinct roleid) from rolecreate where " + where +  " group by channel, occupation");
			// Maps channel to occupation to distinct role count. It must be filled before the next
			// executeQuery on the same Statement, since JDBC closes a Statement's open ResultSet
			// when it runs another query.
			Map<String, Map<Integer, Integer>> rsMap = new HashMap<String, Map<Integer,Integer>>();
			while (rs.next()) {
				String channel = rs.getString(1);
				Map<Integer, Integer> occMap = rsMap.get(channel);
				if(occMap == null){
					occMap = new HashMap<Integer, Integer>();
					rsMap.put(channel, occMap);
				}
				occMap.put(rs.getInt(2), rs.getInt(3));
			}
			// 三日后留存角色数
			leftRs = statement.executeQuery("select c.channel, c.occupation, count(c.roleid) from " + 
										" (select distinct roleid from dayroleactive where dt = '" + activeDay + "' and timezone = " + timezone + ") as b " + 
										" left join " + 
										" (select distinct channel,roleid,occupation from rolecreate where " + where + ") as c " + 
										" on b.roleid = c.roleid " + 
										" where c.occupation is not null" + 
										" group by c.channel, c.occupation");
			// The "c.occupation is not null" test drops active roles with no creation row in the
			// window. This map therefore holds, per channel and occupation, only roles created on
			// calDay and active on activeDay.
			Map<String, Map<Integer, Integer>> leftRsMap = new HashMap<String, Map<Integer,Integer>>();
			while(leftRs.next()){
				String channel = leftRs.getString(1);
				Map<Integer, Integer> occMap = leftRsMap.get(channel);
				if(occMap == null){
					occMap = new HashMap<Integer, Integer>();
					leftRsMap.put(channel, occMap);
				}
				occMap.put(leftRs.getInt(2), leftRs.getInt(3));
			}
			
			// timezone is written into the SQL text, so the six placeholders take day, channel,
			// occupation, creation count, retained count and rate.
			pstInsert = getMysqlStatement("insert into role_school_third_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)");
			// 清除当天的数据
			pstInsert.addBatch("delete from role_school_third_left where day = '" + calDay + "' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0' ");
			// Rows are dated by the creation day, not the active day, matching the delete above.
			Timestamp time = new Timestamp(DateUtil.getDay(calDay).getTime());
			
			for(Map.Entry<String, Map<Integer, Integer>> chan : rsMap.entrySet()){
				String channel = chan.getKey();
				for(Map.Entry<Integer, Integer> oc: chan.getValue().entrySet()){
					int occupation = oc.getKey();
					int create = oc.getValue();
					int active = 0;
					// A channel/occupation pair with creations but no retained roles is still
					// written, with 0 retained.
					if(leftRsMap.get(channel) != null && leftRsMap.get(channel).get(occupation)!= null ){
						active = leftRsMap.get(channel).get(occupation);
					}
					pstInsert.setTimestamp(1, time);
					pstInsert.setString(2, channel);
					pstInsert.setInt(3, occupation);
					pstInsert.setInt(4, create);
					pstInsert.setInt(5, active);
					// Rate is retained over created, passed through retainFourDecimal; for
					// example, 40 created and 10 retained gives 0.25. A zero creation count writes
					// 0 instead of dividing.
					pstInsert.setFloat(6, create == 0 ? 0f : ComputeUtil.retainFourDecimal((float)(active*1.0/create)));
					
					pstInsert.addBatch();
				}
				
			}
			
			// The delete was added before any insert row, so it runs ahead of them in this batch,
			// and the commit follows the whole batch.
			pstInsert.executeBatch();
			pstInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			// Reached only after the open-date check passed; any of these may still be null if an
			// earlier step threw.
			closeAllConnection(pstInsert, statement, rs, leftRs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, big-data connection name, timezone) and
		// only when getDay returns non-null for the day; otherwise it exits without doing
		// anything.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			RoleSchoolThirdLeft roleSchoolLeft = new RoleSchoolThirdLeft();
			roleSchoolLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
