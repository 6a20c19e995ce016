/*
 * Computes per-server, per-tag retention for users whose creation day is the given day shifted by
 * -2 through DateUtil.getFewDaysAgoString, in one timezone. One query counts users created that
 * day. A second query counts those same users who were active inside the given day's local bounds.
 * ComputeUtil merges both counts into one map of UserDayLeftBean keyed by a combined server and
 * tag id. The stored rows for that creation day and timezone are then deleted, and the map is
 * batch-inserted and committed.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_third_left_tag";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezoneOffset) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezoneOffset);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement userLeftInsertPstat = null;
        PreparedStatement userCreatePstat = null, userLeftLoginPstat = null;
        ResultSet userCreateRs = null, rs = null;

        // The day shifted by -1 and +1, with dashes removed, is concatenated unquoted into the
        // second query as coarse logday bounds around the day; the eventtime bounds below make the
        // exact cut.
        String begin = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String end = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // First and last second of the given day, read in timezoneOffset, so the activity window
        // follows the requested timezone; both ends are inclusive in the query.
        long fromTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneOffset);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneOffset);

        // Creation day being measured: it filters both queries, keys the delete and supplies the
        // day column of every inserted row.
        String userCreateTime = DateUtil.getFewDaysAgoString(day, -2);

        try {
            // userCreateTime,总用户注册数
            String userCreateSQL = "select serverid, tagvalue, count(distinct userid) from tagtotalusercreate where timezone = ?"
                    + " and createDay = ?"
                    + " and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue";
            userCreatePstat = getMysqlReadStatement(userCreateSQL);
            userCreatePstat.setString(1, timezoneOffset);
            userCreatePstat.setString(2, userCreateTime);
            userCreateRs = userCreatePstat.executeQuery();
            Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
            // Fills the shared map with creation counts per server and tag; the login counts are
            // merged into this same map afterwards.
            ComputeUtil.computeLeftUserCreateNumById(userCreateRs, map);

            // The IS NOT NULL checks make both left joins act as inner matches, so a created user
            // with no activity in the window, or no realtime_tag row, drops out; tags here come
            // from realtime_tag, not from tagtotalusercreate.
            String userLeftLoginSQL = "select a.serverid, c.tagvalue,count(distinct a.userid) from totalusercreate a left join realtime_activeuser b on a.userid=b.userid and a.serverid=b.serverid left join realtime_tag c on a.userid=c.userid where a.createday=?"
                    + " and a.timezone=?"
                    + " and b.logday >="
                    + begin
                    + " and b.logday <="
                    + end
                    + " and b.eventtime >="
                    + fromTime
                    + " and b.eventtime <="
                    + endTime
                    + "  and b.userid is not null and c.userid is not null group by a.serverid,c.tagvalue";
            userLeftLoginPstat = getMysqlReadStatement(userLeftLoginSQL);
            userLeftLoginPstat.setString(1, userCreateTime);
            userLeftLoginPstat.setString(2, timezoneOffset);
            rs = userLeftLoginPstat.executeQuery();
            ComputeUtil.computeLeftLoginUserNumById(rs, map);

            // 要清除某个时间的历史数据再插入新数据；
            String userLeftInsertSQL = "insert into "
                    + TABLE
                    + " (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,"
                    + "?,?,'0','0',?,?,?,?)";
            userLeftInsertPstat = getMysqlStatement(userLeftInsertSQL);
            // 清理历史数据
            try (PreparedStatement deletePstat = userLeftInsertPstat.getConnection().prepareStatement("delete from " +
                    TABLE + " where day = ? and timezone = ?" +
                    " and platformid = '0' and channelid = '0' and serverid != '0'")) {
                // Clears earlier server-level rows (platform and channel '0', server not '0') for
                // this creation day and timezone, so a rerun replaces rows instead of duplicating
                // them; with an empty map the rows are still removed and none are written.
                deletePstat.setString(1, userCreateTime);
                deletePstat.setString(2, timezoneOffset);
                deletePstat.executeUpdate();
            }

            Timestamp timeStamp = new Timestamp(DateUtil.getDay(userCreateTime).getTime());
            for (Map.Entry<String, UserDayLeftBean> item : map.entrySet()) {
                UserDayLeftBean bean = item.getValue();

                String idtag = bean.getId();
                // The id is split at its first underscore only, into server id and tag value, so a
                // tag value containing an underscore stays whole.
                String serverId = idtag.split("_", 2)[0];
                // Relies on each id holding an underscore; without one, index 1 throws
                // ArrayIndexOutOfBoundsException before any batch is executed.
                String tagValue = idtag.split("_", 2)[1];

                // Parameters follow the insert's column list: day, timezone, serverid, tagvalue,
                // the two counts, then the rate; channelid and platformid are fixed to '0' in the
                // SQL.
                userLeftInsertPstat.setTimestamp(1, timeStamp);
                userLeftInsertPstat.setString(2, timezoneOffset);
                userLeftInsertPstat.setString(3, serverId);
                userLeftInsertPstat.setString(4, tagValue);
                userLeftInsertPstat.setInt(5, bean.getUserCreateNum());
                userLeftInsertPstat.setInt(6, bean.getLoginUserNum());
                userLeftInsertPstat.setFloat(7, bean.getDayLeft());
                userLeftInsertPstat.addBatch();

            }

            // 使用事务批量插入数据
            userLeftInsertPstat.executeBatch();
            // The delete ran on this same connection, so this commit covers it together with the
            // batch when the connection is not auto-committing.
            userLeftInsertPstat.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(userLeftInsertPstat, userCreatePstat, userLeftLoginPstat, userCreateRs, rs);
        }
    }

    /**
     * Requires exactly three arguments (day, statementId, timezone offset) with a day that
     * DateUtil.getDay accepts; otherwise it returns without logging.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
