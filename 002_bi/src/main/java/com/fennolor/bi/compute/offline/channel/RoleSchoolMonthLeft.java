/*
 * Tracks per-channel, per-occupation retention across a month-long gap: roles created on a cohort
 * date are counted, as are those of them active on day, and both counts and their ratio are stored
 * in role_school_month_left. One big-data Statement serves both queries, whose results fill nested
 * maps. Output rows follow the creation map only, with active counts defaulting to 0. A delete
 * plus all inserts form one batch with one commit.
 */
package com.fennolor.bi.compute.offline.channel;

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
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolMonthLeft extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String hivePrex) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, hivePrex);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement statement = null;
		Statement statement_1 = null;
		ResultSet resultSet_1 = null;
		ResultSet resultSet_2 = null;
		
		// Offset -29 maps day to the cohort date used for creations, the delete and the row
		// timestamps.
		String preDay = DateUtil.getFewDaysAgoString(day, -29);
		if(!DateUtil.isOpenedDate(preDay)){//开服日期前的数据不用算
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			statement_1 = getBigDataStatement(hivePrex);
			// Group by makes each (channel, occupation) pair unique, so its distinct role count is
			// stored without overwriting.
			resultSet_1 = statement_1.executeQuery("select channel, occupation, count(distinct roleid) from rolecreate where dt='" + preDay + "' group by channel, occupation");
			
			Map<String, Map<Integer, Integer>> rolecreate = new HashMap<String, Map<Integer,Integer>>();
			while (resultSet_1.next()) {
				String channel = resultSet_1.getString(1);
				Map<Integer, Integer> schoolMap = rolecreate.get(channel);
				if(schoolMap == null){
					schoolMap = new HashMap<Integer, Integer>();
					rolecreate.put(channel, schoolMap);
				}
				// 创建过人物的玩家
				schoolMap.put(resultSet_1.getInt(2), resultSet_1.getInt(3));
			}
			
			// 求留存量
			resultSet_2 = statement_1.executeQuery("select c.channel, c.occupation, count(c.roleid) from  (select distinct roleid from dayroleactive where dt = '" + day + "') as b" +
					" left join  (select distinct channel,roleid,occupation from rolecreate where dt = '" + preDay + "') as c " +
							" on b.roleid = c.roleid " +
							" where c.occupation is not null group by c.channel, c.occupation");
			
			// The not-null occupation filter turns the left join into a match, keeping only cohort
			// roles active on day; executing it on statement_1 closes resultSet_1, so that set was
			// read fully before.
			Map<String, Map<Integer, Integer>> roleactive = new HashMap<String, Map<Integer,Integer>>();
			while (resultSet_2.next()) {
				String channel = resultSet_2.getString(1);
				Map<Integer, Integer> schoolMap = roleactive.get(channel);
				if(schoolMap == null){
					schoolMap = new HashMap<Integer, Integer>();
					roleactive.put(channel, schoolMap);
				}
				schoolMap.put(resultSet_2.getInt(2), resultSet_2.getInt(3));
			}
			
			statement = this.getMysqlStatement("insert into role_school_month_left (day,channelid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
			
			//先删除
			statement.addBatch("delete from role_school_month_left where day = '" + preDay + "' and serverid = '0' and platformid = '0' and channelid != '0' ");
			
			Timestamp timeStamp = new Timestamp(DateUtil.getDay(preDay).getTime());
			for(Entry<String, Map<Integer, Integer>> entry : rolecreate.entrySet()){
				String channel = entry.getKey();
				Map<Integer, Integer> schoolMap = entry.getValue();
				
				for(Entry<Integer, Integer> entry2 : schoolMap.entrySet()){
					int school = entry2.getKey();
					int rolecreate_num = entry2.getValue();
					
					int roleactive_num = 0;
					// Groups with no returning roles fall through to 0; groups only in roleactive
					// produce no row.
					if(roleactive.get(channel) != null && roleactive.get(channel).get(school) != null){
						roleactive_num = roleactive.get(channel).get(school);
					}					
					
					statement.setTimestamp(1, timeStamp);
					statement.setString(2, channel);					
					statement.setInt(3, school);
					statement.setInt(4, rolecreate_num);
					statement.setInt(5, roleactive_num);
					float leftrate = 0;
					// Zero creations would divide by zero, so the rate is set to 0; otherwise 9 of
					// 30 gives 0.3 before retainFourDecimal.
					if(rolecreate_num == 0){
						leftrate = 0;
					}else{
						leftrate = (float)(roleactive_num*1.0/rolecreate_num);
						leftrate = ComputeUtil.retainFourDecimal(leftrate);
					}
					statement.setFloat(6, leftrate);
					statement.addBatch();
				}				
			}

			// Sends the delete and all inserts in one batch and commits them together.
			statement.executeBatch();
			statement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Releases whatever was opened, whether the run succeeded or threw.
			this.closeAllConnection(statement, statement_1,
					resultSet_1, resultSet_2);
		}
	}

	public static void main(String[] args) throws Exception {
		// Needs exactly two arguments with a day DateUtil.getDay accepts; otherwise it returns
		// without work.
		if (args.length == 2) {
			if (DateUtil.getDay(args[0]) != null) {
				new RoleSchoolMonthLeft().selectAndInsertMysql(args[0], args[1]);
			}
		}
	}
}
