/*
 * Computes per-channel average concurrent online users for a day from the Kudu onlinenum samples
 * and writes them to the MySQL table acu. ComputeUtil.getAcuMap turns the ordered samples into one
 * AcuBean per channel, holding a sum of online counts and a number of samples. Each bean becomes
 * one row whose acu column is the integer average. In multi-timezone mode the day is read as a
 * local day in the given timezone offset.
 */
package com.fennolor.bi.computev2.offline.channel;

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
    public void selectAndInsertMysql(final String day, String jobId, final String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, jobId, tz);
        PreparedStatement mysqlStatement = null;
        Statement kuduStatement = null;
        ResultSet kuduResultSet = null;
        TimeUtil timeUtil = new TimeUtil();

        try {
            String timeClause = "";
            String whereClause = "";
            // In multi-timezone mode, partitions from one day before to one day after are scanned,
            // because a local day can cross stored dt boundaries. The rows are then cut to the
            // eventtime range from local 00:00:00 to 23:59:59 of the day.
            if (is_multi_timezone.equals("true")) {
                String minusOneDay = DateUtil.getFewDaysAgoString(day, -1);
                String plusOneDay = DateUtil.getFewDaysAgoString(day, 1);
                long stTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
                long edTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
                // Turns eventtime into a string shifted by tz hours and aliases it as logtime. In
                // single-timezone mode the prefix stays empty, so the stored logtime column is
                // selected as is.
                timeClause = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + tz + ") as String) as";
                whereClause = " dt >= '" + minusOneDay + "' and dt <= '" + plusOneDay + "' and eventtime >= " + stTimestamp +
                        " and eventtime <= " + edTimestamp + " ";
            } else {
                whereClause = " dt = '" + day + "' ";
            }

            // 执行kudu查询
            kuduStatement = getBigDataStatement(jobId);
            // Sorting by logtime hands the samples to getAcuMap in time order.
            String sql = "select " + timeClause + " logtime, channel,onlinenum,serverid,channel from onlinenum where " + whereClause + " order by logtime";
            kuduResultSet = kuduStatement.executeQuery(sql);
            Map<String, AcuBean> beanMap = ComputeUtil.getAcuMap(kuduResultSet);

            // 执行mysql delete和insert
            mysqlStatement = getMysqlStatement(
                    "insert into acu (day,timezone,serverid,channelid,platformid,sumonlinenum,number,acu) values (?," + tz + ",'0',?,'0',?,?,?)");
            String delSql =
                    "delete from acu where day = '" + day + "' " + "and platformid = '0' and serverid = '0' and channelid != '0' and timezone=" + tz + "";
            // Unlike the insert rows, this delete runs at once through execute, before any row is
            // batched.
            mysqlStatement.execute(delSql);

            Timestamp daySt = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, AcuBean> entry : beanMap.entrySet()) {
                AcuBean acuBean = entry.getValue();
                mysqlStatement.setTimestamp(1, daySt);
                mysqlStatement.setString(2, acuBean.getId());
                mysqlStatement.setLong(3, acuBean.getSumonlinenum());
                mysqlStatement.setLong(4, acuBean.getNumber());
                // Integer division truncates, for example a sum of 1250 over 4 samples stores 312.
                // A channel with zero samples stores 0 rather than dividing by zero.
                mysqlStatement.setLong(5, acuBean.getNumber() > 0 ? acuBean.getSumonlinenum() / acuBean.getNumber() : 0);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Releases the MySQL statement, the Kudu statement and the result set whether or not
            // the work succeeded.
            closeAllConnection(mysqlStatement, kuduStatement, kuduResultSet);
        }
    }

    /**
     * Runs only with exactly three arguments (day, job id, timezone) and a parseable day;
     * otherwise it returns without output.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new Acu().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
