/*
 * Counts the distinct roles created on each server on a given day from realtime_rolecreate, and
 * rewrites that day's rows for one timezone. A batch deletes the earlier results, inserts one row
 * per server and commits.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**实时新增角色数sql计算
 */
public class RealTimeNewRole extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_rolecreate_num";

    /**
     * Parses the timezone as a decimal and returns its plain text, so a non-numeric value throws
     * before it is pasted into SQL.
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        day = DateUtil.getFewDaysAgoString(day, 0);
        timezone = toSqlNumber(timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement statement2 = null;
        ResultSet rs = null;
        String sql;
        try {

            String daySql;
            // The columns are unprefixed because only one table is queried. In multi-timezone
            // mode, logday spans day-1 to day+1 and eventtime is cut to the local day as TimeUtil
            // computes it.
            if (is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long time_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long time_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                daySql = " logday >=" + lastday + " and logday <=" + nextday + " and eventtime >="
                        + time_start + " and eventtime <=" + time_end + " ";
            } else {
                String date = day.replaceAll("-", "");
                daySql = " logday = " + date + " ";
            }

            // Server '0' is excluded here, matching the delete, which only removes rows with
            // serverid other than 0.
            sql = "select serverid, count(distinct roleid) from realtime_rolecreate where " + daySql +
                    " and serverid != '0' group by serverid";

            statement = getMysqlReadStatement(sql);
            rs = statement.executeQuery();

            sql = "insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,rolecreate_num) values (?,"+timezone+",?,0,0,?)";
            statement2 = getMysqlStatement(sql);

            //先删除同一天同一时区的已有数据
            String delSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid != 0 and channelid = 0 and platformid = 0";
            // Queued ahead of the inserts, so executeBatch clears the day before refilling it.
            statement2.addBatch(delSql);

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs.next()){
                statement2.setTimestamp(1,timestamp);
                statement2.setInt(2,rs.getInt(1));
                statement2.setInt(3,rs.getInt(2));
                statement2.addBatch();
            }
            // Commits on the statement's connection after the whole batch has run.
            statement2.executeBatch();
            statement2.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, statement2, rs);
        }
    }

    /**
     * Runs only with exactly three arguments whose first parses as a date; otherwise it returns
     * silently.
     */
    public static void main(String[] args)throws Exception{
        //使用实例 java -jar 本类 参数一 参数二 参数三
        //参数一：查询哪天的数据
        //参数二：statementId，仅用于日志输出
        //参数三：时区，比如东8=8
        //例如 java -jar本类  2017-03-23 '' 8
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeNewRole().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
