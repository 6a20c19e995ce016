/*
 * Computes, per server, an average online count for one day from onlinenum rows and writes it to
 * the acu table. selectAndInsertMysql picks one of two select forms depending on the inherited
 * is_multi_timezone setting and hands the result set to ComputeUtil.getAcuMap. It then clears that
 * day's server rows and inserts one row per bean, committing once. The finally block closes the
 * statements and result set.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.AcuBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Acu extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement pst = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            String sql;
            // In the multi-timezone form, the dt partitions are widened to the days before and
            // after day. The eventtime bounds, from day 00:00:00 to 23:59:59 in the given
            // timezone, then trim the rows back to that local day. hours_add shifts each eventtime
            // by timezone hours, so logtime is local time. The other form reads only the partition
            // dt = day.
            if (is_multi_timezone.equals("true")) {
                String lutc = DateUtil.getFewDaysAgoString(day, -1);
                String rutc = DateUtil.getFewDaysAgoString(day, 1);
                long lts = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long rts = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                sql = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as";
                sql += " logtime, serverid,onlinenum,serverid,channel from onlinenum where dt >= '" + lutc + "' and dt <= '" + rutc + "' and eventtime >= " + lts + " and eventtime <= " + rts + " ";
            } else {
                sql = " logtime, serverid,onlinenum,serverid,channel from onlinenum where dt = '" + day + "' ";
            }
            // Rows reach getAcuMap sorted by logtime.
            sql += " order by logtime";
            stat = getBigDataStatement(statementId);
            rs = stat.executeQuery("select " + sql);
            Map<String, AcuBean> beanMap = ComputeUtil.getAcuMap(rs);

            String insertSql = "insert into acu" +
                    " (day,timezone,serverid,channelid,platformid,sumonlinenum,number,acu)" +
                    " values (?," + timezone + ",?,'0','0',?,?,?)";
            pst = getMysqlStatement(insertSql);
            String deleteSql = "delete from acu where day = '" + day + "'" +
                    " and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "";
            // Unlike the batched inserts, the delete runs at once, so that day's server rows are
            // gone before the new ones are added.
            pst.execute(deleteSql);

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, AcuBean> entry : beanMap.entrySet()) {
                AcuBean bean = entry.getValue();
                pst.setTimestamp(1, timestamp);
                pst.setString(2, bean.getId());
                pst.setLong(3, bean.getSumonlinenum());
                pst.setLong(4, bean.getNumber());
                // Uses integer division: sumonlinenum 1003 with number 4 gives 250. A bean with
                // number 0 gets 0 instead of a division by zero.
                pst.setLong(5, bean.getNumber() > 0 ? bean.getSumonlinenum() / bean.getNumber() : 0);
                pst.addBatch();
            }
            pst.executeBatch();
            pst.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(pst, stat, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument that getDay turns into a
        // non-null date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new Acu().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
