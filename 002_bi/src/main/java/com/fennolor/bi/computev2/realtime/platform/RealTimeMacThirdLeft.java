/*
 * Computes, per platform, how many devices created on the cohort day (two days before curDay) were
 * active on curDay, and writes those counts with their ratio to realtime_mac_third_left. Two read
 * queries run in a fixed order. The first seeds a map with the cohort size per platform. The
 * second reads active-on-curDay counts for the same cohort into that map through ComputeUtil. The
 * cohort day's platform-level rows are then deleted and the map is re-inserted as one committed
 * batch, so a rerun replaces rather than duplicates. A ComputeUtil flag switches both queries
 * between the tagtotalmaccreate and totalmaccreate sources.
 */
package com.fennolor.bi.computev2.realtime.platform;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeMacThirdLeft extends SQLBase {
    /**
     * Shares the "calculate" logger name with the other realtime jobs, so their start and end
     * lines land in the same log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_mac_third_left";

    @Override
    @SuppressWarnings("Duplicates")
    public void selectAndInsertMysql(String curDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", curDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalized before any SQL is built, because the timezone is concatenated into every
        // statement below.
        timezone = sqlNumber(timezone);

        PreparedStatement pstm_mysql = null;
        PreparedStatement pstmsource = null;
        PreparedStatement pstmactive = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        // Cohort creation day, at offset -2 from curDay. The -1 and +1 offsets used below give the
        // lower and upper logday bounds. This day is bound into every query and is the day written
        // to the output rows.
        String days = DateUtil.getFewDaysAgoString(curDay, -2);

        try {

            String activeuser_where;
            // Multi-timezone data widens logday to the day before and after curDay and cuts
            // eventtime to curDay's 00:00:00 through 23:59:59 in the given timezone. This catches
            // events stored under a neighbouring logday.
            if (is_multi_timezone.equals("true")) {
                String cat_first_logday = DateUtil.getFewDaysAgoString(curDay, -1).replaceAll("-", "");
                String cat_next_logday = DateUtil.getFewDaysAgoString(curDay, 1).replaceAll("-", "");
                long catstartTime_global = TimeUtil.strToTimestamp(curDay + " 00:00:00", timezone);
                long catendTime_global = TimeUtil.strToTimestamp(curDay + " 23:59:59", timezone);
                activeuser_where = " a.logday >=" + cat_first_logday + " and a.logday <=" + cat_next_logday + " and a.eventtime >=" + catstartTime_global + " and a.eventtime <=" + catendTime_global + " ";
            } else {
                // Single timezone: logday is matched directly, with the dashes stripped from
                // curDay to fit the logday format.
                String catday = curDay.replaceAll("-", "");
                activeuser_where = " a.logday = " + catday + " ";
            }


            String mac_sql;
            ComputeUtil computeUtil = new ComputeUtil();
            // Tag source: devices in tagtotalmaccreate for the cohort day at the zero server and
            // channel scope, on any non-zero platform.
            if (computeUtil.country30Left()) {
                mac_sql = "select platform, count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = " + timezone + " and serverid =0 and channel ='0' and platform !=0 group by platform";
                pstmsource = getMysqlReadStatement(mac_sql);
                pstmsource.setString(1, days);
            } else {
                // Default source: the left join on b drops any device that already has an earlier
                // createDay in the same timezone, so only first creations on the cohort day are
                // counted.
                mac_sql = "select t.platform,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and b.timezone = " + timezone + " and b.createDay < ? where t.createDay = ? and t.timezone = " + timezone + " and b.deviceid is null group by t.platform";
                pstmsource = getMysqlReadStatement(mac_sql);
                pstmsource.setString(1, days);
                pstmsource.setString(2, days);
            }
            rs1 = pstmsource.executeQuery();

            Map<String, UserDayLeftBean> map_users = new HashMap<String, UserDayLeftBean>();
            // Must run before the login pass, which writes its counts into the same map keyed by
            // platform.
            ComputeUtil.computeLeftUserCreateNum(rs1, map_users);
            String sql_remain;
            if (computeUtil.country30Left()) {
                // Cohort devices, filtered as in the tag count above, that also appear in
                // realtime_activeuser within the curDay window.
                sql_remain = "select a.platform, count(distinct a.deviceid) from (select distinct platform, deviceid from tagtotalmaccreate where createDay = ? and timezone = " + timezone + " and serverid =0 and channel ='0' and platform !=0)a inner join (select distinct deviceid from realtime_activeuser a where " + activeuser_where + ")b on a.deviceid = b.deviceid group by a.platform";
                pstmactive = getMysqlReadStatement(sql_remain);
                pstmactive.setString(1, days);
            } else {
                // Starts from curDay's active rows and keeps those whose device was created on the
                // cohort day (b found) with no earlier creation (c missing), matching the default
                // cohort above.
                sql_remain = "select b.platform,count(distinct b.deviceid) from realtime_activeuser a left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = " + timezone + " left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = " + timezone + " where " + activeuser_where + " and b.deviceid is not null and c.deviceid is null group by b.platform";
                pstmactive = getMysqlReadStatement(sql_remain);
                pstmactive.setString(1, days);
                pstmactive.setString(2, days);
            }
            rs2 = pstmactive.executeQuery();

            ComputeUtil.computeLeftLoginUserNum(rs2, map_users);

            // Server and channel are fixed to '0'. The parameters are day, platform id, created
            // count, login count and the ratio from getDayLeft.
            String sql_insert = "insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_third_left) values (?," + timezone + ",'0','0',?,?,?,?)";
            pstm_mysql = getMysqlStatement(sql_insert);


            // Clears the cohort day's platform-level rows before inserting, so a rerun does not
            // duplicate them. The zero-platform row is not touched.
            String sql_del = "delete from " + TABLE + " where day = '" + days + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";

            pstm_mysql.execute(sql_del);
            // Rows are dated by the cohort day, not by curDay.
            Timestamp daytime = new Timestamp(DateUtil.getDay(days).getTime());


            // One row per map entry. An empty map leaves only the delete in effect.
            for (Map.Entry<String, UserDayLeftBean> iter : map_users.entrySet()) {
                UserDayLeftBean addBean = iter.getValue();
                pstm_mysql.setTimestamp(1, daytime);
                pstm_mysql.setString(2, addBean.getId());
                pstm_mysql.setInt(3, addBean.getUserCreateNum());
                pstm_mysql.setInt(4, addBean.getLoginUserNum());
                pstm_mysql.setFloat(5, addBean.getDayLeft());
                pstm_mysql.addBatch();
            }


            pstm_mysql.executeBatch();
            // The explicit commit publishes the delete and the inserted batch together at the end
            // of the run.
            pstm_mysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs even when a query or the batch throws, so statements and result sets are
            // released on failure.
            closeAllConnection(pstm_mysql, pstmsource, pstmactive, rs1, rs2);
        }
    }


    /**
     * Rewrites the offset through BigDecimal so only plain numeric text reaches the SQL, for
     * example " 8 " gives "8" and "1E1" gives "10". Non-numeric input throws NumberFormatException
     * before any query runs.
     */
    private static String sqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statement id, timezone) and a day that
        // getDay parses to non-null. Otherwise it returns without doing anything.
        if ((args.length == 3) && (DateUtil.getDay(args[0]) != null)) {
            new RealTimeMacThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
