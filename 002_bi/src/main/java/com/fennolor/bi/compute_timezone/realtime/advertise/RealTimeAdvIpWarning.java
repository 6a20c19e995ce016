/*
 * Finds every IP on which more distinct devices logged tracked events during the day than the
 * adv_type 3 value in bi_adv_type_value allows. For each event row behind such an IP, it writes a
 * warntype 1 row into td_adv_warning_mac. The day's earlier warntype 1 rows are deleted in the
 * same batch, and the batch is then committed.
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
 * 广告预警表 当日同一IP下设备数超过规定数量
 */
public class RealTimeAdvIpWarning extends SQLBase {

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
            // This flags each device seen on an IP whose distinct device count for the day is above the
            // adv_type = 3 threshold. count(distinct deviceid) counts devices, not rows.
            sb.append("select t.deviceid, a.ip from ( ");
            sb.append("select ip,count(distinct deviceid)ct  from realtime_tdevent t where logday = "+logday+"  ");
            sb.append("and spreadurl != '' and ip != '' and deviceid != '00000000-0000-0000-0000-000000000000' ");
            sb.append("group by ip having ct > (select adv_value from bi_adv_type_value where adv_type =3))a ");
            // The join back to realtime_tdevent returns one row per matching event, not per
            // device. A device with three events on a flagged IP therefore produces three inserted
            // rows.
            sb.append("left join realtime_tdevent t on a.ip = t.ip and t.logday = "+logday+"  ");
            sb.append("and spreadurl != ''  ");
            sb.append("and deviceid != '00000000-0000-0000-0000-000000000000' ");

            mysql_ps = getMysqlStatement("insert into td_adv_warning_mac(logday,warntype,mac,kindtype) values (?,?,?,?)");

            // Only warntype 1 is deleted. This keeps the warntype 2 rows that the user-count
            // warning job writes into the same table.
            mysql_ps.addBatch("delete from " + TABLE + " where logday = '" + day + "' and warntype = 1 ");
            mysql_ps_read = getMysqlReadStatement(sb.toString());
            mysql_rs = mysql_ps_read.executeQuery();
            while (mysql_rs.next()) {

                mysql_ps.setString(1, day);
                mysql_ps.setInt(2, 1);
                // The mac column receives the device id and the kindtype column receives the IP.
                mysql_ps.setString(3, mysql_rs.getString(1));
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
        // main runs the job only for exactly two arguments and a day that DateUtil.getDay can
        // parse.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealTimeAdvIpWarning job = new RealTimeAdvIpWarning();
            job.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
