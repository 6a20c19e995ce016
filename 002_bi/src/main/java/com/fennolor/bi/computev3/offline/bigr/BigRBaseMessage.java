/*
 * Builds a per-user snapshot of big spenders for one day and timezone in bigr_base_message. Three
 * big-data queries each select users whose rounded total recharge reaches bigRMoney. Login and
 * account data, and each user's top-paying role, are loaded into maps keyed by userid. The main
 * role-and-cash result set is then walked and joined to those maps in memory before the rows are
 * batch-inserted. The day's existing rows for the timezone are deleted in the same batch ahead of
 * the inserts, so rerunning a day replaces its rows; nothing runs when DateUtil.isOpenedDate(day)
 * is false.
 */
package com.fennolor.bi.computev3.offline.bigr;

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

public class BigRBaseMessage extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// The timezone is spliced into the SQL text as a literal, so the statement has 15
		// placeholders: index 1 is day, 2 is userid, and so on through 15 for cashroleid.
		final String sqlInsert = ("insert into bigr_base_message (day, timezone, userid, channel, createday, roleid, rolename, rolelevel, serverid, viplevel, qian, maxlgdt, category, dayqian, maxczdt, cashroleid) values (?," + timezone + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		final String sqlDel = ("delete from bigr_base_message where day = '" + day  + "' and timezone=" + timezone);
		PreparedStatement sqlInsertPS = null;
		Statement statementCash = null;
		ResultSet rs = null;
		Statement statementLoginYestoday = null;
		ResultSet rsLoginYestoday = null;
		Statement statementRole = null;
		ResultSet rsRole = null;
		if (DateUtil.isOpenedDate(day)) {
			try {
				String extend = "";
				// In multi-timezone mode a local day can span neighbouring dt partitions, so the
				// dt range is widened by one day each way (offsets -1 and +1) and eventtime is
				// bounded by the first and last second of day in timezone; otherwise the single dt
				// partition is used.
				if (is_multi_timezone.equals("true")) {
					String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
					String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
					long min = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
					long max = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
					extend = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= " + min + " and eventtime <= " + max + " ";
				} else {
					extend = " dt = '" + day + "' ";
				}
				statementCash = this.getBigDataStatement(statementId);
				statementLoginYestoday = this.getBigDataStatement(statementId);
				statementRole = this.getBigDataStatement(statementId);
				StringBuilder sb = new StringBuilder();
				// Main query columns in order: 1 userid, 2 viplevel, 3 roleid, 4 rolename, 5
				// rolelevel, 6 fightvalue, 7 the rounded total from totalrolecash, 8 the day's
				// addcash sum, or 0 when the user has none.
				sb.append("select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,a.qian,IFNULL(c.qian,0) from ");
				sb.append("(select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,b.qian from (select distinct a.userid,a.qian from ");
				sb.append("(select userid, round(sum(totalcash)) qian from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid having round(sum(totalcash))>=" + bigRMoney + ") a ");
				// When selfSupport is "1", users listed in specuser since mOpenDate are removed by
				// the anti-join on b.userid is null.
				if (selfSupport.equals("1")) {
					sb.append(" left outer join (select distinct userid from specuser where dt>='"+this.mOpenDate+"') b on a.userid=b.userid where b.userid is null ");
				}
				sb.append(") b join(select distinct a.userid,a.viplevel,a.roleid,a.rolelevel,a.fightvalue,ifnull(b.rolename,'0') as rolename from ");
				sb.append("(select userid,");
				// Each user's role attributes come from the row with the highest rolelevel; roleid
				// ties are broken by viplevel desc then roleid, and a name missing from
				// totalrolename becomes '0'.
				sb.append("first_value(viplevel) over (partition by userid order by rolelevel desc) as viplevel,");
				sb.append("first_value(roleid) over (partition by userid order by rolelevel desc,viplevel desc,roleid) as roleid,");
				sb.append("first_value(rolelevel) over (partition by userid order by rolelevel desc) as rolelevel,");
				sb.append("first_value(fightvalue) over (partition by userid order by rolelevel desc) as fightvalue from roleinfo where dt='"+day+"' and timezone = "+timezone+") a left join ");
				// When notinaddtype is not empty it is inserted verbatim into a not in list,
				// excluding those add types from the day's sum.
				sb.append("(select roleid, rolename from totalrolename where dt='"+day+"' and timezone = "+timezone+") b on a.roleid=b.roleid) a on a.userid=b.userid) a left outer join (select userid,round(sum(cashadd)) qian from addcash where " + extend + " " + (StringUtil.isEmpty(notinaddtype)?"":("and addtype not in (" + notinaddtype + ")")) + " group by userid) c on a.userid=c.userid ");
				sb.append("where a.qian>=" + bigRMoney + "");
				rs = statementCash.executeQuery(sb.toString());
				// Second query gives per user: 2 channel from the latest dt (ties by channel), 3
				// createday as the earliest dt since mOpenDate, 4 last login time, 5 that login's
				// serverid, 6 maxczdt as the latest lastday; its inner joins drop users lacking
				// any of these.
				rsLoginYestoday = statementLoginYestoday.executeQuery("select distinct a.userid,b.channel,b.createday,c.maxlgdt,c.serverid, a.maxczdt from "+
						"(select userid,max(lastday) as maxczdt from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid having round(sum(totalcash))>=" + bigRMoney + ") a inner join (select distinct userid,channel,createday from "+
						"(select userid, first_value(channel) over (partition by userid order by dt desc,channel) as channel, first_value(dt) over (partition by userid order by dt asc ) as createday from totalusercreate where dt >= '"+this.mOpenDate+"' and dt <= '"+ day+"' and timezone = "+timezone+" and channel <>'0' and serverid=0 and platform =0 ) a)b on a.userid=b.userid "+
						"inner join (select distinct userid, lastlogintime as maxlgdt, serverid from (select userid,lastlogintime as maxlgdt,first_value(serverid) over (partition by userid order by lastlogintime desc,serverid) as serverid,first_value(lastlogintime) over (partition by userid order by lastlogintime desc) as lastlogintime from totaluserlastlogin where dt='"+day+"' and timezone = "+timezone+" and serverid!=0 and platform=0 and channel='0') c)c on a.userid=c.userid ");
				// Third query picks, for each qualifying user, the roleid with the largest
				// totalcash that day; it is stored as cashroleid.
				rsRole = statementRole.executeQuery("select distinct a.userid, b.roleid from "+
						" (select userid from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid having round(sum(totalcash))>=" + bigRMoney + ") a "+
						"inner join "+
						" (select distinct userid, roleid from "+
						" (select userid, first_value(roleid) over (partition by userid order by totalcash desc) as roleid from totalrolecash where dt='"+day+"' and timezone = "+timezone+" ) a)b on a.userid = b.userid");
				sqlInsertPS = getMysqlStatement(sqlInsert);
				// The delete is queued before any insert, so executeBatch clears this day and
				// timezone first.
				sqlInsertPS.addBatch(sqlDel);
				Map<String, String> mapUser = new HashMap<String, String>();
				// Values are packed as channel|createday|maxlgdt|serverid|maxczdt and read back by
				// split at indices 0 to 4; a later row for the same userid overwrites an earlier
				// one.
				while (rsLoginYestoday.next()) {
					mapUser.put(rsLoginYestoday.getString(1), rsLoginYestoday.getString(2) + "|" + rsLoginYestoday.getString(3) + "|" + rsLoginYestoday.getString(4)+ "|" + rsLoginYestoday.getString(5)+ "|" + rsLoginYestoday.getString(6));
				}
				Map<String, String> mapUserRole = new HashMap<String, String>();
				while (rsRole.next()) {
					mapUserRole.put(rsRole.getString(1), rsRole.getString(2));
				}
				while (rs.next()) {
					int qian = rs.getInt(7);//累积充值数
					String userid = rs.getString(1);
					// Users absent from the login map are skipped, so only users found by all
					// parts of the second query get a row; the threshold is checked again against
					// column 7.
					if (mapUser.get(userid) == null || qian < bigRMoney) {
						continue;
					}
					int category;
					// A total strictly above superRMoney gives category 2; anything from bigRMoney
					// up to and including superRMoney gives 1.
					if (qian > superRMoney) {
						category = 2;
					} else {
						category = 1;
					}
					String[] arr = mapUser.get(userid).split("\\|");
					sqlInsertPS.setString(1, day);
					sqlInsertPS.setString(2, userid);
					sqlInsertPS.setInt(3, Integer.parseInt(arr[0]));//channel
					sqlInsertPS.setString(4, arr[1]);//createday
					sqlInsertPS.setString(5, rs.getString(3));//roleid
					sqlInsertPS.setString(6, rs.getString(4));//rolename
					sqlInsertPS.setInt(7, rs.getInt(5));//rolelevel
					sqlInsertPS.setInt(8, Integer.parseInt(arr[3]));//serverid
					sqlInsertPS.setInt(9, rs.getInt(2));//viplevel
					sqlInsertPS.setInt(10, qian);//qian
					// maxlgdt and maxczdt go through DateUtil.getFewDaysAgoString with a zero-day
					// offset before being stored.
					sqlInsertPS.setString(11, DateUtil.getFewDaysAgoString(arr[2], 0));//maxlgdt
					sqlInsertPS.setInt(12, category);
					sqlInsertPS.setInt(13, rs.getInt(8));//dayqian
					sqlInsertPS.setString(14,  DateUtil.getFewDaysAgoString(arr[4], 0));//maxczdt
					// This is null when the role query returned no row for the user.
					sqlInsertPS.setString(15, mapUserRole.get(userid));//cashroleid
					sqlInsertPS.addBatch();
				}
				// The delete and the inserts are sent as one batch, then committed on the insert
				// statement's connection.
				sqlInsertPS.executeBatch();
				sqlInsertPS.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			} finally {
				// Closes the statements and result sets whether the work finished or threw.
				closeAllConnection(sqlInsertPS, statementCash,statementLoginYestoday,statementRole, rs, rsLoginYestoday, rsRole);
			}
		}
	}
	
	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a day that
	 * DateUtil.getDay accepts; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new BigRBaseMessage().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}
}
