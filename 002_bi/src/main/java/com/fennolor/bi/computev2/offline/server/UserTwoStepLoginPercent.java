/*
 * Computes, per server and tag value, a second-week retention ratio for platform-0, channel-'0'
 * users created thirteen days before day. A first pass over the seven days at offsets -13 to -7
 * counts each (server, user, tag) triple's active days. ComputeUtil reduces that map to
 * loginThreeTimes, and a second pass over offsets -6 to 0 adds one per active day to entries that
 * are present and non-negative. ComputeUtil then aggregates per key into UserLoginBean values,
 * which replace the cohort day's rows in user_two_step_login_percent before a commit.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserLoginBean;
import com.fennolor.bi.model.UserLoginPercentBean;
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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTwoStepLoginPercent extends SQLBase {
	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	private int beforeDay=13;
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement mysqlStatement=null;
		Statement bigdataStatement=null;
		String thirteenDay=DateUtil.getFewDaysAgoString(day, -beforeDay);
		// Holds active-day counts for the first pass; a triple never active in that week has no
		// entry.
		Map<UserLoginPercentBean, Integer> activeMap=new HashMap<UserLoginPercentBean, Integer>();
		try {
			bigdataStatement=getBigDataStatement(statementId);
			// Offset -13 is the cohort's creation day itself, so the first week includes it.
			for (int i = beforeDay; i >= 7; i--) {
				String activeDay=DateUtil.getFewDaysAgoString(day, -i);
				ResultSet rs=bigdataStatement.executeQuery("select distinct uc.serverid,uc.userid,uc.tagvalue from totalusercreate uc , "
						+ "(select distinct serverid,userid from dayuseractive where dt = '"+activeDay+"' and timezone = "+timezone+") ul "
						+"where uc.userid = ul.userid and uc.serverid = ul.serverid and uc.dt = '"+thirteenDay+"' and uc.timezone = "+timezone+" "
						        + "and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
				while (rs.next()) {
					String serverid=rs.getString(1);
					String userid=rs.getString(2);
					String tagvalue=rs.getString(3);
					UserLoginPercentBean bean=new UserLoginPercentBean(serverid,userid,tagvalue);
					Integer days=activeMap.get(bean);
					// A missing entry starts at 1 and each later day adds one; since the query
					// returns distinct triples per day, a count ranges from 1 to 7.
					activeMap.put(bean,days==null?1:days+1);
				}
				rs.close();
			}
			Map<UserLoginPercentBean, Integer> loginThreeTimes=ComputeUtil.computeUserLoginThreeTimesBySCP(activeMap);
			for (int i = 6; i >= 0; i--) {
				String activeDay=DateUtil.getFewDaysAgoString(day, -i);
				ResultSet rs=bigdataStatement.executeQuery("select distinct uc.serverid,uc.userid,uc.tagvalue from totalusercreate uc , "
						+ "(select distinct serverid,userid from dayuseractive where dt = '"+activeDay+"' and timezone = "+timezone+") ul "
						+"where uc.userid = ul.userid and uc.serverid = ul.serverid and uc.dt = '"+thirteenDay+"' and uc.timezone = "+timezone+" "
						        + "and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
				while (rs.next()) {
					String serverid=rs.getString(1);
					String userid=rs.getString(2);
					String tagvalue=rs.getString(3);
					UserLoginPercentBean bean=new UserLoginPercentBean(serverid,userid,tagvalue);
					Integer days=loginThreeTimes.get(bean);
					// Only triples already in loginThreeTimes with a non-negative value are
					// counted, so users absent from it are ignored in the second week and an entry
					// holding a negative value stays as it is.
					if (days!=null && days>=0) {
						loginThreeTimes.put(bean,days+1);
					}
				}
				rs.close();
			}
			Map<String, UserLoginBean> result=ComputeUtil.computeUserTwoStepLoginPercent(loginThreeTimes);
			
			mysqlStatement=getMysqlStatement("insert into user_two_step_login_percent "
					+ "(day,timezone,tagvalue,serverid,first_week_three_login_num,second_week_one_login_num,login_percent)"
					+ " values (?,"+timezone+",?,?,?,?,?)");
			// The delete runs immediately, before any insert is queued, so a rerun replaces the
			// cohort day's rows rather than adding to them.
			mysqlStatement.execute("delete from user_two_step_login_percent "
					+ "where day = '"+thirteenDay+"' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0'");
			Timestamp dayTimestamp=new Timestamp(DateUtil.getDay(thirteenDay).getTime());
			Set<Entry<String,UserLoginBean>> resultSet = result.entrySet();
			for (Entry<String, UserLoginBean> entry : resultSet) {
				UserLoginBean value=entry.getValue();
				
				Integer firstSevenDayLoginNum=value.getFirstLoginTimes();
				Integer secondFourDayLoginNum=value.getSecondLoginTimes();
				
				mysqlStatement.setTimestamp(1, dayTimestamp);
				mysqlStatement.setString(2, value.getTagvalue());
				mysqlStatement.setString(3, value.getId());
				mysqlStatement.setInt(4, firstSevenDayLoginNum);
				mysqlStatement.setInt(5, secondFourDayLoginNum);
				// The ratio is the second count over the first, e.g. 10 over 40 gives 0.25; a zero
				// on either side stores 0, which also keeps float division from producing Infinity
				// or NaN when the first count is 0.
				if (firstSevenDayLoginNum!=0 && secondFourDayLoginNum!=0) {
					mysqlStatement.setFloat(6, (float)secondFourDayLoginNum/firstSevenDayLoginNum);
				}else {
					mysqlStatement.setFloat(6, 0f);
				}
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments and a day DateUtil can parse; otherwise it does
		// nothing.
		if (args.length==3 && DateUtil.getDay(args[0])!=null) {
			new UserTwoStepLoginPercent().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
