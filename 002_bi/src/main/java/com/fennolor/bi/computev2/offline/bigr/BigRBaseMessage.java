/*
 * Writes one row per high-spending user of one timezone to the MySQL table bigr_base_message,
 * holding profile, role and spend details for the run day. selectAndInsertMysql runs three
 * big-data queries. rs1 returns cumulative spend, the user's role fields and the cash added on the
 * day. rs2 returns channel, creation date, last login, server and last payment date, and rs3
 * returns the role with the largest cumulative cash. rs2 and rs3 are loaded into maps keyed by
 * userid before rs1 is walked, and each rs1 row is combined with them into one batch insert. Rows
 * for the same day and timezone are deleted first and the batch is committed at the end; main runs
 * the job from three arguments.
 */
package com.fennolor.bi.computev2.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大R 团子的基本信息
 */
public class BigRBaseMessage extends SQLBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception 
	{		
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// 时区为整数小时偏移
		Integer.parseInt(timezone);
	    TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStmt = null;
		Statement  statement = null, usrinfoStmt = null, cashStmt = null;
		ResultSet rs1 = null, rs2 = null, rs3 =null;
		// Days before opening return before any statement is opened.
		if(!DateUtil.isOpenedDate(day))
		{
			return;
		}
		try
		{
			// Only the addcash subquery uses this filter; in multi-timezone mode it also reads the
			// neighbouring dt partitions and keeps events from local 00:00:00 to 23:59:59 of day
			// by eventtime.
			String whereBetween = " dt = '"+day+"' ";
			if(is_multi_timezone.equals("true")) {
				String indt1 = DateUtil.getFewDaysAgoString(day,-1), indt2 =  DateUtil.getFewDaysAgoString(day,1);
                long instartts = TimeUtil.strToTimestamp(day+" 00:00:00",timezone), inendts =TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
		 whereBetween = " dt >= '"+indt1+"' and dt <= '"+indt2+"' and eventtime >= "+instartts+" and eventtime <= "+inendts+" ";
			}
			statement = getBigDataStatement(statementId);
			usrinfoStmt = getBigDataStatement(statementId);
			cashStmt = getBigDataStatement(statementId);
			// Result columns: 1 userid, 2 viplevel, 3 roleid, 4 rolename, 5 rolelevel, 6
			// fightvalue, 7 cumulative qian, 8 qian added on day. Role fields are taken with
			// first_value ordered by rolelevel descending, and users below bigRMoney are dropped
			// both here and in the final where clause.
			StringBuilder sql = new StringBuilder("select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,a.qian,IFNULL(c.qian,0) "
					+ "from (select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,b.qian from "
					+ "(select distinct a.userid,a.qian from "
					+ "(select userid, round(sum(totalcash)) qian from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid having round(sum(totalcash))>="+bigRMoney+") a ");
			// 是否剔除内部号
			if(selfSupport.equals("1"))
			{
				// 剔除内部号 (白名单记录)
				sql.append(" left outer join (select distinct userid from specuser where dt>='"+mOpenDate+"') b on a.userid=b.userid where b.userid is null ");
			}
			// addcash rows whose addtype is listed in notinaddtype are excluded when that setting
			// is not empty; a user with no added cash on the day gets 0.
			sql.append(") b join "
					+ "(select distinct a.userid,a.viplevel,a.roleid,a.rolelevel,a.fightvalue,ifnull(b.rolename,'0') as rolename from (select userid,first_value(viplevel) over (partition by userid order by rolelevel desc) "
					+ "as viplevel,first_value(roleid) over (partition by userid order by rolelevel desc,viplevel desc,roleid) as roleid,first_value(rolelevel) over (partition by userid order by rolelevel desc) "
					+ "as rolelevel,first_value(fightvalue) over (partition by userid order by rolelevel desc) as fightvalue from roleinfo where dt='"+day+"' and timezone = "+timezone+") a "
					+ "left join (select distinct roleid, rolename from (select roleid, first_value(rolename) over (partition by roleid order by rolename) "
					+ "as rolename from totalrolename where dt='"+day+"' and timezone = "+timezone+")a) b on a.roleid=b.roleid) "
					+ "a on a.userid=b.userid) a left outer join "
					+ "(select userid,round(sum(cashadd)) qian from addcash where "+whereBetween+" " + (StringUtil.isEmpty(notinaddtype)?"":"and addtype not in ("+notinaddtype+")")
					+ " group by userid) c on a.userid=c.userid where a.qian>="+bigRMoney+"");
			
			// 查询大R团子信息
			rs1 = statement.executeQuery(sql.toString());
			// 查询大R的渠道、创建日期、最后登录时间、服务器和最后充值日期
			rs2 = usrinfoStmt.executeQuery(
					"select distinct a.userid,b.channel,b.createday,c.maxlgdt,c.serverid, a.maxczdt from (select userid,max(lastday) as maxczdt from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid having round(sum(totalcash))>="+bigRMoney+") a "+
							"inner join (select distinct userid,channel,createday from (select userid, first_value(channel) over (partition by userid order by dt desc,channel) as channel, first_value(dt) over (partition by userid order by dt asc ) as createday from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+day+"' and timezone = "+timezone+" and channel <>'0' and serverid=0 and platform =0 ) a)" +
							"b on a.userid=b.userid "+
							"inner join (select distinct userid, lastlogintime as maxlgdt, serverid from (select userid,lastlogintime as maxlgdt,first_value(serverid) over (partition by userid order by lastlogintime desc,serverid) as serverid,first_value(lastlogintime) over (partition by userid order by lastlogintime desc) as lastlogintime from totaluserlastlogin where dt='"+day+"' and timezone = "+timezone+" and serverid!=0 and platform=0 and channel='0') c)"
									+"c on a.userid=c.userid ");
			// For each big spender, the role with the highest totalcash on day becomes cashroleid.
			rs3 = cashStmt.executeQuery("select distinct a.userid, b.roleid from  (select userid from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid having round(sum(totalcash))>="+bigRMoney+") a "
					+ "inner join  (select distinct userid, roleid from  (select userid, first_value(roleid) over (partition by userid order by totalcash desc) as roleid from totalrolecash where dt='"+day+"' and timezone = "+timezone+" ) a)b on a.userid = b.userid");
			// Timezone is inlined, leaving 15 placeholders that start with day; indexes 8, 11 and
			// 14 take server, last login and last payment date from the usrinfo string.
			insertStmt = getMysqlStatement("insert into bigr_base_message (day, timezone, userid, channel, createday, roleid, rolename, rolelevel, "
					+ "serverid, viplevel, qian, maxlgdt, category, dayqian, maxczdt, cashroleid) values (?,"+timezone+",?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Removing this day and timezone first lets a rerun replace rather than duplicate
			// rows.
			insertStmt.execute("delete from bigr_base_message where day = '" + day + "' and timezone="+timezone);
			// 保存用户信息: 渠道|创建日期|最后登录时间|服务器|最后充值日期
			Map<String, String> usrinfo = new HashMap<String, String>();
			// Values are joined with '|' in the order channel, createday, maxlgdt, serverid,
			// maxczdt, which the split below relies on; a later row for the same userid replaces
			// an earlier one.
			while (rs2.next())
			{
				usrinfo.put(rs2.getString(1),rs2.getString(2)+"|"+rs2.getString(3)+"|"+rs2.getString(4)+"|"+rs2.getString(5)+"|"+rs2.getString(6));
			}

			Map<String, String> cashInfo = new HashMap<String, String>();
			while(rs3.next())
            {
                cashInfo.put(rs3.getString(1), rs3.getString(2));
            }
			while (rs1.next())
			{
				int qian = rs1.getInt(7);
				String userid = rs1.getString(1);
				// Users without a usrinfo entry, meaning no row survived rs2's inner joins on
				// creation and last login, are skipped.
				if(usrinfo.get(userid) == null || qian < bigRMoney)
				{
					continue;
				}
				// Only spend strictly above superRMoney is category 2; everything else that passed
				// the threshold is 1.
				int category = 0;
				if(qian > superRMoney )
				{
					category = 2;
				}
				else
				{
					category = 1;
				}
				String[] element = usrinfo.get(userid).split("\\|");
				insertStmt.setString(1, day);
				insertStmt.setString(2, userid);
				insertStmt.setString(3, element[0]);
				insertStmt.setString(4, element[1]);
				insertStmt.setString(5, rs1.getString(3));
				insertStmt.setString(6, rs1.getString(4));
				insertStmt.setInt(7, rs1.getInt(5));
				// serverid must parse as an int or the run throws before the commit.
				insertStmt.setInt(8, Integer.parseInt(element[3]));
				insertStmt.setInt(9, rs1.getInt(2));
				insertStmt.setInt(10, qian);
				insertStmt.setString(11, DateUtil.getFewDaysAgoString(element[2], 0));
				insertStmt.setInt(12, category);
				insertStmt.setInt(13, rs1.getInt(8));
				insertStmt.setString(14, DateUtil.getFewDaysAgoString(element[4], 0));
				// A user absent from rs3 is written with a null cashroleid.
				insertStmt.setString(15, cashInfo.get(userid));
				insertStmt.addBatch();
			}
			insertStmt.executeBatch();
			insertStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally
		{
			// Runs even when a query throws, releasing the insert statement, all three big-data
			// statements and all three result sets.
			closeAllConnection(insertStmt, statement, usrinfoStmt, cashStmt, rs1, rs2, rs3);
		}
			
	}

	/**
	 * Expects exactly day, statementId and timezone; any other argument count, or a day
	 * DateUtil.getDay cannot parse, ends the run silently.
	 */
	public static void main(String[] args) throws Exception
	{

		if(!(args.length == 3 && DateUtil.getDay(args[0]) != null))
		{
			return;
		}
		else
		{
			BigRBaseMessage bigRBaseMessage = new BigRBaseMessage();
			bigRBaseMessage.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
