/*
 * Counts, per tag, the users created on the cohort day who are active again on the run day, and
 * stores the counts and rate in user_fourteen_left_tag. Two big-data queries run in turn on one
 * statement, and ComputeUtil fills one shared map from them: creation counts first, then login
 * counts. The map is then written as one batch that starts with a delete of the same cohort rows,
 * and the batch is committed.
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

/**
 * Builds 14-day (day 14) retention per tag for users created 13 days before the run day, with all
 * platform, server and channel filters fixed to 0.
 */
public class UserFourteenLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String ip, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ip, timezone);
        // A non-numeric timezone throws NumberFormatException here, before any query, so only a
        // parsed number is spliced into the SQL below.
        timezone = toNumericLiteral(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement bigDataStmt = null;
        ResultSet bigDataRs = null, tagActiveAllRs = null;
        
        // An offset of -13 makes the cohort day 13 days before the run day, e.g. run day
        // 2021-01-30 gives a cohort day of 2021-01-17.
        String dtAgo = DateUtil.getFewDaysAgoString(day, -13);
        try {
        	 bigDataStmt = getBigDataStatement(ip);
        	 bigDataRs = bigDataStmt.executeQuery("select tagvalue,count(distinct userid) from tagtotalusercreate "
             		+ "where dt = '"+dtAgo+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0' "
                    + "group by tagvalue");
                Map<String, UserDayLeftBean> data = new HashMap<String, UserDayLeftBean>();
                // bigDataRs must be fully read here, because running the next query on the same
                // statement closes it under JDBC rules.
                ComputeUtil.computeLeftUserCreateNum(bigDataRs, data);
                // Cohort users come from the untagged creation table and take their tag from
                // run-day activity; the "b.userid is not null" filter makes the left join keep
                // only users who returned.
                tagActiveAllRs = bigDataStmt.executeQuery("select b.tagvalue,count(distinct a.userid) from ("
                	+ "select distinct userid from totalusercreate where dt = '"+dtAgo+"' and timezone = "+timezone+" and platform = 0 and serverid = 0 and channel = '0') as a left join "
                	+ "(select DISTINCT userid,tagvalue from tagdayuseractive where dt = '"+day+"' and timezone = "+timezone+") as b on a.userid = b.userid where b.userid is not null group by b.tagvalue");
                ComputeUtil.computeLeftLoginUserNum(tagActiveAllRs, data);
                
                // Timezone is spliced in as a literal, leaving eight placeholders: day, serverid,
                // channelid, platformid, tag, creation count, login count and rate.
                pstmt = getMysqlStatement("insert into user_fourteen_left_tag (day,timezone,serverid,channelid,platformid,"
                        + "tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,"+timezone+",?,?,?,?,?,?,?)");
                // Queued ahead of the inserts, this clears the cohort day's all-zero rows for the
                // timezone, so a rerun replaces rows instead of duplicating them.
                pstmt.addBatch("delete from user_fourteen_left_tag where day = '"+dtAgo+"' "
                        + "and serverid = '0' and channelid = '0' and platformid = '0' and timezone = "+timezone+"");

                // Rows carry the cohort day, not the run day, matching the delete.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(dtAgo).getTime());
                Iterator<Entry<String, UserDayLeftBean>> iterator2 = data.entrySet().iterator();
                while (iterator2.hasNext()) {
                    Map.Entry<String, UserDayLeftBean> entry = iterator2.next();
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    pstmt.setTimestamp(1, timestamp);
                    pstmt.setString(2, "0");
                    pstmt.setString(3, "0");
                    pstmt.setString(4, "0");
                    pstmt.setString(5, userDayLeftBean.getId());
                    pstmt.setInt(6, userDayLeftBean.getUserCreateNum());
                    pstmt.setInt(7, userDayLeftBean.getLoginUserNum());
                    pstmt.setFloat(8, userDayLeftBean.getDayLeft());
                    pstmt.addBatch();

                }
                // Commit is reached only if the whole batch succeeds; on an exception the finally
                // block just closes resources.
                pstmt.executeBatch();pstmt.getConnection().commit();
                
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	closeAllConnection(pstmt, bigDataStmt, bigDataRs, tagActiveAllRs);
        }
		
	}

	/**
	 * Trims, then parses; toPlainString removes exponent form, so " 1E1 " becomes "10", while
	 * "5.0" keeps its scale. A null value throws NullPointerException.
	 */
	private static String toNumericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	public static void main(String[] args) throws Exception {
		// Needs exactly day, statement id and timezone, with a day DateUtil.getDay accepts; any
		// other input returns silently.
		if ( args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserFourteenLeft userFourteenLeft = new UserFourteenLeft();
			userFourteenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}


}
