/*
 * Computes, per tag value and server for one day and timezone, the total play time from
 * userlogout, the number of distinct users and the average play time per user. It then replaces
 * that day's per-server rows in da_playtime. Day bounds, optional user removal and optional
 * country tagging are built as SQL fragments and combined into one grouped query. That query's
 * rows feed a single batch.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 平均玩家在线时长
 * 
 */
public class DaPlaytime extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * timezone is validated first because it is spliced into the query and insert SQL; statementId
	 * picks the big-data connection.
	 */
	@Override
    public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertStatement = null;
        Statement queryStatement = null;
        ResultSet rs = null;
        try {
            String join = "";
            String userid = "";
            if (remove_userid != null && remove_userid.equals("true")) {
                join = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
                        + "' and c.usertype = 1 ";
                userid = " and c.userid is null ";
            }
            
            // Multi-timezone mode widens the dt range by one day on each side and bounds the
            // result by eventtime to date's local day in timezone; single-timezone mode reads only
            // the partition of date.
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
            
            String selectTagValue;
            String tagJoin;
            // With country tagging on, each user is left-joined to tag rows dated from mOpenDate
            // to date, and users without one are grouped under '未知'. With it off, every row gets
            // the constant 'nation', leaving one group per server.
            if (ifornot_country.equals("true")) {
            	selectTagValue = " ifnull(b.tagvalue, '未知') as tagvalue ";
            	tagJoin = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + date + "') as b on a.userid = b.id ";
            } else {
            	selectTagValue = " 'nation' as tagvalue ";
            	tagJoin = "";
            }
            
            queryStatement = getBigDataStatement(statementId);
            // Rows are grouped by the tagvalue alias and server, so one server can yield several
            // rows, one per tag value.
            rs = queryStatement.executeQuery("select "+selectTagValue+", a.serverid, sum(a.playtime), count(distinct a.userid) from userlogout a "+tagJoin+join+" where "+selectDt+ userid + " group by tagvalue, a.serverid");

            insertStatement = getMysqlStatement("insert into da_playtime (day, timezone, tagvalue, serverid, sumplaytime, useridnum, da_playtime) values (?,"+timezone+",?,?,?,?,?)");
            // The delete has no tagvalue filter, so it clears every tag's rows for the day and
            // timezone before the new ones are inserted.
            insertStatement.addBatch(
                    "delete from da_playtime where day = '" + date + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone);
            Timestamp timestamp = new Timestamp(DateUtil.getDay(date).getTime());
            while (rs.next()) {
                insertStatement.setTimestamp(1, timestamp);
                insertStatement.setString(2, rs.getString(1));
                insertStatement.setInt(3, rs.getInt(2));
                insertStatement.setLong(4, rs.getLong(3));
                insertStatement.setInt(5, rs.getInt(4));
                // The average uses long integer division and truncates, e.g. a sum of 1000 over 3
                // users stores 333.
                insertStatement.setLong(6, rs.getLong(3)/rs.getInt(4));
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, queryStatement, rs);
        }
    }

    /**
     * Throws NumberFormatException for a non-numeric timezone, since the value is spliced into
     * SQL; null skips the check.
     */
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
            new DaPlaytime().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
