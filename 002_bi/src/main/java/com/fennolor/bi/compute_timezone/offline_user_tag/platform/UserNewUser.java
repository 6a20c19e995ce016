/*
 * Reads distinct new-user counts per platform and tag for one day and offset from
 * tagtotalusercreate and writes them to new_user_tag with server and channel '0'. A delete of that
 * day's non-zero platform rows for the offset is queued first in the same batch, so a rerun
 * replaces rather than duplicates them, and the batch is committed once after it runs.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts new users per platform and tag on the given day, for every platform except 0, server 0
 * and channel '0'.
 */
public class UserNewUser extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Normalised before any use in SQL text; a non-numeric value throws NumberFormatException
        // here, before any connection opens.
        timezone = toNumericLiteral(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement pstmt2 = null;
        ResultSet pstmt3 = null;
        
        try {
            pstmt2 = getBigDataStatement(statementId);
            pstmt3 = pstmt2.executeQuery("select platform, tagvalue, count(distinct userid) from tagtotalusercreate"
            		+ " where dt = '"+day+"' and timezone = "+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by platform, tagvalue");
            
            pstmt = getMysqlStatement("insert into new_user_tag (day,timezone,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,?,?,?,?)");
            pstmt.addBatch("delete from new_user_tag where day = '"+day+"' "
            		+ "and serverid = '0' and channelid = '0' and platformid != '0' and timezone = "+timezone+"");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (pstmt3.next()) {
                // Users with no tag value are stored under Unknown.
                String tagValue = pstmt3.getString(2) == null ? "Unknown" : pstmt3.getString(2);
                pstmt.setTimestamp(1, timestamp);
                pstmt.setString(2, "0");
                pstmt.setString(3, "0");
                pstmt.setString(4, pstmt3.getString(1));
                pstmt.setString(5, tagValue);
                pstmt.setInt(6, pstmt3.getInt(3));
                pstmt.addBatch();
            }
            pstmt.executeBatch();pstmt.getConnection().commit();
            
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	closeAllConnection(pstmt, pstmt2, pstmt3);
        }


    }
    /**
     * Trims, parses as BigDecimal and prints without an exponent, so " +8 " gives 8 and "1E1"
     * gives 10; a null value throws NullPointerException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments and a day that parses; otherwise it returns
		// without doing any work.
		if ( args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserNewUser userNewUser = new UserNewUser();
			userNewUser.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}



}
