/*
 * Computes, per server for one day and timezone, the total login count, the number of distinct
 * users and the average logins per user from userlogin. It stores them in da_logintimes. One
 * grouped query feeds one batch whose first entry deletes that day's per-server rows, so reruns
 * overwrite rather than add.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 平均玩家登录次数
 * 
 */
public class DaLoginTimes extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * timezone must parse as a number because it is concatenated into both the query and the
	 * insert SQL; checkTimezone enforces this before any connection is opened.
	 */
	@Override
    public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        Statement queryStatement = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        try {
            String join = "";
            String userid = "";
            if (remove_userid != null && remove_userid.equals("true")) {
                join = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
                userid = " and c.userid is null ";
            }
            
            // In multi-timezone mode the scan covers the dt partitions from the day before to the
            // day after date, and eventtime keeps only events inside date's local day in timezone;
            // otherwise only the dt partition of date is read.
            String selectDt;
        	if(is_multi_timezone.equals("true")){
                //时区
                String dayBefore = DateUtil.getFewDaysAgoString(date, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(date, 1);
                long startTime =  TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
                long endTime =  TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
                selectDt  = " a.dt >= '"+dayBefore+"' and a.dt <= '"+dayAfter + "' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime+" ";
            }else{
                selectDt = " a.dt = '" + date + "' ";
            }
            
            queryStatement = getBigDataStatement(statementId);
            // count(a.userid) counts every login row and count(distinct) counts users; when
            // removal is enabled, the join drops users listed with usertype 1 in
            // remove_userid_kudu.
            rs = queryStatement.executeQuery(
                    "select a.serverid,count(a.userid), count(distinct a.userid) from userlogin a "+join+" where "+selectDt+ userid + " group by a.serverid order by a.serverid");

            pst = getMysqlStatement("insert into da_logintimes (day,timezone,serverid,totaltimes,usernums,averagetimes) values (?,"+timezone+",?,?,?,?)");
            // Queued ahead of the inserts so the old rows for this day and timezone are deleted
            // first within the same batch.
            pst.addBatch("delete from da_logintimes where day = '" + date + "' and serverid != 0 and channelid = 0 and platformid = 0 and timezone="+timezone+"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(date).getTime());
            while (rs.next()) {
                pst.setTimestamp(1, timestamp);
                pst.setInt(2, rs.getInt(1));
                pst.setLong(3, rs.getLong(2));
                pst.setInt(4, rs.getInt(3));
                // The average is logins over distinct users, e.g. 50 logins by 20 users gives 2.5,
                // passed through NumberUtil.doubleKeepTwoNumber before storing.
                pst.setDouble(5, NumberUtil.doubleKeepTwoNumber(rs.getLong(2) * 1.0 / rs.getInt(3)));
                pst.addBatch();
            }
            pst.executeBatch();
            pst.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(pst, queryStatement, rs);
        }
    }

    private static void checkTimezone(String timezone) {
        if (timezone != null) {
            new BigDecimal(timezone);
        }
    }

    /**
     * Runs only with exactly date, statementId and timezone and a date that DateUtil.getDay
     * accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new DaLoginTimes().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
