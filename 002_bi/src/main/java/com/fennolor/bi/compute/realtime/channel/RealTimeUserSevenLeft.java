/*
 * Computes seven-day retention per channel for the users created on date6, the run date offset by
 * -6. The first query counts those new users per channel. The second counts how many of them
 * appear in realtime_activeuser on the run date's logday. ComputeUtil merges both counts into one
 * map of UserDayLeftBean, and the cohort day's channel rows in realtime_user_seven_left are
 * deleted and rewritten in one committed batch.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时渠道数据 - 渠道7日留存
 */
public class RealTimeUserSevenLeft extends SQLBase {

	/**
	 * 日志
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger("manager");
	private  static final String TABLE="realtime_user_seven_left";


	/**
	 * 主方法
	 * 
	 * @param date 日期
	 * @throws Exception
	 */
	@Override
	public void selectAndInsertMysql(String date,String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", date, statementId);
		TimeUtil t = new TimeUtil();
		PreparedStatement pstInsert = null;
		PreparedStatement pstRead_1=null;
		PreparedStatement pstRead_2=null;
		ResultSet tRet_1 = null;
		ResultSet tRet_2 = null;
		// date6 keeps its dashes because it is matched against createDay and also becomes the
		// stored day.
		String date6 		  = DateUtil.getFewDaysAgoString(date, -6);			
		String logday 		  = date.replaceAll("-", "");

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select t.channel,count(distinct t.userid) from totalusercreate t ");
			// The self left join keeps only users with no creation row before date6, excluding
			// returning users.
			sb.append("left join totalusercreate b on t.userid = b.userid  and b.createDay < ? ");
			sb.append("where t.createDay = ?  and b.userid is null group by t.channel ");
			pstRead_1=getMysqlReadStatement(sb.toString());
			pstRead_1.setString(1,date6);
			// date6 fills both placeholders: it is the cohort day and the lower bound for earlier
			// creations.
			pstRead_1.setString(2,date6);
			tRet_1=pstRead_1.executeQuery();

			Map<String,UserDayLeftBean> map = new HashMap<String,UserDayLeftBean>();
			// The map starts with creation counts per channel; computeLeftLoginUserNum then works
			// on this same map, so the two calls must stay in this order.
			ComputeUtil.computeLeftUserCreateNum(tRet_1, map);
			sb = new StringBuilder();
			sb.append("select b.channel,count(distinct a.userid) from realtime_activeuser a ");
			// With b.userid not null and c.userid null, an active user counts only if created on
			// date6 and never before, which is the same cohort as the first query.
			sb.append("left join totalusercreate b on a.userid = b.userid and b.createDay = ? ");
			sb.append("left join totalusercreate c on c.userid = b.userid and c.createDay < ? ");
			sb.append("where a.logday = ? ");
			sb.append("and b.userid is not null and c.userid is null group by b.channel");
			pstRead_2=getMysqlReadStatement(sb.toString());
			pstRead_2.setString(1,date6);
			pstRead_2.setString(2,date6);
			// This is the dashless run date, the logday.
			pstRead_2.setString(3,logday);
			tRet_2=pstRead_2.executeQuery();

			ComputeUtil.computeLeftLoginUserNum(tRet_2, map);
			pstInsert =getMysqlStatement("insert into "+TABLE+" (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left) values (?,'0',?,'0',?,?,?)");
			// The rows are keyed by the cohort day date6, not the run date, so rerunning the same
			// date replaces them. Only rows with channelid other than '0' are removed.
			pstInsert.addBatch("delete from "+TABLE+" where day = '" + date6
					+ "' and serverid = '0' and platformid = '0' and channelid != '0' ");
			Timestamp day = new Timestamp(DateUtil.getDay(date6).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				pstInsert.setTimestamp(1, day);
				pstInsert.setString(2, bean.getId());
				pstInsert.setInt(3, bean.getUserCreateNum());
				pstInsert.setInt(4, bean.getLoginUserNum());
				// user_seven_left takes the bean's getDayLeft, which UserDayLeftBean derives from
				// the two counts.
				pstInsert.setFloat(5, bean.getDayLeft());
				pstInsert.addBatch();
			}
			pstInsert.executeBatch();
			// Commit follows the full batch, delete first; if executeBatch throws, no commit is
			// made here.
			pstInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(pstInsert,pstRead_1,pstRead_2,tRet_1,tRet_2);
		}	

	}

	/**
	 * 主函数
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {		
		// Does nothing unless there are exactly two arguments and the first parses as a day.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			String date = args[0];
			RealTimeUserSevenLeft instance = new RealTimeUserSevenLeft();
			instance.selectAndInsertMysql(date,args[1]);
		}
	}
}
