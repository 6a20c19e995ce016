/*
 * Sums payment amounts per local hour, platform and tag value, counting payments made on one day
 * by tagged users with no creation record before that day. It then rewrites that day's platform
 * rows in realtime_new_user_cashadd_tag_by_hour. The read query joins payments to the distinct set
 * of qualifying active users, and RealTimeComputeUtil.getByHourById shapes the rows. A delete plus
 * the inserts go out in one batch and one commit.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台
 * 按小时新增充值
 */

public class RealTimeCountryNewUserCashAddByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		   	
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt = null;
	
	    ResultSet rs2 = null;
	    
	    // The logday bounds reach one day either side of day, with dashes stripped, and the
	    // eventtime bounds give the exact local day.
	    String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
			
			// uc holds distinct userid, platform and tag value triples, so a payment is summed
			// once for each platform the payer was active on. A user active on two platforms who
			// paid 10 adds 10 to both. Hour is the payment time shifted by (timezone-8) hours and
			// cut to yyyy-MM-dd HH.
			pstmt = this.getMysqlReadStatement("select substring(date_add(FROM_UNIXTIME(ac.eventtime),interval (("+timezone+"-8)*60) minute),1,13) as hour, "
					+ "uc.platform, uc.tagvalue, sum(ac.cashadd) "
					+ "from realtime_addcash as ac,"
					+ "(select distinct a.userid,a.platform,b.tagvalue "
						+ "from realtime_activeuser a force index(activeuser_logday_index)  left join realtime_tag b on a.userid=b.userid "
						+ "left join totalusercreate c on a.userid=c.userid and c.createday <'"+day+"' and c.timezone = "+timezone+"  "
						+ "where a.logday >="+startDay+" and a.logday <="+endDay+" "
							+ "and a.eventtime >="+start+" and a.eventtime<="+end+" "
							+ "and b.userid is not null and c.userid is null) as uc "
					+ "where ac.userid = uc.userid and ac.logday >="+startDay+" and ac.logday <="+endDay+" "
						+ "and ac.eventtime >="+start+" and ac.eventtime <="+end+" "
						+ "group by hour, uc.platform, uc.tagvalue");
			rs2 = pstmt.executeQuery();
			
			List<UserResultObj> result = RealTimeComputeUtil.getByHourById(rs2, day);
			
			
			pstmt2 = this.getMysqlStatement("insert into "+TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd)"
					+ " values (?,"+timezone+",?,'0','0',?,?,?)");
			// The delete is queued before the inserts, so the day's platform-level rows for this
			// timezone are cleared and rebuilt in the same batch.
			pstmt2.addBatch("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid != '0' and serverid = '0'");
			Timestamp ds=new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj u : result) {
				Integer clocktime = u.getHour();
				String id = u.getId();
				String tagvalue = u.getTagvalue();
				Integer res = u.getRes();
				pstmt2.setTimestamp(1, ds);
				pstmt2.setInt(2, clocktime);
				pstmt2.setString(3, id);
				pstmt2.setString(4, tagvalue);
				pstmt2.setInt(5, res);
				pstmt2.addBatch();
			}
            pstmt2.executeBatch();
            pstmt2.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		
		} finally {
			// The statements and the result set are released even on failure.
			this.closeAllConnection(pstmt,pstmt2,rs2);
		}
	}
	
	/**
	 * Exactly three arguments and a parseable day are required, otherwise nothing runs.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				RealTimeCountryNewUserCashAddByHour obj = new RealTimeCountryNewUserCashAddByHour();
				obj.selectAndInsertMysql(day, args[1], args[2]);
			}
		}
	}
}
