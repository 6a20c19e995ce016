/*
 * Builds per-tag retention counts for users created on dtAgo (offset -2 from day), checked against
 * tagdayuseractive on day, and writes them to user_third_left_tag. One map keyed by tag receives
 * creation counts from the first query and active counts from the second through ComputeUtil. A
 * delete of the cohort date and timezone runs in the same batch as the inserts, followed by a
 * commit. All rows are for the "0" server, channel and platform slice.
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

public class UserThirdLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String ip, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ip, timezone);
        // Because the timezone goes unquoted into each query, it is reduced to a plain decimal;
        // invalid text throws here.
        timezone = toNumericLiteral(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement bigDataStmt = null;
        ResultSet bigDataRs = null, tagActiveAllRs = null;
        
        // The cohort creation date; it also becomes the stored day and the delete key.
        String dtAgo = DateUtil.getFewDaysAgoString(day, -2); 
        try {
        	 bigDataStmt = getBigDataStatement(ip);
        	 bigDataRs = bigDataStmt.executeQuery("select tagvalue,count(distinct userid) from tagtotalusercreate "
              		+ "where dt = '"+dtAgo+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0' "
                    + "group by tagvalue");
                Map<String, UserDayLeftBean> data = new HashMap<String, UserDayLeftBean>();
                ComputeUtil.computeLeftUserCreateNum(bigDataRs, data);
                // The join with the null check counts only dtAgo creators seen active on day,
                // grouped by their tag on day. A user active under two tags adds one to each.
                tagActiveAllRs = bigDataStmt.executeQuery("select b.tagvalue,count(distinct a.userid) from ("
                	+ "select distinct userid from totalusercreate where dt = '"+dtAgo+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a left join "
                	+ "(select DISTINCT userid,tagvalue from tagdayuseractive where dt = '"+day+"' and timezone = "+timezone+") as b on a.userid = b.userid where b.userid is not null group by b.tagvalue");
                ComputeUtil.computeLeftLoginUserNum(tagActiveAllRs, data);
                
                // The timezone is part of the SQL text, so placeholder 1 is the day and 2 to 8
                // follow the other columns.
                pstmt = getMysqlStatement("insert into user_third_left_tag (day,timezone,serverid,channelid,platformid,"
                        + "tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,"+timezone+",?,?,?,?,?,?,?)");
                // Runs ahead of the inserts so rerunning the job for the same cohort date and
                // timezone replaces its rows.
                pstmt.addBatch("delete from user_third_left_tag where day = '"+dtAgo+"' "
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
                    // The bean id fills the tagvalue column.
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
     * Trimmed and parsed as BigDecimal, then printed without an exponent, so "1E+1" becomes "10";
     * null throws NullPointerException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Expects day, statement id and timezone. Any other argument count, or an unparsable day,
     * makes it return without work.
     */
    public static void main(String[] args) throws Exception {
		if ( args.length == 3 && DateUtil.getDay(args[0]) != null) {
			
			UserThirdLeft userThirdLeft = new UserThirdLeft();

			userThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}


}
