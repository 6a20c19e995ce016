/*
 * Computes, per channel, how a group of new users spreads over the highest level they reached on
 * their creation day, counting only users with no activity on any day after it up to the run day,
 * and writes the result to MySQL. One big-data query collects each new user's highest level on the
 * creation date. Per-day activity queries then remove every user found active. ComputeUtil turns
 * the remaining users into counts per channel and level. Old rows for the creation date are
 * deleted, and the counts are batch-inserted and committed.
 */
package com.fennolor.bi.computev2.offline.channel;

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
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流失用户等级分布统计(注册当天之后的几天内没有再活跃的用户)
 **/
@SuppressWarnings("all")
public class UserThirdLoss1LevelDistribute extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Gap between the creation date and the run day; with run day D and 3, users created on D-3
	 * are checked for activity on D-2, D-1 and D.
	 */
	private int beforeDay = 3;

	@Override
	public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}" ,day, statementid, timezone);
		
		TimeUtil timeUtil = new TimeUtil(); 
		PreparedStatement ps = null;
		Statement sk = null;
		ResultSet rs = null;
		
		// A negative offset moves backwards, so this is the creation date being analysed, not the
		// run day.
		String date = DateUtil.getFewDaysAgoString(day, -beforeDay);
		
		try{
			String sql = "";
			
			String subTimeConition = " dt = '" + date + "' ";
			// For multi-timezone data the dt partition range is widened by one day on each side,
			// and eventtime, converted with the given timezone, keeps only rows of that local day;
			// creation date X scans partitions X-1 to X+1 but keeps events from local 00:00:00 to
			// 23:59:59 of X.
			if(is_multi_timezone.equals("true")){
  			String dtCondStr = DateUtil.getFewDaysAgoString(date, -1);
      	String dtCondEnd = DateUtil.getFewDaysAgoString(date, 1);
  			
  			long s = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
      	long e = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
      	
      	subTimeConition = " dt >= '"+ dtCondStr +"' and dt <= '"+ dtCondEnd +"' and eventtime >= "+ s + " and eventtime <= " + e + " ";
  		}
			
			sk = getBigDataStatement(statementid);
			// Joins new users (platform 0, server 0, non-zero channel) with their maximum
			// afterlevel on the creation date; users with no level-up row that day drop out of the
			// inner join.
			sql = "select uc.channel, uc.userid, rl.maxafterlevel "
					+ "from totalusercreate uc, "
					+ "(select userid, max(afterlevel) maxafterlevel from rolelevelup where " + subTimeConition + " group by userid) as rl "
					+ "where uc.dt = '" + date + "' and uc.timezone = " + timezone
					+ " and uc.userid = rl.userid and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0' order by rl.maxafterlevel desc";
			
			rs = sk.executeQuery(sql);
			
			// Keyed by the channel and user pair so the later removal can target the same pair; a
			// repeated pair keeps the last level read.
			Map<IdAndUserIdBean, Integer> levelUserMap = new ConcurrentHashMap<IdAndUserIdBean, Integer>();
			while (rs.next()) {
				String channelId = rs.getString(1);
				String userId = rs.getString(2);
				Integer level = rs.getInt(3);
				
				levelUserMap.put(new IdAndUserIdBean(channelId, userId), level);
			}
			
			// 去掉之后几天内又活跃过的用户
			for (int i = beforeDay - 1; i >= 0; i--) {
				String activeDay = DateUtil.getFewDaysAgoString(day, -i);
				
				sql = "select distinct uc.channel, uc.userid from totalusercreate uc , "
						+ "(select distinct channel, userid from dayuseractive where dt = '" + activeDay +"' and timezone = " + timezone + ") ul "
						+ "where uc.dt = '" + date + "' and uc.timezone = " + timezone + " and uc.userid = ul.userid "
						+ "and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'";
				
				ResultSet activeRs = sk.executeQuery(sql);
				
				while (activeRs.next()) {
					String channelId = activeRs.getString(1);
					String userId = activeRs.getString(2);
					
					// Removing a missing key does nothing, so users active on several days, or
					// without a level row, cause no error.
					levelUserMap.remove(new IdAndUserIdBean(channelId, userId));
				}
				activeRs.close();
			}
			
			Map<IdAndLevelBean, Integer> idLevelMap = ComputeUtil.getUserSevenLoss1LevelDistribute(levelUserMap);
			
			sql = "insert into user_third_loss_1_level_distribute (day,timezone,channelid,level,user_number) values (?," + timezone + ",?,?,?)";
			ps = getMysqlStatement(sql);
			ps.addBatch("delete from user_third_loss_1_level_distribute where day = '" + date + "' and timezone = " + timezone + " and channelid != '0'");
			
			// Rows are dated by the creation date, matching the delete above, so rerunning for the
			// same run day replaces them.
			Timestamp stampDay = new Timestamp(DateUtil.getDay(date).getTime());
			for (Map.Entry<IdAndLevelBean, Integer> entry : idLevelMap.entrySet()) {
				IdAndLevelBean levelBean = entry.getKey();
				Integer userNumbers = entry.getValue();
				
				ps.setTimestamp(1, stampDay);
				ps.setString(2, levelBean.getId());
				ps.setInt(3, levelBean.getLevel());
				ps.setInt(4, userNumbers);
				
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		}catch (Exception e) {
			throw e;
		}finally{
			closeAllConnection(ps, sk, rs);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Expects day, statement id and timezone; a wrong argument count or an unparseable day
		// ends silently.
		if(args.length != 3) return;
		if(DateUtil.getDay(args[0]) == null) return; 
		new UserThirdLoss1LevelDistribute().selectAndInsertMysql(args[0],args[1],args[2]);
	}
}
