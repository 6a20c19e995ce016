/*
 * Counts, per channel, the users who recharged on one day and have no payuser record created from
 * mOpenDate up to the day before, and rewrites those rows in realtime_first_pay_user. The
 * inherited is_multi_timezone flag picks how the day is read. When it is "true", an eventtime
 * range in the given offset is used and channels are ordered by eventtime. Otherwise the single
 * logday of the day is used and channels are ordered by logtime. The rows replace the day's
 * non-zero channel rows in one committed batch.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//实时首充人数
public class RealTimeFirstPayUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE="realtime_first_pay_user";
    @Override
    public void selectAndInsertMysql(String day,String statementid,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
        timezone = new BigDecimal(timezone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPS = null;
        PreparedStatement selectPS=null;
        ResultSet rs = null;
        try {
			String b1 = null,b2 = null;
			// b1 is the column that orders a user's channels; b2 is the row filter spliced into
			// the WHERE clause.
			if(is_multi_timezone.equals("true")){
				//开启时区
				String Logday1=  DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
				String Logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				b1 = " eventtime ";
				// As in the other jobs, neighbouring logdays bound the scan and the eventtime
				// range selects the exact local day.
				b2 = " logday >="+Logday1+" and logday <="+Logday2+" and eventtime >="+beginTime+" and eventtime <="+endTime + " ";
			}else{
				b1 = " logtime ";
				String Logday = day.replaceAll("-","");
				// Without time zones the day maps to a single logday, its date with the dashes
				// removed.
				b2 = " logday = "+ Logday +" ";
			}
			// group_concat lists each user's channels ordered by b1, and
			// substring_index(...,',',1) keeps the first, so a user is credited to one channel
			// only. The left join with b.userid is null keeps only users who have no payuser row
			// for this offset created from mOpenDate up to before day.
			String selectSql ="select a.channelid, count(distinct a.userid) from (select substring_index(group_concat"
					+ "(distinct channelid order by "+b1+"),',',1) as channelid, userid from realtime_addcash where "
					+ b2 + " " 
					+ "group by userid) a left join payuser b on a.userid = b.userid and b.createday >='"
					+ mOpenDate+"' and b.createday < '"
					+ day +"' " + "and b.timezone = "+timezone+" where b.userid is null "
					+ "group by a.channelid";
            selectPS = getMysqlReadStatement(selectSql);
            rs = selectPS.executeQuery();
            // There is no time column here: each channel gets one row for the whole day.
            String insertsql = "insert into "+TABLE+ " (day, timezone, serverid, channelid, platformid, first_pay_user) values (?,"+timezone+",'0',?,'0',?)";
            insertPS = getMysqlStatement(insertsql);
            String deletesql = "delete from " + TABLE
                    + " where day = '" + day
                    +"' and timezone = "+timezone+" and serverid = '0' and platformid = '0' and channelid != '0' ";
            insertPS.addBatch(deletesql);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                insertPS.setTimestamp(1,ts);
                insertPS.setString(2, rs.getString(1));
                // The distinct first-payer count for the channel.
                insertPS.setInt(3, rs.getInt(2));
                insertPS.addBatch();
            }
            insertPS.executeBatch();
            insertPS.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectPS,insertPS,rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        String day = args[0];
        String statementid = args[1];
        String timezone =args[2];
        new RealTimeFirstPayUser().selectAndInsertMysql(day, statementid, timezone);
    }
}
