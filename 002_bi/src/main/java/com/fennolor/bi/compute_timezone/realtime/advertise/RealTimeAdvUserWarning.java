/*
 * Flags devices that had more distinct active users during the day than the adv_type 4 value in
 * bi_adv_type_value allows. Only devices that also have tracked events with a non-empty spreadurl
 * are flagged. It writes warntype 2 rows into td_adv_warning_mac, replacing the day's previous
 * warntype 2 rows in one committed batch.
 */
package com.fennolor.bi.compute_timezone.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告预警表 单MAC地址超过规定账号激活数量
 */
public class RealTimeAdvUserWarning extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "td_adv_warning_mac";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {

        LOGGER.info("start, day={}, statementId={}", day, statementId);

        TimeUtil tu = new TimeUtil();
        PreparedStatement mysql_ps = null;
        PreparedStatement mysql_ps_read = null;
        ResultSet mysql_rs = null;
        String logday = day.replaceAll("-", "");

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select a.deviceid, a.uid from realtime_tdevent t ");
            sb.append("left join (select deviceid,count(distinct userid)uid from realtime_activeuser a ");
            sb.append("where a.logday = "+logday+" group by deviceid ");
            // Subquery a counts distinct userid per device in realtime_activeuser and keeps only
            // the devices above the threshold.
            sb.append("having uid  > (select adv_value from bi_adv_type_value where adv_type =4))a ");
            sb.append("on t.deviceid = a.deviceid where t.logday = "+logday+" ");
            // The "a.deviceid is not null" filter leaves only devices over the threshold. Each of
            // their event rows yields one result row, so a device is inserted once per event.
            sb.append("and t.spreadurl != '' and a.deviceid is not null ");
            
            mysql_ps = getMysqlStatement("insert into td_adv_warning_mac(logday,warntype,mac,kindtype) values (?,?,?,?)");
            // Only warntype 2 is deleted, so the IP warning job's warntype 1 rows for the same day
            // survive.
            mysql_ps.addBatch("delete from " + TABLE + " where logday = '" + day + "' and warntype = 2 ");
            mysql_ps_read = getMysqlReadStatement(sb.toString());
            mysql_rs = mysql_ps_read.executeQuery();

            while (mysql_rs.next()) {

                mysql_ps.setString(1, day);
                mysql_ps.setInt(2, 2);
                mysql_ps.setString(3, mysql_rs.getString(1));
                // kindtype receives the device's distinct user count, read as a string.
                mysql_ps.setString(4,  mysql_rs.getString(2));
                mysql_ps.addBatch();
            }
            mysql_ps.executeBatch();
            mysql_ps.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(mysql_ps_read, mysql_ps, mysql_rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // main needs exactly two arguments and a day that DateUtil.getDay can parse.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealTimeAdvUserWarning job = new RealTimeAdvUserWarning();
            job.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
