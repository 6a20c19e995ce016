/*
 * Computes three-day device retention per channel for the cohort day found with offset -2 from
 * day. The base is the number of devices per channel whose earliest creation is the cohort day.
 * The login count is how many of those devices appear in realtime_activeuser on day, grouped by
 * their creation channel. Both results are merged into a map from channel to UserDayLeftBean, and
 * the cohort day's channel rows are rewritten in one batch and committed once.
 */
package com.fennolor.bi.compute.realtime.channel;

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

/**
 * 3日次日留存
 *
 */
public class RealTimeMacThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_mac_third_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null, readMysqlPs1 = null, readMysqlPs2 = null;
        ResultSet rs = null, rs1 = null;
        // Offset -2 gives the cohort day, so it, the day between and day make the three days of
        // mac_third_left. This string is bound to every createDay placeholder and dates the
        // inserted rows.
        String dayToString = DateUtil.getFewDaysAgoString(day, -2);
        String logday = day.replaceAll("-", "");
        try {
            // Base count: devices whose earliest creation is the cohort day.
            readMysqlPs1 = getMysqlReadStatement("select t.channel,count(distinct t.deviceid) from totalmaccreate t " +
                    "left join totalmaccreate b " +
                    " on t.deviceid = b.deviceid " +
                    " and b.createDay < ?" +
                    " where t.createDay = ? and b.deviceid is null group by t.channel");
            // Both placeholders take the cohort day, so the earlier-creation bound and the cohort
            // day are the same value.
            readMysqlPs1.setString(1, dayToString);
            readMysqlPs1.setString(2, dayToString);
            rs = readMysqlPs1.executeQuery();
            // Channel id to bean. Every channel the base query returns, including '0', gets an
            // entry here.
            Map<String, UserDayLeftBean> batch = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(rs, batch);
            StringBuilder sql = new StringBuilder();
            // A device counts only if its creation row on the cohort day matches join b and no
            // earlier creation matches join c.
            sql.append("select b.channel,count(distinct a.deviceid) from ");
            sql.append("realtime_activeuser a ");
            sql.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? ");
            sql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? ");
            sql.append("where a.logday = ? ");
            sql.append("and b.deviceid is not null and c.deviceid is null group by b.channel");

            readMysqlPs2 = getMysqlReadStatement(sql.toString());
            readMysqlPs2.setString(1, dayToString);
            readMysqlPs2.setString(2, dayToString);
            // logday is the given day in compact form.
            readMysqlPs2.setString(3, logday);
            rs1 = readMysqlPs2.executeQuery();
            // Merges login counts into the entries the base step created, so the two calls must
            // keep this order.
            ComputeUtil.computeLeftLoginUserNum(rs1, batch);
            ps = getMysqlStatement("insert into " + TABLE + " (day,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left" +
                    ") values (?,'0',?,'0',?,?,?)");
            // Queued before the inserts, so the old channel rows for the cohort day are deleted
            // first and a rerun leaves one row per channel.
            ps.addBatch("delete from " + TABLE + " where day = '" + dayToString + "' and serverid = '0' and platformid = '0' and channelid != '0' ");
            Timestamp curDay = new Timestamp(DateUtil.getDay(dayToString).getTime());
            // One insert is queued per channel entry; with an empty map, only the delete runs.
            for (Map.Entry<String, UserDayLeftBean> entry : batch.entrySet()) {
                UserDayLeftBean value = entry.getValue();
                ps.setTimestamp(1, curDay);
                ps.setString(2, value.getId());
                ps.setInt(3, value.getUserCreateNum());
                ps.setInt(4, value.getLoginUserNum());
                ps.setFloat(5, value.getDayLeft());
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, readMysqlPs1, readMysqlPs2, rs, rs1);
        }
    }


    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null)
            new RealTimeMacThirdLeft().selectAndInsertMysql(args[0], args[1]);
    }
}
