/*
 * Measures per-server loss for the cohort of platform-0, channel-'0' users created on one earlier
 * day. It counts that cohort from the big-data store and keeps the cohort's (server, user) pairs
 * in a set. It then strips out every pair active on any of the following checked days and hands
 * both results to ComputeUtil, which fills one UserDayLossBean per server. The rows for that
 * cohort day are replaced in the MySQL table user_third_loss in a single batch and committed, and
 * the finally block closes the statements and result sets whether or not a step fails.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IdAndUserIdBean;
import com.fennolor.bi.model.UserDayLossBean;
import com.fennolor.bi.model.UserLossBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLoss extends SQLBase {
	private static final Logger LOGGER=LoggerFactory.getLogger("calculate");
	/**
	 * Cohort offset in days: the cohort day is day shifted by -beforeDay, and the loop below
	 * checks offsets -(beforeDay-1) down to 0, so with 3 it checks offsets -2, -1 and 0.
	 */
	private int beforeDay=3;
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement mysqlStatement=null;
		Statement bigdataStatement=null;
		ResultSet generateSet=null;
		ResultSet activeSet=null;
		String firstDay=DateUtil.getFewDaysAgoString(day,-beforeDay);
		try {
			bigdataStatement=getBigDataStatement(statementId);
			generateSet=bigdataStatement.executeQuery("select serverid,count(distinct userid) from totalusercreate "
			                + "where dt = '"+firstDay+"' and timezone = "+timezone+" "
			               + "and platform = 0 and serverid != 0 and channel = '0' "
			               + "group by serverid");
			
			Map<String, UserDayLossBean> userDayLoss=new HashMap<String, UserDayLossBean>();
			
			// Both ComputeUtil calls receive userDayLoss, and only its entries are written out
			// later, so a server with no entry in this map gets no row.
			ComputeUtil.computeLossUserCreateNum(generateSet, userDayLoss);
			
			activeSet=bigdataStatement.executeQuery("select distinct serverid,userid from totalusercreate "
                + "where dt = '"+firstDay+"' and timezone = "+timezone+" "
               + "and platform = 0 and serverid != 0 and channel = '0'");
			// Removal below matches by UserLossBean equality, so a pair active on any checked day
			// drops out and what remains are cohort users seen on none of them.
			Set<UserLossBean> generateUsers=new HashSet<UserLossBean>();
			while (activeSet.next()) {
				String serverid=activeSet.getString(1);
				String userid=activeSet.getString(2);
				UserLossBean bean=new UserLossBean(serverid,userid);
				generateUsers.add(bean);
			}
			
			for (int i = beforeDay-1; i >=0; i--) {
				String activeDay=DateUtil.getFewDaysAgoString(day, -i);
				ResultSet rs=bigdataStatement.executeQuery("select distinct uc.serverid,uc.userid from totalusercreate uc , "
						+ "(select distinct serverid,userid from dayuseractive where dt = '"+activeDay+"' and timezone = "+timezone+") ul "
						+"where uc.dt = '"+firstDay+"' and uc.timezone = "+timezone+" and uc.userid = ul.userid and uc.serverid = ul.serverid and "
						+"uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
				while (rs.next()) {
					String serverid=rs.getString(1);
					String userid=rs.getString(2);
					UserLossBean bean=new UserLossBean(serverid,userid);
					generateUsers.remove(bean);
				}
				// Each day's result set is closed here because the finally block closes only
				// generateSet and activeSet.
				rs.close();
			}
			ComputeUtil.computeLossUnLoginUserNum(generateUsers, userDayLoss);
			mysqlStatement=getMysqlStatement("insert into user_third_loss (day,timezone,serverid,usercreatenum,unloginusernum,user_third_loss) "
					+ "values (?,"+timezone+",?,?,?,?)");
			// The delete is queued ahead of the insert rows so the cohort day's earlier rows are
			// cleared before the new ones go in, letting a rerun replace rather than duplicate
			// them.
			String deletetbale="delete from user_third_loss where day = '"+firstDay+"' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0'";
			mysqlStatement.addBatch(deletetbale);
			
			Timestamp dayTimestamp=new Timestamp(DateUtil.getDay(firstDay).getTime());
			Set<Entry<String,UserDayLossBean>> entrySet=userDayLoss.entrySet();
			for (Entry<String, UserDayLossBean> entry : entrySet) {
				UserDayLossBean value=entry.getValue();
				
				mysqlStatement.setTimestamp(1, dayTimestamp);
				mysqlStatement.setString(2, value.getId());
				mysqlStatement.setInt(3, value.getUserCreateNum());
				mysqlStatement.setInt(4, value.getUnLoginUserNum());
				mysqlStatement.setFloat(5, value.getDayLoss());
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement, generateSet, activeSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statement id, timezone) and a day DateUtil
		// can parse; otherwise it exits without doing anything.
		if (args.length==3 && DateUtil.getDay(args[0])!=null) {
			new UserThirdLoss().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
