/*
 * Computes, per channel, how many of a day's active users are returning users over 7-, 14- and
 * 30-day windows, along with VIP counts and rates, and writes them to back_user_7day,
 * back_user_14day and back_user_30day. selectAndInsertMysql calls getBackUserInfo once per window
 * on one big-data statement. Each call runs four grouped queries and merges their counts into a
 * map of BackUserDTO keyed by channel. Each non-empty map then replaces that day's channel rows
 * for the timezone in its own table, through a delete queued ahead of the inserts, and is
 * committed on its own.
 */
package com.fennolor.bi.computev3.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回流天数分布
 */
public class BackUserDays extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String sDay, String statementId, String tzOffset) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", sDay, statementId, tzOffset);
        TimeUtil timeUtil = new TimeUtil();
        Statement stm = null;
        ResultSet result = null;
        PreparedStatement stmt7Days = null;
		PreparedStatement stmt14Days = null;
		PreparedStatement stmt30Days = null;

        // Midnight of sDay as parsed by DateUtil.getDay; every inserted row uses it for the day
        // column.
        Timestamp time = new Timestamp(DateUtil.getDay(sDay).getTime());
        try {
            // One statement serves all twelve queries (three windows of four each);
            // getBackUserInfo closes each ResultSet before the next query runs.
            stm = getBigDataStatement(statementId);
            // The negative offsets set the window length; a window whose start date
            // DateUtil.isOpenedDate rejects comes back null, and its table is left untouched.
            Map<String, BackUserDTO> result7day =getBackUserInfo(stm, result,sDay,-7,tzOffset);
			Map<String, BackUserDTO> result14day =getBackUserInfo(stm, result,sDay,-14,tzOffset);
			Map<String, BackUserDTO> result30day =getBackUserInfo(stm, result,sDay,-30,tzOffset);
            if(null==result7day && null==result7day && null==result30day){
                LOGGER.info("result is empty, skip!");
                return;
            }
            // A null or empty map skips the table entirely, so existing rows for that day are
            // neither deleted nor replaced.
            if (null != result7day && !result7day.isEmpty()) {
                // Timezone, server id and platform id are written into the SQL text; only the day,
                // the channel and the six measures are bound per row.
                stmt7Days = getMysqlStatement("insert into back_user_7day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) " +
                        "values (?,"+tzOffset+",0,0,?,?,?,?,?,?,?)");
                // Queued first so it runs before the inserts in the same batch, which makes a
                // rerun of the day replace its nonzero-channel rows instead of duplicating them.
                stmt7Days.addBatch("delete from back_user_7day where day = '" + sDay + "' and serverid ='0' and platformid = '0' and channelid !='0' and timezone="+tzOffset+"");
                for (Map.Entry<String, BackUserDTO> logInfo : result7day.entrySet()) {
                    stmt7Days.setTimestamp(1, time);
                    // Channel keys must be numeric: a non-numeric key throws NumberFormatException
                    // before executeBatch, so this table's batch never runs.
                    stmt7Days.setInt(2, Integer.parseInt(logInfo.getKey()));
                    stmt7Days.setInt(3, logInfo.getValue().getDayUserActive());
                    stmt7Days.setInt(4, logInfo.getValue().getDayBackUser());
                    stmt7Days.setInt(5, logInfo.getValue().getDayVipUserActive());
					stmt7Days.setInt(6, logInfo.getValue().getDayVipBackUser());
					stmt7Days.setDouble(7, logInfo.getValue().getDayBackRate());
					stmt7Days.setDouble(8, logInfo.getValue().getDayVipBackRate());
                    stmt7Days.addBatch();
                }
                stmt7Days.executeBatch();
				// Each table commits separately, so a failure in a later window leaves the earlier
				// windows' tables already committed.
				stmt7Days.getConnection().commit();
			}
			if (null != result14day && !result14day.isEmpty()) {
				stmt14Days = getMysqlStatement("insert into back_user_14day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) " +
						"values (?,"+tzOffset+",0,0,?,?,?,?,?,?,?)");
				stmt14Days.addBatch("delete from back_user_14day where day = '" + sDay + "' and serverid ='0' and platformid = '0' and channelid !='0' and timezone="+tzOffset+"");
				for (Map.Entry<String, BackUserDTO> logInfo : result14day.entrySet()) {
					stmt14Days.setTimestamp(1, time);
					stmt14Days.setInt(2, Integer.parseInt(logInfo.getKey()));
					stmt14Days.setInt(3, logInfo.getValue().getDayUserActive());
					stmt14Days.setInt(4, logInfo.getValue().getDayBackUser());
					stmt14Days.setInt(5, logInfo.getValue().getDayVipUserActive());
					stmt14Days.setInt(6, logInfo.getValue().getDayVipBackUser());
					stmt14Days.setDouble(7, logInfo.getValue().getDayBackRate());
					stmt14Days.setDouble(8, logInfo.getValue().getDayVipBackRate());
					stmt14Days.addBatch();
				}
				stmt14Days.executeBatch();
				stmt14Days.getConnection().commit();
			}
			if (null != result30day && !result30day.isEmpty()) {
				stmt30Days = getMysqlStatement("insert into back_user_30day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) " +
						"values (?,"+tzOffset+",0,0,?,?,?,?,?,?,?)");
				stmt30Days.addBatch("delete from back_user_30day where day = '" + sDay + "' and serverid ='0' and platformid = '0' and channelid !='0' and timezone="+tzOffset+"");
				for (Map.Entry<String, BackUserDTO> logInfo : result30day.entrySet()) {
					stmt30Days.setTimestamp(1, time);
					stmt30Days.setInt(2, Integer.parseInt(logInfo.getKey()));
					stmt30Days.setInt(3, logInfo.getValue().getDayUserActive());
					stmt30Days.setInt(4, logInfo.getValue().getDayBackUser());
					stmt30Days.setInt(5, logInfo.getValue().getDayVipUserActive());
					stmt30Days.setInt(6, logInfo.getValue().getDayVipBackUser());
					stmt30Days.setDouble(7, logInfo.getValue().getDayBackRate());
					stmt30Days.setDouble(8, logInfo.getValue().getDayVipBackRate());
					stmt30Days.addBatch();
				}
				stmt30Days.executeBatch();
				stmt30Days.getConnection().commit();
			}
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success and on failure; statements for skipped windows are still null when
            // they are passed here.
            closeAllConnection(stmt7Days,stmt14Days,stmt30Days,stm,result);
        }
    }

	/**
	 * Returns per-channel counts for the window whose length is -days (the caller passes -7, -14
	 * or -30), or null when DateUtil.isOpenedDate rejects the date days away from day. Four
	 * queries fill the map in turn. A channel seen in any of them gets an entry, and any count
	 * that no query sets stays 0.
	 */
	private Map<String, BackUserDTO> getBackUserInfo(Statement statement, ResultSet result, String day, int days, String timezone) throws SQLException {
        String openday = DateUtil.getFewDaysAgoString(day, days);
        boolean isOpened = DateUtil.isOpenedDate(openday);
        if(!isOpened){
            return null;
        }
        Map<String, BackUserDTO> resultMap = new HashMap<String, BackUserDTO>();
        // For day D and days=-7, the login snapshot is read from D offset by -1. A user counts as
        // returning when its last login in that snapshot is earlier than D offset by -7 plus "
        // 23:59:59".
        String firstloginday =DateUtil.getFewDaysAgoString(day, -1);
		String firstlogintime =DateUtil.getFewDaysAgoString(day, days)+" 23:59:59";
		String vipday;
		// VIP membership means any level-up with afterlevel>0 since mOpenDate. With multi-timezone
		// data, dt is widened to the following day and eventtime is capped at the end of day in
		// that timezone; otherwise only dt before day is read.
		if(is_multi_timezone.equals("true")) {
			String followingDay =DateUtil.getFewDaysAgoString(day, 1);
			long firstlogintime_ms = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			vipday = " dt>='" + mOpenDate + "' and dt<='" + followingDay + "' and eventtime <= "+firstlogintime_ms+" ";
		}else{
			vipday = " dt>='"+mOpenDate+"' and dt<'"+day+"' ";
		}

        //获取当日活跃用户人数
		String join_sql="";
    	String userid_sql="";
    	// A left join plus the c.userid is null filter drops users listed in remove_userid_kudu
    	// with usertype 1; otherwise both fragments stay empty and every active user counts.
    	if (remove_userid !=null && remove_userid.equals("true")) {
    		join_sql=" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 " ;
    		userid_sql = " and c.userid is null ";
		}
        // Distinct active users per channel for the day and timezone; this is the denominator of
        // the back rate.
        String sql = "select a.channel, count(distinct a.userid) from dayuseractive a "+join_sql+" where a.dt = '" + day + "' and a.timezone="+timezone+userid_sql+" group by a.channel";
        ResultSet activeUser = statement.executeQuery(sql);
        while (activeUser.next()) {
            String channel = activeUser.getString(1);
            BackUserDTO backUserDTO = resultMap.get(channel);
            if (null == backUserDTO) {
                backUserDTO = new BackUserDTO();
                resultMap.put(channel, backUserDTO);
            }
            backUserDTO.setDayUserActive(activeUser.getInt(2));
        }
        activeUser.close();
        activeUser = null;

        //获取当日回流用户人数（指数日之前回流）
        String sql2 = "select a.channel,count(distinct a.userid) from (select distinct a.channel, a.userid from dayuseractive a "+join_sql+" where a.dt = '" + day + "' and a.timezone="+timezone+userid_sql+") as a join " +
        		"(select distinct channel,userid from totaluserlastlogin where dt = '" + firstloginday + "' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<'"+firstlogintime+"') b on a.userid = b.userid and a.channel = b.channel group by a.channel;";
        // Returning users are those active today who appear in the previous day's
        // totaluserlastlogin snapshot (serverid and platform 0, channel not '0') with a last login
        // before the cutoff, matched on both user and channel.
        ResultSet logInfo2 = statement.executeQuery(sql2);
        while (logInfo2.next()) {
            String channel = logInfo2.getString(1);
            BackUserDTO backUserDTO = resultMap.get(channel);
            if (null == backUserDTO) {
                backUserDTO = new BackUserDTO();
                resultMap.put(channel, backUserDTO);
            }
            backUserDTO.setDayBackUser(logInfo2.getInt(2));
        }
        logInfo2.close();
        logInfo2 = null;

        //获取vip当日活跃用户人数
        String sql3 = "select a.channel,count(distinct a.userid) from (select distinct a.channel, a.userid from dayuseractive a "+join_sql+" where a.dt = '" + day + "' and a.timezone="+timezone+userid_sql+") as a join " +
        		"(select distinct channel,userid from viplevelup where "+vipday+" and afterlevel>0) b on a.userid = b.userid and a.channel = b.channel group by a.channel;";
        // VIP active users are today's active users, matched by user and channel, who have a
        // qualifying level-up in the vipday range; this is the denominator of the VIP back rate.
        ResultSet logInfo3 = statement.executeQuery(sql3);
        while (logInfo3.next()) {
            String channel = logInfo3.getString(1);
            BackUserDTO backUserDTO = resultMap.get(channel);
            if (null == backUserDTO) {
                backUserDTO = new BackUserDTO();
                resultMap.put(channel, backUserDTO);
            }
            backUserDTO.setDayVipUserActive(logInfo3.getInt(2));
        }
        logInfo3.close();
        logInfo3 = null;

        //获取vip当日回流用户人数（指数日之前回流）
        String sql4 = "select a.channel,count(distinct a.userid) from (select distinct a.channel, a.userid from dayuseractive a "+join_sql+" where a.dt = '" + day + "' and a.timezone="+timezone+userid_sql+") as a " +
        		"join (select distinct channel,userid from totaluserlastlogin where dt = '" + firstloginday + "' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<'"+firstlogintime+"') b on a.userid = b.userid and a.channel = b.channel join " +
        		"(select distinct channel,userid from viplevelup where "+vipday+" and afterlevel>0) c on a.userid = c.userid and a.channel = c.channel group by a.channel;";
        // VIP returning users come from joining both the returning-user and VIP subqueries, so per
        // channel this count never exceeds either of the two previous counts.
        ResultSet logInfo4 = statement.executeQuery(sql4);
        while (logInfo4.next()) {
            String channel = logInfo4.getString(1);
            BackUserDTO backUserDTO = resultMap.get(channel);
            if (null == backUserDTO) {
                backUserDTO = new BackUserDTO();
                resultMap.put(channel, backUserDTO);
            }
            backUserDTO.setDayVipBackUser(logInfo4.getInt(2));
        }
        logInfo4.close();
        logInfo4 = null;
        return resultMap;
    }
    /**
     * Per-channel counters filled by the four queries; fields that no query sets stay 0, and the
     * two rates are computed on read rather than stored.
     */
    private static final class BackUserDTO{
        /**
         *当天活跃用户人数
         */
        private int dayUserActive=0;
        /**
         *当天回流用户人数  指数日之前回流
         */
		private int dayBackUser = 0;
		
		/**
		 * VIP users active on the day; denominator of getDayVipBackRate.
		 */
		private int dayVipUserActive = 0;
        /**
         *当天vip回流用户人数  指数日之前回流
         */
        private int dayVipBackUser = 0;
        
        public BackUserDTO(){}

        public int getDayUserActive() {
            return dayUserActive;
        }
        public void setDayUserActive(int dayUserActive) {
            this.dayUserActive = dayUserActive;
        }
        public int getDayBackUser() {
            return dayBackUser;
        }
        public void setDayBackUser(int dayBackUser) {
            this.dayBackUser = dayBackUser;
        }
        public int getDayVipUserActive() {
            return dayVipUserActive;
        }
        public void setDayVipUserActive(int dayVipUserActive) {
            this.dayVipUserActive = dayVipUserActive;
        }
        public int getDayVipBackUser() {
			return dayVipBackUser;
		}
		public void setDayVipBackUser(int dayVipBackUser) {
			this.dayVipBackUser = dayVipBackUser;
		}
		/**
		 * Share of active users that are returning, e.g. 3 returning out of 12 active gives 0.25;
		 * with 0 active users it yields 0.0 instead of dividing by zero.
		 */
		public double getDayBackRate() {
			return dayUserActive==0?0.00:dayBackUser*1.0/dayUserActive;
		}
		/**
		 * Same ratio for VIP users; with 0 active VIP users it yields 0.0.
		 */
		public double getDayVipBackRate() {
	            return dayVipUserActive==0?0.00:dayVipBackUser*1.0/dayVipUserActive;
		}

		@Override
		public String toString() {
			return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser + ", dayVipUserActive="
					+ dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
		}

    }
	
	/**
	 * Expects the day, the statement id and the timezone offset; with any other argument count, or
	 * a first argument for which DateUtil.getDay returns null, it exits without doing anything.
	 */
	public static void main(String[] args) throws Exception {
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
        	new BackUserDays().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
