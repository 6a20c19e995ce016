/*
 * Computes each platform's average concurrent users (ACU) for one day from the onlinenum samples
 * and writes the result to the acu table. The query result is grouped by ComputeUtil.getAcuMap
 * into per-platform beans holding a sum of online counts and a sample count. The MySQL step clears
 * that day's platform-level rows immediately, then batches one insert per platform and commits.
 */
package com.fennolor.bi.computev2.offline.platform;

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

/**
 * @Description: 平台 Acu
 * to_mysql: acu
 */
public class Acu extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataStatementResultSet = null;

        try {
            /* 跨时区多查询两天数据 */
            String timeSql = "";
            String rangeSql = "";
            // In multi-timezone mode a local day can span three dt partitions, so day-1 through
            // day+1 are scanned and eventtime is bounded to the local start and end of day.
            if(is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The fragment ends in "as", so the query's following "logtime" becomes the alias
                // of this expression: eventtime shifted by the timezone offset in hours and
                // rendered as a string.
                timeSql = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as";
                rangeSql = " dt >= '" + lastday + "' and dt <= '" + nextday + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            }
            else {
                timeSql = "";
                // In single-timezone mode the stored logtime column is read as is, from the day's
                // own partition only.
                rangeSql = " dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(statementId);
            bigDataStatementResultSet = bigDataStatement.executeQuery("select " + timeSql + " logtime, platform,onlinenum,serverid,channel from onlinenum where "
                    + rangeSql + " order by logtime");
            // The samples are ordered by logtime before they are handed to getAcuMap.
            Map<String, AcuBean> xMap = ComputeUtil.getAcuMap(bigDataStatementResultSet);

            mysqlStatement = getMysqlStatement("insert into acu (day,timezone,serverid,channelid,platformid,sumonlinenum,number,acu) values (?,"
                    +timezone+",'0','0',?,?,?,?)");
            // Unlike the batched deletes elsewhere, this delete runs at once, on the same
            // connection that the commit below closes out.
            mysqlStatement.execute("delete from acu where day = '" + day + "' and serverid = '0' " +
                    "and channelid = '0' and platformid != '0' and timezone=" + timezone + "" );
            Timestamp dayTimestamp = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, AcuBean> mapEntry : xMap.entrySet()) {
                AcuBean acuBean = mapEntry.getValue();
                mysqlStatement.setTimestamp(1, dayTimestamp);
                mysqlStatement.setString(2, acuBean.getId());
                mysqlStatement.setLong(3, acuBean.getSumonlinenum());
                mysqlStatement.setLong(4, acuBean.getNumber());
                // Integer division. A sum of 1000 over 288 samples stores 3, and a platform with
                // no samples stores 0 instead of dividing by zero.
                mysqlStatement.setLong(5, acuBean.getNumber() > 0 ? acuBean.getSumonlinenum() / acuBean.getNumber() : 0);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 关闭所有连接对象
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataStatementResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new Acu().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
