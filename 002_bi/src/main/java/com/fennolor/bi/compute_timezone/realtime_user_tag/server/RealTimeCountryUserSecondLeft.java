/*
 * Computes second-day retention: users created on the day before the given day who were active on
 * the given day, per server and tag. selectAndInsertMysql runs two grouped reads, one for created
 * counts and one for active counts, and feeds both into one shared map through ComputeUtil. Each
 * map entry becomes one row of realtime_user_second_left_tag, stored under the creation day. A
 * batch with a leading delete replaces that day's per-server rows, and main starts the run from
 * the command line.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_second_left_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil t = new TimeUtil();
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // The active window is the given day itself, and its bounds come from the raw timezone
        // string before normalization.
        long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        timezone = toNumericLiteral(timezone);
        // before keeps its dashes because it is matched against createDay and also becomes the day
        // the rows are stored under.
        String before = DateUtil.getFewDaysAgoString(day, -1);
        try {

            // Created users per server and tag come from tagtotalusercreate, limited to platform
            // 0, channel '0' and serverid not 0.
            ps2 = getMysqlReadStatement("select serverid, tagvalue, count(distinct userid) from tagtotalusercreate where timezone = " + timezone + " and createDay = '" + before + "' and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue");
            rs1 = ps2.executeQuery();
            Map<String, UserDayLeftBean> map = new HashMap<>();
            // The map is shared state: created counts are put in first, active counts are merged
            // in below, and the insert loop reads both from each bean.
            ComputeUtil.computeLeftUserCreateNumById(rs1, map);

            // Of the users created on before in totalusercreate for this timezone, this counts
            // those with an activeuser row inside the day's bounds and a realtime_tag row, grouped
            // by server and the realtime_tag tag value. The is-not-null conditions drop users
            // without a match on either join.
            ps3 = getMysqlReadStatement("select a.serverid, c.tagvalue,count(distinct a.userid) from totalusercreate a left join realtime_activeuser b on a.userid=b.userid and a.serverid=b.serverid left join realtime_tag c on a.userid=c.userid where a.createday='" + before + "' and a.timezone=" + timezone + " and b.logday >=" + preDay + " and b.logday <=" + nextDay + " and b.eventtime >=" + minTimestamp + " and b.eventtime <=" + maxTimestamp + " " +
                    " and b.userid is not null and c.userid is not null group by a.serverid,c.tagvalue");

            rs2 = ps3.executeQuery();

            // Runs after the created counts are in the map, so both counts end up in the same map
            // for the loop below.
            ComputeUtil.computeLeftLoginUserNumById(rs2, map);

            String insertSql = "insert into realtime_user_second_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timezone + ",?,'0','0',?,?,?,?)";
            ps1 = getMysqlStatement(insertSql);
            // The delete is keyed on before rather than day, to match the rows inserted below, and
            // leaves serverid '0' rows in place.
            ps1.addBatch("delete from realtime_user_second_left_tag where day = '" + before + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0'");
            // All rows carry the creation day's timestamp, built from before.
            Timestamp cdt = new Timestamp(DateUtil.getDay(before).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                String id = bean.getId();
                // The id is expected as "serverid_tagvalue"; it is split at its first '_' only, so a
                // tag containing '_' stays whole.
                String serverId = id.split("_", 2)[0];
                String tagValue = id.split("_", 2)[1];
                ps1.setTimestamp(1, cdt);
                ps1.setString(2, serverId);
                ps1.setString(3, tagValue);
                ps1.setInt(4, bean.getUserCreateNum());
                ps1.setInt(5, bean.getLoginUserNum());
                // The stored rate is whatever the bean derived from its created and active counts.
                ps1.setFloat(6, bean.getDayLeft());
                ps1.addBatch();
            }
            // The commit is reached only if the batch, delete included, runs without an exception;
            // the finally block closes all three statements and both result sets.
            ps1.executeBatch();
            ps1.getConnection().commit();
            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        } finally {
            closeAllConnection(ps1,ps2,ps3,rs1,rs2);
        }
    }

    /**
     * Trims and reparses the value through BigDecimal, so 1E1 becomes 10 in the SQL text and
     * non-numeric input throws NumberFormatException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required, with a first argument that DateUtil.getDay
        // accepts; otherwise main returns without running.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryUserSecondLeft client = new RealTimeCountryUserSecondLeft();
            client.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
