/*
 * Counts logins and distinct logged-in users for one day in one timezone, skipping excluded users
 * when that option is on. It stores the total, the user count and the average per user as a single
 * all-server row in da_logintimes. The day's old row is deleted in the same batch ahead of the new
 * insert, then the batch is committed.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  DA 头部页面：登录次数
 */
public class DaLoginTimes extends SQLBase{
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
			//去金主
			String gucjoin1 = "";
			String gucwhere1 = "";
			if (remove_userid !=null && remove_userid.equals("true")) {
				gucjoin1 = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				gucwhere1 = " and c.userid is null ";
			}

			String backTime = "";
			// A day in the given timezone can fall under neighboring dt values. So dt is scanned
			// from the day before through the day after, and eventtime is cut to that local day's
			// first and last second.
			if (is_multi_timezone.equals("true")) {
				String front1 = DateUtil.getFewDaysAgoString(day, -1);
				String afterDay = DateUtil.getFewDaysAgoString(day, 1);
				
				long daybegina = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long dayendb = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				backTime = " a.dt >= '" + front1 + "' and a.dt <= '" + afterDay + "' and a.eventtime >= " +daybegina+ " and a.eventtime <= " +dayendb+ " ";
			} else {
				backTime = " a.dt = '"+day+"' ";
			}
			
			statement = getBigDataStatement(bigdata);
			// With no group by, the query yields one row: total logins and distinct users.
			String sqlselect = "select count(a.userid), count(distinct a.userid) from userlogin a "+gucjoin1+" where "+backTime+gucwhere1;
			rsdailylogin = statement.executeQuery(sqlselect);
			preparedStatement = getMysqlStatement("insert into da_logintimes (day,timezone,serverid,channelid,platformid,totaltimes,usernums,averagetimes) values (?,"+timezone+",?,?,?,?,?,?)");
			// Queued before the insert, so a rerun replaces the day's row.
			preparedStatement.addBatch("delete from da_logintimes where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");
			Timestamp tsDay = new  Timestamp(DateUtil.getDay(day).getTime());
			while (rsdailylogin.next())
			{
				preparedStatement.setTimestamp(1, tsDay);
				preparedStatement.setString(2, "0");
				preparedStatement.setString(3, "0");
				preparedStatement.setString(4, "0");
				preparedStatement.setLong(5, rsdailylogin.getLong(1));
				// Zero users is stored as 1 so the average can divide. For example, 150 logins by
				// 60 users stores 60 users and an average of 2.5.
				int d2 = rsdailylogin.getInt(2)==0?1:rsdailylogin.getInt(2);
				preparedStatement.setInt(6, d2 );
				// NumberUtil.doubleKeepTwoNumber keeps two decimals, so 100 logins by 3 users give
				// about 33.33.
				preparedStatement.setDouble(7, NumberUtil.doubleKeepTwoNumber(rsdailylogin.getLong(1) * 1.0 / d2));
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
        	DaLoginTimes oj = new DaLoginTimes();
        	oj.selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}

}
