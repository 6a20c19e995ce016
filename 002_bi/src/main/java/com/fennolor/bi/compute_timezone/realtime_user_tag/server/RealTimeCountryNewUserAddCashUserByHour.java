/*
 * Counts, for each local hour of one day, the distinct new users who added cash, split by server
 * and tag, and replaces that day's per-server rows in realtime_new_user_addcash_user_tag_by_hour.
 * selectAndInsertMysql works out a logday window and the day's epoch bounds, then reads grouped
 * counts. RealTimeComputeUtil.getByHourById turns those counts into UserResultObj rows. One batch
 * then deletes the old rows and inserts the new ones, and main starts the run from the command
 * line.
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

public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil t = new TimeUtil();
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;

        // logday is compared as compact digits, so the neighbouring days drop their dashes; the
        // logday range reaches one day either side, and the eventtime bounds below make the exact
        // cut.
        String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // The bounds are computed from the raw timezone string; it is normalized only afterwards,
        // for the SQL text.
        long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        timezone = toNumericLiteral(timezone);

        try {
            // 统计当天新增用户付费用户数
            ps1 = getMysqlReadStatement("select substring(date_add(FROM_UNIXTIME(ac.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour,ac.serverid,uc.tagvalue,count(distinct ac.userid) from realtime_addcash as ac," +
                    "(select distinct a.userid,a.serverid,b.tagvalue from realtime_activeuser a left join realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and a.serverid=c.serverid and c.createday <'" + day + "' and c.timezone = " + timezone + "  where a.logday >=" + preDay + " and a.logday <=" + nextDay + " and a.eventtime >=" + minTimestamp + " and a.eventtime<=" + maxTimestamp + " and b.userid is not null and c.userid is null) as uc " +
                    "where ac.cashadd > 0 and ac.userid = uc.userid and ac.serverid = uc.serverid and ac.logday >=" + preDay + " and ac.logday <=" + nextDay + " and ac.eventtime >=" + minTimestamp + " and ac.eventtime <=" + maxTimestamp + " " +
                    "group by hour,ac.serverid,uc.tagvalue");
            // Each event time is shifted by (timezone - 8) * 60 minutes and cut to its first 13
            // characters, yyyy-MM-dd HH, as the hour key; timezone 5.5 gives a shift of -150
            // minutes. The uc subquery keeps users who were active within the bounds, have a
            // realtime_tag row and have no totalusercreate row dated before day in this timezone.
            // Only their positive cashadd events count, once per user per hour, server and tag.
            rs = ps1.executeQuery();
            // getByHourById reads the result set with day; each object supplies the hour, the id
            // written as serverid, the tag value and the count.
            List<UserResultObj> result = RealTimeComputeUtil.getByHourById(rs, day);
            // channelid and platformid are fixed to '0', so these rows are per server only; the
            // normalized timezone is spliced in as a literal.
            String insertSql = "insert into realtime_new_user_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) values (?," + timezone + ",?,?,'0','0',?,?)";
            ps2 = getMysqlStatement(insertSql);
            // Queued ahead of the inserts so it runs first in the batch; it clears only this day's
            // rows with serverid other than '0' for this timezone, so a rerun replaces its own
            // output.
            ps2.addBatch("delete from realtime_new_user_addcash_user_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");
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
            // The commit is reached only if the whole batch succeeds; on an exception the finally
            // block still closes both statements and the result set.
            ps2.executeBatch();
            ps2.getConnection().commit();
            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        }finally {
            closeAllConnection(ps1,ps2,rs);
        }
    }

    /**
     * Trims and reparses the value through BigDecimal so only a plain decimal goes into the SQL: "
     * 5.5 " gives 5.5, 1E1 gives 10, and non-numeric input throws NumberFormatException before any
     * query runs.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statementId, timezone) whose first is
        // accepted by DateUtil.getDay; otherwise it returns without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryNewUserAddCashUserByHour client = new RealTimeCountryNewUserAddCashUserByHour();
            client.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
