/*
 * Counts, for each local hour of one day, the distinct new users per server and tag, and replaces
 * that day's per-server rows in realtime_new_user_tag_by_hour. selectAndInsertMysql works out a
 * logday window and epoch bounds, then runs one grouped read. RealTimeComputeUtil.getByHourById
 * maps the rows to UserResultObj values, and a single batch deletes the old rows and inserts the
 * new ones. main starts the run from the command line.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil t = new TimeUtil();
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;

        // The logday range reaches one day either side in compact digit form; the eventtime bounds
        // do the exact cut for the local day.
        String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // These bounds use the raw timezone string, so they must be computed before the
        // normalization below replaces it.
        long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        timezone = toNumericLiteral(timezone);

        try {
            // 统计当天每小时新增用户数
            ps1 = getMysqlReadStatement("select substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour,a.serverid,a.tagvalue,count(distinct a.userid) from " +
                    "(select min(a.logtime) logtime,b.tagvalue,a.userid,a.serverid,min(a.eventtime) eventtime from realtime_activeuser a force index(activeuser_logday_index)  " +
                    "left join realtime_tag b on a.userid=b.userid " +
                    "left join totalusercreate c on a.userid=c.userid and a.serverid=c.serverid and c.createday <'" + day + "' and c.timezone = " + timezone + "  where a.logday >=" + preDay + " and a.logday <= " + nextDay + " and a.eventtime >=" + minTimestamp + " and a.eventtime <=" + maxTimestamp + " " +
                    " and b.userid is not null and c.userid is null " +
                    "group by a.serverid,a.userid)a group by hour,a.serverid,a.tagvalue");
            // The inner query groups by server and user and keeps min(eventtime), so a new user is
            // counted once, in the hour of their first event that day. "New" means tagged in
            // realtime_tag with no totalusercreate row dated before day in this timezone. The
            // outer query shifts that time by (timezone - 8) * 60 minutes, takes yyyy-MM-dd HH as
            // the hour, and counts per hour, server and tag.
            rs = ps1.executeQuery();
            // Each resulting object gives the hour, the id stored as serverid, the tag value and
            // the count.
            List<UserResultObj> result = RealTimeComputeUtil.getByHourById(rs, day);
            String insertSql = "insert into realtime_new_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) values (?," + timezone + ",?,?,'0','0',?,?)";
            ps2 = getMysqlStatement(insertSql);
            // Queued before the inserts so it executes first; only rows for this day and timezone
            // with serverid other than '0' and channel/platform '0' are removed, so reruns do not
            // stack duplicates.
            ps2.addBatch("delete from realtime_new_user_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0'");
            Timestamp cdt = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj data : result) {
                Integer hour = data.getHour();
                String serverId = data.getId();
                String tagValue = data.getTagvalue();
                Integer stream = data.getRes();
                ps2.setTimestamp(1, cdt);
                ps2.setInt(2, hour);
                ps2.setString(3, serverId);
                ps2.setString(4, tagValue);
                ps2.setInt(5, stream);
                ps2.addBatch();
            }
            ps2.executeBatch();
            // Delete and inserts are committed together only once the batch has run; a failure
            // skips the commit, and the finally block closes everything.
            ps2.getConnection().commit();
            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        }finally {
            closeAllConnection(ps1,ps2,rs);
        }
    }

    /**
     * A trimmed BigDecimal round trip keeps only a plain decimal for the SQL text, for example "
     * -3 " becomes -3; non-numeric input throws NumberFormatException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly day, statementId and timezone, with a day that DateUtil.getDay accepts;
        // anything else returns silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryNewUserByHour client = new RealTimeCountryNewUserByHour();
            client.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
