/*
 * Computes how much cash each creation cohort paid on one log day, per creation day, tagvalue and
 * server, and writes it to new_user_totalcash. A single big-data query returns two sums per group,
 * both counting only payments made on a server where the user has a create record. The second sum
 * ties each user to their first server and creation day by earliest logtime. The old rows for the
 * day are deleted in the same batch, ahead of the inserts.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewUserTotalCash extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timezone);
        final TimeUtil util = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String timecon=null;
            // In multi-timezone mode it scans dt from the day before to the day after and keeps
            // only eventtime between day 00:00:00 and 23:59:59 in the timezone; otherwise it uses
            // only the single dt partition.
            if(is_multi_timezone.equals("true")){
                String starday=DateUtil.getFewDaysAgoString(day, -1);
            	String nextDay=DateUtil.getFewDaysAgoString(day, 1);
            	long createtime=TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
            	long eventtime=TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
            	timecon=" dt >= '"+starday+"' and dt <= '"+nextDay+"' and eventtime >= "+createtime+" and eventtime <= "+eventtime+" ";
            }else{
                timecon=" dt = '" + day + "' ";
            }
			stmt = getBigDataStatement(statementId);
			// Subquery a sums the day's cash for every (creation day, server, tagvalue) the payer
			// has between mOpenDate and day. Subquery b uses first_value over logtime to fix each
			// user to their first server and creation day. Example: a user created on server 1 and
			// later on server 2 pays 10 on server 2; a gives 10 for server 2's creation day, b
			// matches nothing, and the left join with ifnull yields 0.
			rs = stmt
			.executeQuery("select a.createday, a.tagvalue, a.serverid, a.paymoney, ifnull(b.rollpaymoney,0)" +
			" from " +//以下是当天当日新增付费，当天活跃充值
			"(select b.createday, b.serverid, b.tagvalue, sum(a.cashadd) as paymoney" +
			" from (select userid, serverid, cashadd from addcash where "+timecon+") a" +
			" join" +
			" (select distinct dt as createday, serverid, userid, tagvalue from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') b" +
			" on a.userid = b.userid and a.serverid = b.serverid" +
			" group by b.createday, b.serverid, b.tagvalue) a" +
			" left join" +//当天新增付费，当天滚服的累计充值，滚服不区分老用户新用户！！！！
			"(select b.createday, b.serverid, b.tagvalue, sum(a.cashadd) as rollpaymoney" +
			" from (select userid, serverid, cashadd from addcash where "+timecon+") a" +
			" join" +
			" (select distinct createday,serverid,userid,tagvalue from(select userid,tagvalue,first_value(serverid) over (partition by userid order by logtime) as serverid,first_value(dt) over (partition by userid order by logtime) as createday from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+ day + "' and timezone =" +timezone+" and platform=0 and serverid!=0 and channel='0')a)"+
			" b on a.userid = b.userid and a.serverid = b.serverid" +
			" group by b.createday, b.serverid, b.tagvalue) b" +
			" on a.createday = b.createday and a.serverid = b.serverid and a.tagvalue = b.tagvalue");
            pstmt = getMysqlStatement("insert into new_user_totalcash(createday,logday,timezone,tagvalue,serverid,channelid,platformid,totalcash,distinct_totalcash) values (?,?," + timezone + ",?,?,?,?,?,?)");
			// Because the delete is added to the batch first, executeBatch clears the day's rows
			// before the new ones are inserted.
			pstmt.addBatch("delete from new_user_totalcash where logday = '" + day + "'" +
			" and timezone = " + timezone + " and serverid != '0'" +
			" and channelid = '0' and platformid = '0'");
			while(rs.next()) {
				// Result columns are createday, tagvalue, serverid, paymoney and rollpaymoney; the
				// last two are read with getInt into totalcash and distinct_totalcash.
				pstmt.setString(1, rs.getString(1));
				pstmt.setString(2, day);
				pstmt.setString(3, rs.getString(2));
				pstmt.setString(4, rs.getString(3));
				// channelid and platformid are always "0", matching the scope of the delete.
				pstmt.setString(5, "0");
				pstmt.setString(6, "0");
				pstmt.setInt(7, rs.getInt(4));
				pstmt.setInt(8, rs.getInt(5));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", util.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, stmt, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Returns silently unless it gets exactly three arguments and a day that DateUtil.getDay
        // can parse.
        if (args.length != 3)
            return;
        if (DateUtil.getDay(args[0]) == null)
            return;
        NewUserTotalCash job = new NewUserTotalCash();
        job.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
