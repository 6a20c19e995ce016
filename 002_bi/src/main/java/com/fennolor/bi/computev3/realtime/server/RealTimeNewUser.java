/*
 * Counts, per server and five-minute slot, the users seen on a given day that have no creation on
 * that server before that day, and rewrites that day's rows for one timezone. A single query finds
 * each such user's first active time and buckets it. The rows are then inserted in a batch that
 * first deletes the day's earlier results.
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

/**实时计算的玩家角色相关数据 此处计算1.实时新增玩家数
 *
 */
public class RealTimeNewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user";

    /**
     * Parses the timezone as a decimal and returns its plain text, e.g. " 8 " becomes "8".
     * Non-numeric input throws before the value is pasted into SQL.
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        day = DateUtil.getFewDaysAgoString(day, 0);
        timezone = toSqlNumber(timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement statement2 = null;
        ResultSet rs = null;
        String sql;
        try {
            String removeJoin = "";
            String removeWhere = "";
            // Only the exact string "true" turns on the exclusion of users listed in remove_userid
            // (usertype 1, on or after mOpenDate). Any other value, including null, keeps all
            // users.
            if (remove_userid!=null&&remove_userid.equals("true")) {
                // removeUserid 不为空 且 为 true
                removeJoin = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
                removeWhere = " and c.userid is null ";
            }

            String column;
            String fivemin;
            String daySql;
            // For multi-timezone data, floor(eventtime/300)*300 rounds down to a five-minute
            // boundary, so 1000 becomes 900. The result is then shifted by (timezone-8)*60
            // minutes, so zone 9 moves one hour later. In single-timezone mode, logtime is
            // bucketed and logday alone filters the day.
            if (is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long time_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long time_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                column = " eventtime ";
                fivemin = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                daySql = " a.logday >=" + lastday + " and a.logday <=" + nextday + " and a.eventtime >=" + time_start
                        + " and a.eventtime <=" + time_end + " ";
            } else {
                String date = day.replaceAll("-", "");
                column = " logtime ";
                fivemin = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
                daySql = " a.logday = " + date + " ";
            }

            // The inner query keeps each user's earliest time per server under the original column
            // name, so the fivemin expression works in the outer query. "b.userid is null" drops
            // users with an earlier creation row.
            sql = new StringBuilder("select " + fivemin + ",c.serverid,count(distinct c.userid) from (select min(a.").append(column).append(") ").append(column).append(", a.serverid, a.userid from ").append("realtime_activeuser a left join totalusercreate b on a.userid = b.userid and a.serverid = b.serverid and b.createday < '").append(day).append("' and b.timezone = " + timezone).append(removeJoin).append(" where ").append(daySql).append(removeWhere).append(" and b.userid is null group by a.userid,a.serverid)c group by fiveMinute,c.serverid ").toString();
            statement = getMysqlReadStatement(sql);
            rs = statement.executeQuery();

            sql = "insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,new_user) values (?,"+timezone+",?,?,0,0,?)";
            statement2 = getMysqlStatement(sql);

            //先删除同一天同一时区的已有数据
            String delSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0";
            // Queued ahead of the inserts, so a rerun replaces the day's rows. Rows with serverid
            // 0 survive.
            statement2.addBatch(delSql);

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs.next()){
                statement2.setTimestamp(1,timestamp);
                // Characters 11 to 16 of a bucket like "2017-03-23 14:05:00" give "14:05".
                statement2.setString(2,rs.getString(1).substring(11,16));
                statement2.setInt(3,rs.getInt(2));
                statement2.setInt(4, rs.getInt(3));
                statement2.addBatch();
            }
            // Runs the delete and then the inserts in queue order, then commits on the statement's
            // connection.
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
            RealTimeNewUser calculator = new RealTimeNewUser();
            calculator.selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
