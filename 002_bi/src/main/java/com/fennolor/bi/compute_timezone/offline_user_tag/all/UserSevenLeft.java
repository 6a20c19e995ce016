/*
 * Counts, per tag, users created on dtAgo (offset -6 from day) and how many of them appear in
 * tagdayuseractive on day, then stores both counts and the rate in user_seven_left_tag.
 * ComputeUtil merges the two query results into one map keyed by tag. The rows for that cohort
 * date and timezone are deleted and reinserted in one batch followed by a commit. Server, channel
 * and platform are always "0".
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSevenLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String ip, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ip, timezone);
        // Every SQL string embeds the timezone unquoted, so it is first turned into a plain
        // decimal; " 8 " becomes "8".
        timezone = toNumericLiteral(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement bigDataStmt = null;
        ResultSet bigDataRs = null, tagActiveAllRs = null;
        
        // The creation date under study; it is stored as the row's day and used in the delete.
        String dtAgo = DateUtil.getFewDaysAgoString(day, -6); 
        try {
        	 bigDataStmt = getBigDataStatement(ip);
        	 bigDataRs = bigDataStmt.executeQuery("select tagvalue,count(distinct userid) from tagtotalusercreate "
             		+ "where dt = '"+dtAgo+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0' "
                    + "group by tagvalue");
                Map<String, UserDayLeftBean> data = new HashMap<String, UserDayLeftBean>();
                ComputeUtil.computeLeftUserCreateNum(bigDataRs, data);
                // Only creators from dtAgo who have an activity row on day survive the null filter
                // on b.userid. Grouping by b.tagvalue counts a user once per tag they carry on
                // day.
                tagActiveAllRs = bigDataStmt.executeQuery("select b.tagvalue,count(distinct a.userid) from ("
                	+ "select distinct userid from totalusercreate where dt = '"+dtAgo+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a left join "
                	+ "(select DISTINCT userid,tagvalue from tagdayuseractive where dt = '"+day+"' and timezone = "+timezone+") as b on a.userid = b.userid where b.userid is not null group by b.tagvalue");
                ComputeUtil.computeLeftLoginUserNum(tagActiveAllRs, data);
                
                // With the timezone inlined, parameter 1 is the day and 2 to 8 map to the
                // remaining columns.
                pstmt = getMysqlStatement("insert into user_seven_left_tag (day,timezone,serverid,channelid,platformid,"
                        + "tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,"+timezone+",?,?,?,?,?,?,?)");
                // Placed first in the batch so the old rows for this cohort date and timezone are
                // removed before the new ones go in.
                pstmt.addBatch("delete from user_seven_left_tag where day = '"+dtAgo+"' "
                        + "and serverid = '0' and channelid = '0' and platformid = '0' and timezone = "+timezone+"");

                Timestamp timestamp = new Timestamp(DateUtil.getDay(dtAgo).getTime());
                Iterator<Entry<String, UserDayLeftBean>> iterator2 = data.entrySet().iterator();
                while (iterator2.hasNext()) {
                    Map.Entry<String, UserDayLeftBean> entry = iterator2.next();
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    pstmt.setTimestamp(1, timestamp);
                    pstmt.setString(2, "0");
                    pstmt.setString(3, "0");
                    pstmt.setString(4, "0");
                    // The map key's bean id is stored as the tag value.
                    pstmt.setString(5, userDayLeftBean.getId());
                    pstmt.setInt(6, userDayLeftBean.getUserCreateNum());
                    pstmt.setInt(7, userDayLeftBean.getLoginUserNum());
                    pstmt.setFloat(8, userDayLeftBean.getDayLeft());
                    pstmt.addBatch();

                }
                pstmt.executeBatch();pstmt.getConnection().commit();
                
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	closeAllConnection(pstmt, bigDataStmt, bigDataRs, tagActiveAllRs);
        }
		
	}
	

	
	
    /**
     * " 8 " becomes "8" and "1E+1" becomes "10". Non-numeric input throws NumberFormatException
     * and null throws NullPointerException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Runs only for three arguments whose first is a day DateUtil.getDay accepts; otherwise it
     * returns silently.
     */
    public static void main(String[] args) throws Exception {
		if ( args.length == 3 && DateUtil.getDay(args[0]) != null) {
			
			UserSevenLeft userSevenLeft = new UserSevenLeft();

			userSevenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}



}
