/*
 * Sums the cash added on one day per hour and user tag, counting only new users, and replaces that
 * day's all-server rows in realtime_new_user_cashadd_tag_by_hour with the sums. In the default
 * query, new users are users active that day who carry a tag and have no totalusercreate row from
 * before the day in this timezone. The inherited flag is_multi_timezone picks the date filter:
 * either an exact logday match or a logday range with an eventtime window. The flag
 * realtime_compute_byHour switches to users created on the day itself. Query rows go through
 * RealTimeComputeUtil.getByHour, then the old rows are deleted, the new rows are batch inserted
 * and everything is committed, in that order.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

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

public class RealTimeCountryNewUserCashAddByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
		TimeUtil time = new TimeUtil();
		PreparedStatement pstmtinsert = null;
		PreparedStatement pstmtselect = null;
		ResultSet rs = null;
		try {
			String sql = null;
			String substr = null;
			String activeWhere = null;
			String addcashWhere = null;
			String logday = null;
			//转换timezone到北京时区
			if(is_multi_timezone.equals("true")) {
				String starttime = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String endtime = DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long startTimeTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTimeTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// The hour label shifts the event time by (timezone-8)*60 minutes and then keeps
				// the first 13 characters (date plus hour). For timezone 0 that shift is -480
				// minutes. This ? becomes the first parameter of the default query.
				substr = " substring(date_add(FROM_UNIXTIME(ac.eventtime),interval ((?-8)*60) minute),1,13) as hour ";
				activeWhere = " a.logday >="+starttime+" and a.logday <="+endtime+" and a.eventtime >="+startTimeTimestamp+" and a.eventtime <="+endTimeTimestamp+" ";
				addcashWhere = " ac.logday >="+starttime+" and ac.logday <="+endtime+" and ac.eventtime >="+startTimeTimestamp+" and ac.eventtime <="+endTimeTimestamp+" ";
			}else {
				// In single-timezone mode logday is compared with dashes stripped, and both
				// where-clauses take it as a placeholder.
				logday = day.replaceAll("-","");
				substr = " substring(ac.logtime,1,13) as hour ";
				activeWhere = " a.logday = ? ";
				addcashWhere = " ac.logday = ? ";
			}		
			
			
			// The inner select keeps distinct active, tagged users whose totalusercreate left join
			// finds no row created before day in this timezone. Their addcash rows are then summed
			// per hour and tag.
			sql = "select "+substr+", uc.tagvalue,sum(ac.cashadd)"
					+ " from realtime_addcash as ac,(select distinct a.userid,b.tagvalue from realtime_activeuser a force index(activeuser_logday_index)  left join realtime_tag b "
					+ "on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and c.createday <? and timezone = ?  where " + activeWhere + " and b.userid is not null and c.userid is null"
					+ ") as uc where ac.userid = uc.userid and " + addcashWhere + " group by hour,uc.tagvalue";

			// The byHour variant takes the hour from the user's creation logtime and the tag from
			// totalusercreate. It sums cash only for users created on day whose tag is non-empty.
			if("true".equals(realtime_compute_byHour)){
				sql = "select substring(uc.logtime,1,13) as hour, uc.tagvalue, sum(ac.cashadd) from " +
						"realtime_addcash as ac, (select distinct userid, tagvalue, logtime from totalusercreate " +
						"where createday = ? and timezone = ? and tagvalue != ''" +
						") as uc where ac.userid = uc.userid and " + addcashWhere + " group by hour, uc.tagvalue";
			}

			pstmtselect = this.getMysqlReadStatement(sql);
			// Parameters must be bound in the order the placeholders appear in the chosen SQL.
			// logday is null exactly in multi-timezone mode, where the where-clauses hold no
			// placeholders.
			int paramIndex = 1;
			if("true".equals(realtime_compute_byHour)){
				pstmtselect.setString(paramIndex++, day);
				pstmtselect.setString(paramIndex++, timezone);
				if(logday != null) pstmtselect.setString(paramIndex++, logday);
			}else {
				// Default query binding order: timezone for the (?-8) shift (multi-timezone only),
				// then the createday bound, then timezone, then logday twice (active users, then
				// cash rows).
				if(logday == null) pstmtselect.setString(paramIndex++, timezone);
				pstmtselect.setString(paramIndex++, day);
				pstmtselect.setString(paramIndex++, timezone);
				if(logday != null) {
					pstmtselect.setString(paramIndex++, logday);
					pstmtselect.setString(paramIndex++, logday);
				}
			}
			rs = pstmtselect.executeQuery();
			// Each query row becomes an object that carries an hour, a tag and an integer sum.
			List<UserResultObj> list = RealTimeComputeUtil.getByHour(rs,day);

			sql = "insert into " + TABLE +" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,?,?,?,?,?,?,?)";

			pstmtinsert = this.getMysqlStatement(sql);

			sql = "delete from " + TABLE +" where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
			// The delete runs on the insert statement's connection before the batch, and the
			// commit below is issued on that same connection. Re-running a day therefore replaces
			// its all-server rows instead of adding duplicates.
			try (PreparedStatement pstmtdelete = pstmtinsert.getConnection().prepareStatement(sql)) {
				pstmtdelete.setString(1, day);
				pstmtdelete.setString(2, timezone);
				pstmtdelete.execute();
			}

			Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());

			// Every row is written with "0" for server, channel and platform, matching the filter
			// of the delete above.
			for(UserResultObj obj : list){
				Integer hour = obj.getHour();
				String tagValue = obj.getTagvalue();
				Integer res = obj.getRes();
				pstmtinsert.setTimestamp(1, dayTs);
				pstmtinsert.setString(2, timezone);
				pstmtinsert.setInt(3, hour);
				pstmtinsert.setString(4, "0");
				pstmtinsert.setString(5, "0");
				pstmtinsert.setString(6, "0");
				pstmtinsert.setString(7, tagValue);
				pstmtinsert.setInt(8, res);
				pstmtinsert.addBatch();
			}

			pstmtinsert.executeBatch();
			pstmtinsert.getConnection().commit();

			LOGGER.info("end, useTime={}", time.getTimeAndReset());

		}finally{
			closeAllConnection(pstmtselect, pstmtinsert, rs);
		}

	}
	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a day that
	 * DateUtil.getDay accepts; otherwise it returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==3&&DateUtil.getDay(args[0])!=null){
			RealTimeCountryNewUserCashAddByHour g = new RealTimeCountryNewUserCashAddByHour();
			g.selectAndInsertMysql(args[0],args[1], args[2]);
		}
	}
}
