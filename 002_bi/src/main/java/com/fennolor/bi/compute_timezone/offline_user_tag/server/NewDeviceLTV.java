/*
 * Computes cumulative payment per server and tag for device cohorts created 0 to 359 days before
 * the run day. Each payment is bounded to the time from the cohort's first second to the end of
 * the run day. Cohort queries are combined in groups with union all and run against the big-data
 * store. All result rows go into one MySQL batch that first deletes the rows already stored for
 * this end day. Every cohort's row carries the run day as endday and its creation date as
 * startday.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cumulative payment (LTV) of device cohorts, per server and tag, measured up to the end of the
 * given day.
 */
public class NewDeviceLTV extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * At most this many cohort queries are joined into one union all query.
	 */
	private static final int SeqNum = 5;
	/**
	 * Offsets 0 through 59 daily, then every 30 days up to 359, giving 70 cohorts.
	 */
	private static final int[] days = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,209,239,269,299,329,359};
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psmt = null;
		Statement st = null;
		ResultSet rs = null;
		
		// A positive offset moves forward, so day 2021-01-10 gives 2021-01-11 as the last
		// partition read.
		String endDay = DateUtil.getFewDaysAgoString(day, 1);
		// Last second of the run day in the given timezone; the upper bound on payment event time.
		long ts = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
		
		try {
			st = getBigDataStatement(statementId);
			
			psmt = getMysqlStatement("insert into new_device_ltv_tag (startday,endday,timezone,platformid,channelid,serverid,tagvalue,addcash_device,cashadd) values (?,?,"+timezone+",'0','0',?,?,?,?)");
			
			psmt.addBatch("delete from new_device_ltv_tag where endday = '" + day + "' and platformid ='0' and serverid != '0' and channelid='0' and timezone = "+timezone+"");
			
			// 每批最多 SeqNum 个起始日，用 union all 合并成一次查询
			int i,j;
			// With 70 offsets and groups of 5 this gives 14 queries.
			int batchSize = (int) Math.ceil((1.0 * days.length) / SeqNum);
			for( i = 0; i < batchSize; i++ ){
				StringBuffer sb = new StringBuffer();
				for ( j = 0; j < SeqNum; j++ ){
					int index = i * SeqNum + j;
					if ( index >= days.length){
						break;
					}
					int beforeday1 = days[index];
					String beforeday = DateUtil.getFewDaysAgoString(day, -beforeday1);
					String beforeday_1 = DateUtil.getFewDaysAgoString(beforeday, -1);
					// Start of the cohort day in the given timezone. The dt range runs one day
					// wider on each side than the eventtime range, which sets the exact bounds.
					// For example, a cohort of 2021-01-09 reads dt 2021-01-08 to 2021-01-11.
					long tsc = TimeUtil.strToTimestamp(beforeday + " 00:00:00",timezone);
					
					if(!DateUtil.isOpenedDate(beforeday)){
						continue;
					}
					
					String sql = "select '" + beforeday + "',uc.serverid,uc.tagvalue,count(distinct ac.deviceid),sum(ac.cashadd) from addcash ac,"
							+ "(select serverid, tagvalue,deviceid from tagtotalmaccreate where dt = '" + beforeday + "' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0') uc"
							+ " where ac.cashadd > 0 and uc.deviceid = ac.deviceid and uc.serverid = ac.serverid and ac.dt >= '" + beforeday_1 + "' and ac.dt <= '" + endDay + "' and ac.eventtime >= " +tsc +" and ac.eventtime <= " + ts + " group by uc.serverid,uc.tagvalue";
					// The first query of a group takes no separator.
					sb.append(j == 0?"":" union all ").append(sql);
				}
				// A group whose cohorts are all before the open date builds no SQL and is skipped.
				if (sb.length() > 0){
					rs = st.executeQuery(sb.toString());
					while(rs.next()){
						// A null tag is stored as "Unknown".
						String tragId = rs.getString(3)==null? "Unknown" : rs.getString(3);
						
						// The cohort date comes back as the literal first column, which is how
						// rows from different union all parts are told apart.
						psmt.setString(1, rs.getString(1));
						psmt.setString(2, day);
						psmt.setString(3, rs.getString(2));
						psmt.setString(4, tragId);
						psmt.setLong(5, rs.getLong(4));
						psmt.setLong(6, rs.getLong(5));
						psmt.addBatch();
					}
				}
			}
			// Rows from all groups are written by this one execution, after the queued delete.
			psmt.executeBatch();
			psmt.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(psmt,st,rs);
		}
	}
	
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new NewDeviceLTV().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
