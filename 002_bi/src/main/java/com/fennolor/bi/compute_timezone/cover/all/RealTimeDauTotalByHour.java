/*
 * Builds a cumulative hourly active-user curve for one day and timezone. For each hour from 0 to
 * 23 it counts distinct users in dayuseractive whose logtime is at or before that hour's last
 * second, optionally excluding users listed in remove_userid_kudu. Each hour's existing
 * all-server, all-channel, all-platform row is deleted right away. All 24 inserts are queued and
 * sent in one batch, followed by a commit.
 */
package com.fennolor.bi.compute_timezone.cover.all;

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

public class RealTimeDauTotalByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    // zero-padding prefix for hours 0-9
    private final static String[] hours = new String[]{"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {
        String methodSignature = ", day={}, statementId={}, timezone={}";
        LOGGER.info("start" + methodSignature, dt, statementId, timeZone);
        timeZone = new BigDecimal(timeZone).toPlainString();
        TimeUtil tu = new TimeUtil();
        Statement bigdataStatement = null;
        ResultSet st = null;
        PreparedStatement mysqlSt = null;
        int startHour = 0;
        int endHour = 23;
        try {
            String filterUserSql = (null != remove_userid && remove_userid.equals("true")) ? " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 " : "";
            String filterUserVal = (filterUserSql.equals("")) ? "" : " and c.userid is null ";
            bigdataStatement = getBigDataStatement(statementId);
            Timestamp timeStamp = new Timestamp(DateUtil.getDay(dt).getTime());
            mysqlSt = getMysqlStatement("insert into realtime_dau_total_by_hour (day,timezone,hour,serverid,channelid,platformid,dau) values (?," + timeZone + ",?,?,?,?,?)");
            // Bounds are inclusive at hh:59:59, so hour 0 covers activity up to 00:59:59 and hour
            // 23 covers the whole day; each count includes every earlier hour.
            for (int i = startHour; i <= endHour; i++) {
                // The prefix from hours pads single digits, so i = 7 gives '07:59:59' and i = 15
                // gives '15:59:59', keeping the two-digit hour layout of the timestamp text.
                String hourEnd = dt + " " + hours[i] + i + ":59:59";
                String sql = "select count(distinct a.userid) from dayuseractive a " + filterUserSql + " where a.dt = '" + dt + "' and a.timezone = " + timeZone + filterUserVal + " and a.logtime <= '" + hourEnd + "' ";
                st = bigdataStatement.executeQuery(sql);
                // The delete runs immediately for each hour with execute, whereas that hour's
                // insert only runs when the batch executes after the loop.
                mysqlSt.execute("delete from realtime_dau_total_by_hour where day = '" + dt + "' and timezone = " + timeZone + " and hour = " + i + " and serverid = '0' and channelid = '0' and platformid = '0'");
                while (st.next()) {
                    mysqlSt.setTimestamp(1, timeStamp);
                    mysqlSt.setInt(2, i);
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    mysqlSt.setString(5, "0");
                    mysqlSt.setInt(6, st.getInt(1));
                    mysqlSt.addBatch();
                }
                // Each hour reassigns st, so the previous result set is closed here; the finally
                // block closes only the two statements.
                st.close();
            }
            mysqlSt.executeBatch();
            mysqlSt.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlSt, bigdataStatement);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (null != DateUtil.getDay(args[0])) {
                new RealTimeDauTotalByHour().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }

}
