/*
 * Counts distinct role ids created per non-zero platform on curDay from realtime_rolecreate. The
 * counts are rewritten into realtime_rolecreate_num at the zero server and channel scope. The
 * day's platform-level rows are deleted first, then the counts are inserted as one committed
 * batch.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewRole extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_rolecreate_num";

    @Override
    @SuppressWarnings("Duplicates")
    public void selectAndInsertMysql(String curDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", curDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        // Normalized first because the timezone is spliced into the window, insert and delete
        // strings.
        timezone = sqlNumber(timezone);

        PreparedStatement pstm_mysql = null;
        PreparedStatement pstmsource = null;
        ResultSet rs = null;
        try {

            String group_col;

            // Multi-timezone data spans the neighbouring logday partitions and bounds eventtime to
            // curDay in the given timezone. Otherwise logday is matched with dashes stripped.
            if (is_multi_timezone.equals("true")) {
                String cat_first_logday = DateUtil.getFewDaysAgoString(curDay, -1).replaceAll("-", "");
                String cat_next_logday = DateUtil.getFewDaysAgoString(curDay, 1).replaceAll("-", "");
                long catstartTime_global = TimeUtil.strToTimestamp(curDay + " 00:00:00", timezone);
                long catendTime_global = TimeUtil.strToTimestamp(curDay + " 23:59:59", timezone);
                group_col = " logday >=" + cat_first_logday + " and logday <=" + cat_next_logday + " and eventtime >=" + catstartTime_global + " and eventtime <=" + catendTime_global + " ";
            } else {
                String catday = curDay.replaceAll("-", "");
                group_col = " logday = " + catday + " ";
            }

            // Platform '0' is filtered out so only per-platform rows are produced, matching the
            // platformid != '0' scope of the delete.
            String sqlOut = "select platform, count(distinct roleid) from realtime_rolecreate where " + group_col + " and platform != '0' group by platform";

            pstmsource = getMysqlReadStatement(sqlOut);

            rs = pstmsource.executeQuery();

            // Server and channel are bound as parameters here rather than written into the SQL.
            // Both are always "0".
            String sqlInsert = "insert into realtime_rolecreate_num (day,timezone,serverid,channelid,platformid,rolecreate_num) values (?,"+ timezone + ",?,?,?,?)";
            pstm_mysql = getMysqlStatement(sqlInsert);

            String sql_del =  "delete from realtime_rolecreate_num where day = '"+ curDay +"' and timezone = "+ timezone +" and serverid = '0' and channelid = '0' and platformid != '0'";
            // Runs before the batch is filled, so the rows inserted below are the only
            // platform-level rows left for the day.
            pstm_mysql.execute(sql_del);
            Timestamp daytime = new Timestamp(DateUtil.getDay(curDay).getTime());
            while (rs.next()) {
                pstm_mysql.setTimestamp(1, daytime);
                pstm_mysql.setString(2, "0");
                pstm_mysql.setString(3, "0");
                pstm_mysql.setString(4, rs.getString(1));
                pstm_mysql.setInt(5, rs.getInt(2));
                pstm_mysql.addBatch();
            }


            // An empty result still commits the delete, leaving no platform-level rows for the
            // day.
            pstm_mysql.executeBatch();
            pstm_mysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmsource, pstm_mysql, rs);
        }
    }

    private static String sqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day that getDay parses. Otherwise it does nothing.
        if ((args.length == 3) && (DateUtil.getDay(args[0]) != null)) {
            new RealTimeNewRole().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
