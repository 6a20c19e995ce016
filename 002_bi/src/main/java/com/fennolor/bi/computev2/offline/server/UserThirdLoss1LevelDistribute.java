/*
 * Builds, per server, a level histogram of platform-0, channel-'0' users created on one cohort day
 * who then showed no activity on the following checked days. Each cohort user's highest level is
 * taken from login and level-up events. Users active on any later checked day are removed, and
 * ComputeUtil turns the rest into counts per (server, level). Those counts replace the cohort
 * day's rows in user_third_loss_1_level_distribute in one batch, followed by a commit.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IdAndLevelBean;
import com.fennolor.bi.model.IdAndUserIdBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLoss1LevelDistribute extends SQLBase {
	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private int beforeDay=3;
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement mysqlStatement=null;
		Statement bigdataStatement=null;
		ResultSet generateSet=null;
		String beforedayString=DateUtil.getFewDaysAgoString(day,-beforeDay);
		try {
			// By default the level events are limited to the cohort day's dt partition.
			String queryCondition =" dt = '"+beforedayString+"' ";
			// When is_multi_timezone is "true", a local day can span neighbouring dt partitions,
			// so the range covers the partitions one before and one after the cohort day and
			// eventtime is bounded by that day's 00:00:00 and 23:59:59 in the given timezone.
			if(is_multi_timezone.equals("true")){
				String second_day=DateUtil.getFewDaysAgoString(beforedayString,-1);
				String last_day=DateUtil.getFewDaysAgoString(beforedayString,1);
				long begin_time=TimeUtil.strToTimestamp(beforedayString+" 00:00:00",timezone);
				long end_time=TimeUtil.strToTimestamp(beforedayString+" 23:59:59",timezone);
				queryCondition =" dt >= '"+second_day+"' and dt <= '"+last_day+"' and eventtime >= "+begin_time+" and eventtime <= "+end_time+" ";
			}
			bigdataStatement=getBigDataStatement(statementId);
			// The level subquery groups by userid alone and the join matches only on userid, so a
			// user created on several servers gets the same maximum level on each of them.
			generateSet=bigdataStatement.executeQuery(
			"select uc.serverid,uc.userid,rl.maxafterlevel from totalusercreate uc,"
			+ "(select userid,max(afterlevel) maxafterlevel from "
			+ "(select distinct userid,rolelevel as afterlevel from rolelogin "
			+ "where "+queryCondition+" "
			+ "union all "
			+ "select distinct userid,afterlevel from rolelevelup "
			+ "where "+queryCondition+")"
			+ " aa group by userid ) as rl "
			+ "where uc.dt = '"+beforedayString+"' and uc.timezone = "+timezone+" "
			+ "and uc.userid = rl.userid "
			+ "and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0' order by rl.maxafterlevel desc");
			
			// Keys are (server, user) pairs and values are maximum levels; getInt yields 0 for a
			// SQL NULL level, so the boxed value is never null.
			Map<IdAndUserIdBean, Integer> generateUsers = new ConcurrentHashMap<IdAndUserIdBean, Integer>();
			
			while (generateSet.next()) {
				String serverid=generateSet.getString(1);
				String userid=generateSet.getString(2);
				Integer maxlevel=generateSet.getInt(3);
				generateUsers.put(new IdAndUserIdBean(serverid,userid),maxlevel);
			}
			
			for (int i = beforeDay-1; i >=0; i--) {
				String activeDay=DateUtil.getFewDaysAgoString(day, -i);
				ResultSet rs=bigdataStatement.executeQuery("select distinct uc.serverid,uc.userid from totalusercreate uc , "
						+ "(select distinct serverid,userid from dayuseractive where dt = '"+activeDay+"' and timezone = "+timezone+") ul "
						+"where uc.dt = '"+beforedayString+"' and uc.timezone = "+timezone+" and uc.userid = ul.userid and uc.serverid = ul.serverid and "
						+"uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
				while (rs.next()) {
					String serverid=rs.getString(1);
					String userid=rs.getString(2);
					// Removal relies on IdAndUserIdBean equality; what remains are cohort users
					// inactive on every checked day, each with the highest level seen in the
					// cohort day's events.
					generateUsers.remove(new IdAndUserIdBean(serverid,userid));
				}
				rs.close();
			}
			
			Map<IdAndLevelBean, Integer> level1=ComputeUtil.getUserSevenLoss1LevelDistribute(generateUsers);
			
			mysqlStatement=getMysqlStatement("insert into user_third_loss_1_level_distribute (day,timezone,serverid,level,user_number) "
					+ "values (?,"+timezone+",?,?,?)");
			String deletetbale="delete from user_third_loss_1_level_distribute where day = '"+beforedayString+"' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0'";
			// Queued before the inserts so a rerun for the same cohort day replaces its rows
			// instead of adding to them.
			mysqlStatement.addBatch(deletetbale);
			
			Timestamp dayTimestamp=new Timestamp(DateUtil.getDay(beforedayString).getTime());
			Set<Entry<IdAndLevelBean,Integer>> entrySet=level1.entrySet();
			for (Entry<IdAndLevelBean, Integer> entry : entrySet) {
				IdAndLevelBean key=entry.getKey();
				Integer value=entry.getValue();
				mysqlStatement.setTimestamp(1, dayTimestamp);
				mysqlStatement.setString(2, key.getId());
				mysqlStatement.setInt(3, key.getLevel());
				mysqlStatement.setInt(4, value);
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement, generateSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments and a day DateUtil can parse; otherwise it does
		// nothing.
		if (args.length==3 && DateUtil.getDay(args[0])!=null) {
			new UserThirdLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
