/*
 * For each cohort start date in a fixed offset list before day, sums positive cash additions per
 * creation tag for users created on that date. The sum covers the span from the cohort's first
 * local midnight through the end of day. Start dates are handled in groups of SeqNum, and each
 * group is sent as one union-all query whose rows carry their start date as column 1. All rows are
 * inserted into new_user_ltv_tag with endday set to day, after a delete of that endday and
 * timezone. Everything goes in one batch, committed at the end.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNewUserLTV extends SQLBase{

    /**
     * The maximum number of start dates combined into one union-all query.
     */
    private final static int SeqNum = 5;
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offsets back from day: every day from 0 to 59, then every 30 days up to 359. That is 70
     * entries, so with SeqNum 5 the outer loop makes ceil(70 / 5) = 14 passes.
     */
    private final static int[] days = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29
    		,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,209
    		,239,269,299,329,359};
    
    @Override
	public void selectAndInsertMysql(String day, String ip, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ip, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement bigDataStmt = null;
        ResultSet pstmt3 = null;
        String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        // The upper eventtime bound, shared by every start date. The raw timezone goes to
        // TimeUtil, while SQL text uses the normalized literal.
        long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
        String timezoneLiteral = toNumericLiteral(timezone);
        try {
            bigDataStmt = getBigDataStatement(ip);
       
            pstmt = getMysqlStatement("insert into new_user_ltv_tag (startday,endday,timezone,serverid,channelid,platformid,tagvalue,addcash_user,cashadd) values (?,?,"+timezoneLiteral+",?,?,?,?,?,?)");
            // Keyed on endday, so a rerun for the same day replaces the rows for every start date
            // at once.
            pstmt.addBatch("delete from new_user_ltv_tag where endday = '"+day+"' "
        			+ "and serverid = '0' and channelid = '0' and platformid = '0' and timezone = "+timezoneLiteral+"");
             
            // query the start days in groups of SeqNum, joined by union all
            int tt0 = (int)Math.ceil(days.length* 1.0 / SeqNum);
            for(int tt=0;tt<tt0;tt++) {
	            StringBuffer tmpSql = new StringBuffer();
	            for(int yy=0;yy<SeqNum;yy++) {
	            	int site = tt * SeqNum + yy;
	            	// Stops the last group at the end of the array when days.length is not a
	            	// multiple of SeqNum.
	            	if(site < days.length) {
	            		
		        	   String dt = DateUtil.getFewDaysAgoString(day, -days[site]);
		        	   // The ac.dt range runs from the day before dt to the day after day, one
		        	   // partition wider at each end. The eventtime bounds then make the exact cut
		        	   // in the given timezone. For example, days[site] = 3 covers payments from
		        	   // local midnight three days before day through 23:59:59 on day.
		        	   String dtBegin = DateUtil.getFewDaysAgoString(dt, -1);
		        	   long beginTime = TimeUtil.strToTimestamp(dt+" 00:00:00",timezone);
		        	   // Dates that DateUtil.isOpenedDate rejects add no subquery and so produce
		        	   // no rows.
		        	   if(!DateUtil.isOpenedDate(dt)) {
		        		   continue;
		        	   }
		        	   String dtSql = "select '"+dt+"',uc.tagvalue,count(distinct ac.userid),sum(ac.cashadd) from addcash ac,(select tagvalue, userid from tagtotalusercreate where dt = '"+dt+"' and timezone = "+timezoneLiteral+" and platform = 0 and serverid = 0 and channel = '0') uc where ac.cashadd > 0 and uc.userid = ac.userid and ac.dt >= '"+dtBegin+"' and ac.dt <= '"+nextDay+"' and ac.eventtime >= "+beginTime+" and ac.eventtime <= "+endTime+" group by uc.tagvalue";//nextDay 包括下一天
		        	   
		               tmpSql.append((yy==0?"":" union all ")+dtSql);
	            	}
	            }
	            // A group whose dates were all skipped sends no query.
	            if(tmpSql.length()>0) {
	            	pstmt3 = bigDataStmt.executeQuery(tmpSql.toString());
		            
		            while (pstmt3.next()) {
		                // Columns are start date, creation tag, distinct payer count and cash sum;
		                // a null tag is stored as "Unknown".
		                String tagValue = pstmt3.getString(2) == null ? "Unknown" : pstmt3.getString(2);
		                pstmt.setString(1, pstmt3.getString(1));
		                // Every row from this run shares day as endday, which matches the delete
		                // above.
		                pstmt.setString(2, day);
		                pstmt.setString(3, "0");
		                pstmt.setString(4, "0");
		                pstmt.setString(5, "0");
		                pstmt.setString(6, tagValue);
		                pstmt.setLong(7, pstmt3.getLong(3));
		                pstmt.setLong(8, pstmt3.getLong(4));
		                pstmt.addBatch();
		            }
	            }
	            
	        }
            pstmt.executeBatch();pstmt.getConnection().commit();
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	closeAllConnection(pstmt, bigDataStmt, pstmt3);
        }
		
	}

    /**
     * Gives a plain decimal for the SQL text. Non-numeric input throws NumberFormatException and
     * null throws NullPointerException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Runs only with exactly three arguments (day, statement id, timezone) and a day that
     * DateUtil.getDay can parse.
     */
    public static void main(String[] args) throws Exception {
		if ( args.length == 3 && DateUtil.getDay(args[0]) != null) {
			UserNewUserLTV userNewUserLTV = new UserNewUserLTV();
			userNewUserLTV.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
