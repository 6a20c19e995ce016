/*
 * Computes third-day retention per tag: the users created two days before the given day, using
 * all-server rows of tagtotalusercreate, and how many of them were active on the given day.
 * Creation counts and active counts are read by two queries, and both are passed to ComputeUtil
 * with one shared map of UserDayLeftBean. The creation day's all-server rows in
 * realtime_user_third_left_tag are then deleted, one row per map entry is batch inserted, and all
 * of it is committed together.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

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

public class RealTimeCountryUserThirdLeft extends SQLBase{


	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_third_left_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
		TimeUtil time = new TimeUtil();
		PreparedStatement pstmtinsert = null;
		PreparedStatement pstmtselect = null;
		PreparedStatement pstmtselect2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		// day2 is two days before day. Rows are stored under this creation day, while activity is
		// taken from day.
		String day2 = DateUtil.getFewDaysAgoString(day, -2); 
		
		try {
			String sql = null;
			
			//转换timezone到北京时区
			String activeWhere = null;
			String logday = null;
			// The multi-timezone window (a logday range of day±1 plus the local-day eventtime
			// bounds) is written into the SQL text, so logday stays null and no third placeholder
			// is bound.
			if(is_multi_timezone.equals("true")) {
				String starttime = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String endtime = DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long startTimeTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTimeTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				activeWhere = " b.logday >=" + starttime + " and b.logday <=" + endtime + " and b.eventtime >=" + startTimeTimestamp + " and b.eventtime <=" + endTimeTimestamp + " ";
			}else {
				logday = day.replaceAll("-","");
				activeWhere = " b.logday = ? ";
			}

			//用户创建数据
			sql = "select tagvalue,count(distinct userid) from tagtotalusercreate where timezone = ? and createDay = ? and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";

			// Binds timezone first and then the creation day, the reverse of the retention query's
			// order.
			pstmtselect = this.getMysqlReadStatement(sql);
			pstmtselect.setString(1, timezone);
			pstmtselect.setString(2, day2);

			rs = pstmtselect.executeQuery();

			Map<String,UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();

			ComputeUtil.computeLeftUserCreateNum(rs,map);

			//三日用户留存
			sql="select a.tagvalue, count(distinct a.userid) from "
					+"(select distinct tagvalue, userid from tagtotalusercreate where createday=? and timezone=? and platform = 0 and serverid = 0 and channel = '0')a "
					+"inner join realtime_activeuser b on a.userid=b.userid "
					+"where "+activeWhere+" group by a.tagvalue";


			// Binds createday and timezone, plus logday when a single timezone is used.
			pstmtselect2 = this.getMysqlReadStatement(sql);
			pstmtselect2.setString(1, day2);
			pstmtselect2.setString(2, timezone);
			if(logday != null) pstmtselect2.setString(3, logday);

			rs2 = pstmtselect2.executeQuery();

			// Receives the same map as the creation-count call, so the insert loop below reads
			// both counts and the rate from its beans.
			ComputeUtil.computeLeftLoginUserNum(rs2,map);	

			sql = "insert into " + TABLE +" (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,?,?,?,?,?,?,?,?)";

			pstmtinsert = this.getMysqlStatement(sql);

			sql = "delete from " + TABLE +" where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
			try (PreparedStatement pstmtdelete = pstmtinsert.getConnection().prepareStatement(sql)) {
				// The delete uses day2, the same day as the timestamp on the inserted rows, so a
				// rerun replaces that creation day's rows.
				pstmtdelete.setString(1, day2);
				pstmtdelete.setString(2, timezone);
				pstmtdelete.execute();
			}

			Timestamp dayTs = new Timestamp(DateUtil.getDay(day2).getTime());

			// Each map entry becomes one row with all-server markers "0", which the delete above
			// also matches.
			for(Map.Entry<String, UserDayLeftBean> entry:map.entrySet()){
				UserDayLeftBean bean = entry.getValue();
				pstmtinsert.setTimestamp(1, dayTs);
				pstmtinsert.setString(2, timezone);
				pstmtinsert.setString(3, "0");
				pstmtinsert.setString(4, "0");
				pstmtinsert.setString(5, "0");
				pstmtinsert.setString(6, bean.getId());
				pstmtinsert.setInt(7, bean.getUserCreateNum());
				pstmtinsert.setInt(8, bean.getLoginUserNum());
				pstmtinsert.setFloat(9, bean.getDayLeft());
				pstmtinsert.addBatch();
			}

			pstmtinsert.executeBatch();
			pstmtinsert.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());

		}
		finally{
			closeAllConnection(pstmtinsert, pstmtselect, pstmtselect2, rs, rs2);
		}
	}


/**
 * Runs only with exactly three arguments whose first is a date DateUtil.getDay accepts; otherwise
 * it returns without work.
 */
public static void main(String[] args) throws Exception {
	if(args.length==3&&DateUtil.getDay(args[0])!=null){
		RealTimeCountryUserThirdLeft g = new RealTimeCountryUserThirdLeft();
		g.selectAndInsertMysql(args[0],args[1], args[2]);
	}
}

}
