/*
 * Computes, per channel and tag value, how many users created 13 days before the run day logged in
 * during their first week and how many came back in the second. The first loop counts, for each
 * user, the distinct days they were active across the seven days starting at creation. ComputeUtil
 * then reduces that map, and the second loop adds second-week active days only to users still in
 * it. A second ComputeUtil call aggregates the users into per-key beans. Old rows for the creation
 * date are deleted, and first count, second count and their ratio are batch-inserted and
 * committed.
 */
package com.fennolor.bi.computev2.offline.channel;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 两周登陆占比(渠道)
 **/
@SuppressWarnings("all")
public class UserTwoStepLoginPercent extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * The creation date is 13 days before the run day; days 13 to 7 back form the first week and
	 * days 6 to 0 the second.
	 */
	private int beforeDay = 13;
	
	@Override
	public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}" ,day, statementid, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement ps = null;
		Statement sk = null;
		String date =  DateUtil.getFewDaysAgoString(day, -beforeDay);
		
		Map<UserLoginPercentBean,Integer> firstWeek = new HashMap<>();
		
		try{
			String sql = "";
			sk = getBigDataStatement(statementid);
			// Seven queries, one per first-week day; distinct returns a user at most once per day,
			// so the count becomes that user's number of active days.
			for (int i=beforeDay;i>=7;i--){
				date =DateUtil.getFewDaysAgoString(day, -i);				
				sql = "select distinct uc.channel,uc.userid,uc.tagvalue from totalusercreate uc , "
						+ "(select distinct userid from dayuseractive where dt = '" + date +"' and timezone = " + timezone + ") ul ";
				
				sql+="where uc.userid = ul.userid and uc.dt = '" + 
						DateUtil.getFewDaysAgoString(day, -beforeDay) + "' and uc.timezone = " + timezone + " and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'";
				ResultSet rs = sk.executeQuery(sql);
				while (rs.next()) {
					UserLoginPercentBean temp = new UserLoginPercentBean(rs.getString(1),rs.getString(2),rs.getString(3));
					Integer times = firstWeek.get(temp);
					firstWeek.put(temp,times==null?1:times + 1);
				}
				rs.close();
			}
			// The helper's result replaces the map, and only its keys can be updated by the second
			// loop.
			firstWeek = ComputeUtil.computeUserLoginThreeTimesBySCP(firstWeek);
			for (int i=6;i>=0;i--){
				date =DateUtil.getFewDaysAgoString(day, -i);				
				sql = "select distinct uc.channel, uc.userid, uc.tagvalue from totalusercreate uc , "
						+ "(select distinct channel,userid from dayuseractive where dt = '" + date +"' and timezone = " + timezone + ") ul ";
				
				sql+="where uc.userid = ul.userid and uc.dt = '" + 
						DateUtil.getFewDaysAgoString(day, -beforeDay) + "' and uc.timezone = " + timezone + " and uc.platform = 0 and uc.serverid = 0 and uc.channel != '0'";
				ResultSet rs = sk.executeQuery(sql);
				while (rs.next()) {
					UserLoginPercentBean temp = new UserLoginPercentBean(rs.getString(1),rs.getString(2),rs.getString(3));
					Integer times = firstWeek.get(temp);
					// Users missing from the reduced map, or holding a negative count, are not
					// incremented, so second-week activity never adds new users.
					if(times != null && times>=0)
						firstWeek.put(temp,times + 1);
				}
				rs.close();
			}
			Map<String,UserLoginBean> userLoginBeanList = ComputeUtil.computeUserTwoStepLoginPercent(firstWeek);
			
			/**
			 * 插入数据库
			 */
			sql = "insert into user_two_step_login_percent (day,timezone,tagvalue,channelid,"
					+ "first_week_three_login_num,second_week_one_login_num,login_percent)"
					+ " values (?," + timezone + ",?,?,?,?,?)";
			// The loops overwrote date, so it is reset to the creation date used for the delete
			// and as the row date.
			date = DateUtil.getFewDaysAgoString(day, -beforeDay);
			ps = getMysqlStatement(sql);
			// Runs at once, before any insert is queued, so old rows for this date and timezone
			// are gone when the batch executes.
			ps.execute("delete from user_two_step_login_percent where day = '" + date + "'"
					+ " and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0'");
			
			Timestamp stampDay = new Timestamp(DateUtil.getDay(date).getTime());
			
			for (Map.Entry<String,UserLoginBean> userLoginBean : userLoginBeanList.entrySet()) {
				UserLoginBean tmp = userLoginBean.getValue();
				Integer firstTimes = tmp.getFirstLoginTimes();
				Integer secondTimes = tmp.getSecondLoginTimes();
				ps.setTimestamp(1, stampDay);
				ps.setString(2,tmp.getTagvalue());
				ps.setString(3, tmp.getId());
				ps.setInt(4, firstTimes);
				ps.setInt(5, secondTimes);

				// Float division gives the second-to-first ratio, so 5 and 20 give 0.25 where
				// integer division would give 0; a zero on either side stores 0 and avoids
				// dividing by zero.
				if (firstTimes != 0 && secondTimes != 0) {
					ps.setFloat(6, secondTimes / ((float)firstTimes));
				} else {
					ps.setFloat(6, 0);
				}
				
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}catch (Exception e) {
			throw e;
		}finally{
			// Each per-day result set is closed inside its loop, so only the two statements are
			// left to release here.
			closeAllConnection(ps,sk);
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length != 3) return;
		if(DateUtil.getDay(args[0]) == null) return; 
		new UserTwoStepLoginPercent().selectAndInsertMysql(args[0],args[1],args[2]);
	}
}
