/*
 * Counts, per local hour, platform and tag value, the distinct users who paid on one local day and
 * were new active users that day. It then replaces that day's platform rows in
 * realtime_new_user_addcash_user_tag_by_hour. Subquery uc picks tagged active users without an
 * earlier creation record, and the outer query joins their payments.
 * RealTimeComputeUtil.getByHourById turns the result set into hourly objects. One batch deletes
 * the old rows and inserts the new ones before a commit.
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
 * 标签
 * 每日新增充值用户计算
 */
public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		
		ResultSet rs2 = null;
		
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
			// 新增用户充值用户数
			pstmt = this.getMysqlReadStatement("select substring(date_add(FROM_UNIXTIME(ac.eventtime),interval (("+timezone+"-8)*60) minute),1,13) as hour, "
					+ "uc.platform, uc.tagvalue, count(distinct ac.userid) "
					+ "from realtime_addcash as ac, "
					+ "(select distinct a.userid,a.platform,b.tagvalue "
						+ "from realtime_activeuser a left join realtime_tag b on a.userid=b.userid "
						+ "left join totalusercreate c on a.userid=c.userid and c.createday <'"+day+"' and c.timezone = "+timezone+"  "
						+ "where a.logday >="+startDay+" and a.logday <="+endDay+" "
							+ "and a.eventtime >="+start+" and a.eventtime<="+end+" "
							+ "and b.userid is not null and c.userid is null) as uc "
					+ "where ac.userid = uc.userid and ac.logday >="+startDay+" and ac.logday <="+endDay+" "
						+ "and ac.eventtime >="+start+" and ac.eventtime <="+end+" "
						+ "group by hour, uc.platform, uc.tagvalue");
			// The left join to realtime_tag plus b.userid is not null keeps only tagged users.
			// c.userid is null keeps only users with no creation record before day. Hour is the
			// payment time shifted by (timezone-8) hours and cut to its first 13 characters,
			// yyyy-MM-dd HH.
			rs2 = pstmt.executeQuery();
			List<UserResultObj> result = RealTimeComputeUtil.getByHourById(rs2, day);
			pstmt2 = this.getMysqlStatement("insert into "+TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user)"
					+ " values (?,"+timezone+",?,'0','0',?,?,?)");
			// The delete is queued ahead of the inserts, so the day's platform-level rows are
			// cleared and rewritten in the same batch. Re-runs therefore replace rows rather than
			// duplicate them.
			pstmt2.addBatch("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid != '0' and serverid = '0' ");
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
			// The statements and the result set are released even if the query or batch fails.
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
				RealTimeCountryNewUserAddCashUserByHour obj = new RealTimeCountryNewUserAddCashUserByHour();
				obj.selectAndInsertMysql(day, args[1], args[2]);
			}
		}
	}
}
