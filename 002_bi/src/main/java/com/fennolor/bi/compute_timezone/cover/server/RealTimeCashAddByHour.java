/*
 * Sums recharge amounts from addcash per hour and server, and replaces the server rows of
 * realtime_cashadd_by_hour for one day and timezone. Multi-timezone mode reads the neighbouring dt
 * partitions, bounds eventtime to the local day and shifts each event by the offset. Otherwise it
 * reads the day's partition and takes the hour from logtime. The query rows are turned into a map
 * by RealTimeComputeUtil, and each entry becomes one batched insert, executed and committed at the
 * end.
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCashAddByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            String timePrefix;
            String whereClause;
            if (is_multi_timezone.equals("true")) {

                String startDay7 = DateUtil.getFewDaysAgoString(day, -1);
                String endDay = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // SQL substring is 1-based, so characters 1 to 13 of the shifted time leave
                // 'yyyy-MM-dd HH', the hour key used in the group by.
                timePrefix = " substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String),1,13) as hour ";
                whereClause = " dt >= '" + startDay7 + "' and dt <= '" + endDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";

            } else {
                timePrefix = " substring(logtime,1,13) as hour ";

                whereClause = " dt = '" + day + "' ";
            }
            smt = getBigDataStatement(statementId);
            String sql = "select " + timePrefix + ", serverid,sum(cashadd) from addcash where  " + whereClause + " group by hour,serverid"; // 充值金额
            rs = smt.executeQuery(sql);
            // From here on only the returned map is used, with HourAndIdBean keys giving the hour
            // as an int and the server id.
            Map<HourAndIdBean, Integer> cashAddMapByHour = RealTimeComputeUtil.getCashAddMapByHour(rs, day);
            ps = getMysqlStatement("insert into realtime_cashadd_by_hour (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?," + timezone + ",?,?,'0','0',?)");
            // This delete runs at once through execute, not in the batch, so it is done before any
            // insert is queued.
            ps.execute("delete from realtime_cashadd_by_hour where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            // Each map entry yields one row, holding the day at midnight, its hour, its server id
            // and the summed amount.
            for (Map.Entry<HourAndIdBean, Integer> entry : cashAddMapByHour.entrySet()) {
                HourAndIdBean hourAndIdBean = entry.getKey();
                int cashAdd = entry.getValue().intValue();
                ps.setTimestamp(1, timestamp);
                ps.setInt(2, hourAndIdBean.getHour());
                ps.setString(3, hourAndIdBean.getId());
                ps.setInt(4, cashAdd);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, smt, rs);
        }
    }

    /**
     * Does nothing unless there are exactly three arguments and the day parses.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
