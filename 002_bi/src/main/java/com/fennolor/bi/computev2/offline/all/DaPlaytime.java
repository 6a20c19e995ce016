/*
 * Sums playtime from userlogout records for one day and timezone and counts the distinct users,
 * either per country tag or as one 'nation' group. Each group's total, user count and average go
 * into da_playtime. Excluded users are dropped when that option is on. The day's all-server rows
 * are deleted in the batch ahead of the inserts, and the batch is committed once.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  DA 头部页面：每日平均游戏时长
 */
public class DaPlaytime extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String bigdata, String timezone) throws Exception
	{		
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigdata, timezone);
		
		TimeUtil tim = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet rsdailylogin = null;
		
		try {
			String gucjoin1 = "";
			String gucwhere1 = "";
			if (remove_userid !=null && remove_userid.equals("true")) {
				gucjoin1 = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				gucwhere1 = " and c.userid is null ";
			}

			String front1 = "";
			String afterDay = "";
			String daybegina = "0";
			String dayendb = "0";
			String backTime = "";
			// Uses a local-day window: dt runs from day-1 to day+1, and eventtime is limited to
			// that day's first and last second in the timezone.
			if (is_multi_timezone.equals("true")) {
				front1 = DateUtil.getFewDaysAgoString(day, -1);
				afterDay = DateUtil.getFewDaysAgoString(day, 1);
				
				daybegina = String.valueOf(TimeUtil.strToTimestamp(day + " 00:00:00", timezone));
				dayendb = String.valueOf(TimeUtil.strToTimestamp(day + " 23:59:59", timezone));
				backTime = " a.dt >= '" + front1 + "' and a.dt <= '" + afterDay + "' and a.eventtime >= " +daybegina+ " and a.eventtime <= " +dayendb+ " ";
			} else {
				backTime = " a.dt = '"+day+"' ";
			}
			
			String afterSelect = "";
			String afterJoin = "";
			// 按用户国家标签分组
			if (ifornot_country.equals("true")) {
				afterSelect = " ifnull(b.tagvalue, '未知') as tagvalue ";
				afterJoin = " left join (select id,tagvalue from tag where dt >= '"+mOpenDate+"' and dt <= '"+day+"') as b on a.userid = b.id ";
			} else {
				afterSelect = " 'nation' as tagvalue ";
			}
			statement = getBigDataStatement(bigdata);
			// The group by uses the alias from afterSelect, so it groups by the country tag or by
			// the single constant 'nation'.
			String sqlselect = "select "+afterSelect+", sum(playtime), count(distinct a.userid) from userlogout a "+afterJoin+gucjoin1+" where "+backTime+gucwhere1+" group by tagvalue";
			rsdailylogin = statement.executeQuery(sqlselect);
			preparedStatement = getMysqlStatement("insert into da_playtime (day,timezone,tagvalue,serverid,channelid,platformid,sumplaytime,useridnum,da_playtime) values (?,"+timezone+",?,?,?,?,?,?,?)");
			// The delete does not filter on tagvalue, so every tag row for the day is removed
			// before the new rows are inserted.
			preparedStatement.addBatch("delete from da_playtime where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");
			Timestamp tsDay = new  Timestamp(DateUtil.getDay(day).getTime());
			while (rsdailylogin.next())
			{
				preparedStatement.setTimestamp(1, tsDay);
				preparedStatement.setString(2, rsdailylogin.getString(1));
				preparedStatement.setString(3, "0");
				preparedStatement.setString(4, "0");
				preparedStatement.setString(5, "0");
				preparedStatement.setLong(6, rsdailylogin.getLong(2));
				// Zero users becomes 1 so the division stays valid.
				int userids = rsdailylogin.getInt(3)==0?1:rsdailylogin.getInt(3);
				preparedStatement.setInt(7, userids );
				// Long division truncates: a total of 7250 over 3 users stores 2416.
				preparedStatement.setLong(8, rsdailylogin.getLong(2) / userids);
				preparedStatement.addBatch();
			}
			
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", tim.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, rsdailylogin);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
        // Runs only with exactly three arguments and a day that DateUtil.getDay parses.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null)
        {
        	DaPlaytime oj = new DaPlaytime();
        	oj.selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}

}
