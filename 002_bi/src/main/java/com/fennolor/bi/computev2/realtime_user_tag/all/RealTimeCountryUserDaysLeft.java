/*
 * For each creation day from 1 to 29 days before the given day, and for each tag, counts the users
 * created then and how many of them were active on the given day. Only all-server rows of
 * tagtotalusercreate are used, and the ratio of active to created users is stored as well. Old
 * all-server rows for the day are deleted first. Creation days are then queried in blocks of four,
 * and every block's rows go into one insert batch that is executed and committed once at the end.
 * is_multi_timezone chooses between an exact logday match and a logday range with an eventtime
 * window for the activity subquery.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserDaysLeft extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final int SeqNum = 3;
	private static final String TABLE= "realtime_user_days_left";
	private static final int days = 24;

	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
		TimeUtil time = new TimeUtil();
		PreparedStatement pstmtinsert = null;
		PreparedStatement pstmtselect = null;
		ResultSet rs = null;
		
		try {
			String sql = null;
			
			//转换timezone到北京时区
			String activeWhere = null;
			String logday = null;
			// The multi-timezone filter is written into the SQL text, so the select has a seventh
			// placeholder only in single-timezone mode.
			if(is_multi_timezone.equals("true")) {
				String starttime = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String endtime = DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long startTimeTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTimeTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				activeWhere = " logday >=" + starttime + " and logday <=" + endtime + " and eventtime >=" + startTimeTimestamp + " and eventtime <=" + endTimeTimestamp + " ";
			}else {
				logday = day.replaceAll("-","");
				activeWhere = " logday = ? ";
			}

			sql = "insert into " + TABLE +" (day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?,?,?,?,?,?,?,?,?,?)";

			pstmtinsert = this.getMysqlStatement(sql);

			sql = "delete from " + TABLE +" where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
			// The delete shares the insert statement's connection, so the final commit applies to
			// the delete and the inserted rows together.
			try (PreparedStatement pstmtdelete = pstmtinsert.getConnection().prepareStatement(sql)) {
				pstmtdelete.setString(1, day);
				pstmtdelete.setString(2, timezone);
				pstmtdelete.execute();
			}


			// days / SeqNum is integer division (24 / 3 = 8), so Math.ceil has nothing to round
			// and num is 8. Eight blocks of four reach 32 days back, and the cap below trims that
			// to 29.
			int num = (int) Math.ceil(days / SeqNum);

			// create days are handled in blocks of 4, capped at 29 days ago
			for(int i=0;i<num;i++){
				// Block i spans first = 4i+1 to end = 4i+4 days back. For example, i=0 gives days
				// 1 to 4, and i=7 gives 29 to 32, cut down to day 29 alone.
				int first = i * 4 + 1;
				int end = (i+1) * 4;
				if(first <= 29){
					if(end > 29) end = 29;
					// A negative offset moves backwards in time. leatDt (first days back) is
					// therefore the later bound and firstDt (end days back) the earlier one,
					// matching createday >= firstDt and createday <= leatDt.
					String leatDt = DateUtil.getFewDaysAgoString(day, -first);
					String firstDt = DateUtil.getFewDaysAgoString(day, -end);

					// The left join keeps creation-day and tag groups in which nobody was active,
					// and ifnull turns their missing count into 0.
					sql = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0) from " +
							"(select createday, tagvalue, count(distinct userid) as newuser from tagtotalusercreate force index(createday_index) " +
							"where createday>=? and createday<=? and timezone=?"+
							" and platform = 0 and serverid = 0 and channel = '0' group by createday, tagvalue)" +
							"a left join(select a.mindt, a.tagvalue, count(distinct a.userid) leftuser from " +
							"(select distinct createday as mindt,userid,tagvalue from tagtotalusercreate force index(createday_index) where createday>=?"+
							" and createday<=? and timezone=? and serverid=0 and channel='0' and platform=0) a " +
							"inner join (select distinct userid from realtime_activeuser where " + activeWhere + ") b " +
							"on a.userid=b.userid group by a.mindt, a.tagvalue)b on a.createday = b.mindt and a.tagvalue= b.tagvalue";

					// A new statement and result set is made on every pass after the previous ones
					// are closed; the last ones are closed in finally.
					closeAllConnection(rs, pstmtselect);
					pstmtselect = this.getMysqlReadStatement(sql);
					pstmtselect.setString(1, firstDt);
					pstmtselect.setString(2, leatDt);
					pstmtselect.setString(3, timezone);
					pstmtselect.setString(4, firstDt);
					pstmtselect.setString(5, leatDt);
					pstmtselect.setString(6, timezone);
					if(logday != null) pstmtselect.setString(7, logday);
					rs = pstmtselect.executeQuery();

					Timestamp dayTs = new Timestamp(DateUtil.getDay(day).getTime());

					while(rs.next()){
						// res is the number of users created in the group and is at least 1, since
						// each group comes from existing rows. ans is the number of those users
						// who were active. For 3 active out of 8 created, the stored ratio is
						// 0.375 after ComputeUtil.retainFourDecimal.
						Integer res = rs.getInt(3);
						Integer ans = rs.getInt(4);

						pstmtinsert.setTimestamp(1, dayTs);
						pstmtinsert.setString(2, timezone);
						pstmtinsert.setString(3, "0");
						pstmtinsert.setString(4, "0");
						pstmtinsert.setString(5, "0");
						pstmtinsert.setString(6, rs.getString(1));
						pstmtinsert.setString(7, rs.getString(2));
						pstmtinsert.setInt(8, res);
						pstmtinsert.setInt(9, ans);
						pstmtinsert.setFloat(10, ComputeUtil.retainFourDecimal(ans.floatValue()/res.floatValue()));
						pstmtinsert.addBatch();
					}
				}
			}
			// All blocks share this single executeBatch and commit.
			pstmtinsert.executeBatch();
			pstmtinsert.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		}
		finally{
			closeAllConnection(pstmtinsert, pstmtselect, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length==3&&DateUtil.getDay(args[0])!=null){
			RealTimeCountryUserDaysLeft g = new RealTimeCountryUserDaysLeft();
			g.selectAndInsertMysql(args[0],args[1], args[2]);
		}
	}
}
