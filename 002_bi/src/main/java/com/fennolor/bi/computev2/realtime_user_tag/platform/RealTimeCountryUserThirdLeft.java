/*
 * Computes third-day retention per platform and tag value for users created two days before a
 * given day, and rewrites realtime_user_third_left_tag for that creation day. A creation-count
 * query and an activity query both feed one map of beans keyed by platform and tag. The old rows
 * for the creation day are deleted, the map is batch-inserted through the same statement, and one
 * commit finishes the run.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时三日留存定制表
 */
public class RealTimeCountryUserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_third_left_tag";
	

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// timezone goes into the SQL text unquoted, so it must parse as a number or the run stops
		// with NumberFormatException.
		timezone = requireNumeric(timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        PreparedStatement pps1 = null;
        PreparedStatement pps2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        
        // The cohort is two days before day, and output rows carry this creation day as their day.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);
        
        try {
            // Activity on day is matched by logday alone, or by neighbouring logdays narrowed to
            // day's eventtime span when multi-timezone is on.
            String logDayCondition = " b.logday = " + day.replaceAll("-", "") + " ";
            
            // 如果是多时区版本，则增加eventTime等字段
            if (this.is_multi_timezone.equals("true")) {
            	String startData = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
            	String endData = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

            	long startDayTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            	long endDayTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                
            	logDayCondition = " b.logday >=" + startData + " and b.logday <=" + endData
                                + " and b.eventtime >=" + startDayTime + " and b.eventtime <=" + endDayTime + " ";
            }
        	
            //先查出新增表
            String userCreateNumSql = "select platform, tagvalue, count(distinct userid) from tagtotalusercreate "
                    + "where timezone = "+ timezone +" and createDay = '" + createDay + "' and platform != 0 "
                    + "and serverid = 0 "
                    + "and channel = '0' group by platform, tagvalue";

            pps1 = getMysqlReadStatement(userCreateNumSql);
            rs1 = pps1.executeQuery();
            Map<String, UserDayLeftBean> dayLeftHashMap = new HashMap<String, UserDayLeftBean>();
            // Creation counts enter the empty map first, and the activity counts below are merged
            // into those same entries.
            ComputeUtil.computeLeftUserCreateNumById(rs1, dayLeftHashMap);
            
            // Only cohort users found in realtime_activeuser on day are counted, grouped by
            // platform and tag.
            String loginUserNumSql = "select a.platform, a.tagvalue, count(distinct a.userid) from (select distinct platform, tagvalue, userid from tagtotalusercreate "
                    + "where createday='" + createDay + "' and timezone="+ timezone +" and platform != 0 and serverid = 0 and channel = '0')a "
                    + "inner join realtime_activeuser b "
                    + "on a.userid=b.userid "
                    + "where " + logDayCondition 
                    + "group by a.platform, a.tagvalue";
            
            pps2 = getMysqlReadStatement(loginUserNumSql);
            rs2 = pps2.executeQuery();
            ComputeUtil.computeLeftLoginUserNumById(rs2, dayLeftHashMap);
            
            // Server and channel are written as '0', matching the scope used by the queries and by
            // the delete.
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,tagvalue" +
					",usercreatenum,loginusernum,user_left_rate) "
					+ "values (?," + timezone + ",'0','0',?,?,?,?,?)");
			// Deleting by createDay and zone lets a rerun overwrite that creation day's
			// platform-level rows.
			String deleteSql = "delete from " + TABLE + " where day = '" + createDay + "' and timezone = " + timezone
					+ " and platformid != '0' and channelid = '0' " + "and serverid = '0'";
			ps.execute(deleteSql);

            Timestamp dateTime = new Timestamp(DateUtil.getDay(createDay).getTime());
            // 批量加入ps
			for (Map.Entry<String, UserDayLeftBean> entry : dayLeftHashMap.entrySet()) {
				UserDayLeftBean dayLeftBean = entry.getValue();
				String userId = dayLeftBean.getId();
				// Assumes the id is "platform_tag"; it is split at the first "_" only, so a tag
				// containing "_" stays whole.
				String platform = userId.split("_", 2)[0];
				// With the limit of 2, an id without "_" yields one element and index 1 throws
				// ArrayIndexOutOfBoundsException.
				String tagValue = userId.split("_", 2)[1];
				ps.setTimestamp(1, dateTime);
				ps.setString(2, platform); // platformId
				ps.setString(3, tagValue); // tagValue
				ps.setInt(4, dayLeftBean.getUserCreateNum()); // userCreateNum
				ps.setInt(5, dayLeftBean.getLoginUserNum()); // loginUserNum
				// user_left_rate takes the bean's stored rate as computed from its two counts.
				ps.setFloat(6, dayLeftBean.getDayLeft());
				ps.addBatch();
			}

            // One executeBatch and commit cover the delete and every insert on this connection.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	// All five resources are closed here whether the run succeeds or fails.
        	closeAllConnection(ps, pps1, pps2, rs1, rs2);
        }
	}
	
	

	/**
	 * Checks that the value parses as a number and returns it unchanged, spaces included.
	 */
	private static String requireNumeric(String value) {
		new BigDecimal(value.trim());
		return value;
	}

	/**
	 * Without exactly three arguments and a parseable day, main returns silently.
	 */
	public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCountryUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
