/*
 * Counts users who created a role on one day and have no totalusercreate row in the given time
 * zone dated before that day. The counts are grouped by the local hour of each user's first role
 * creation and by channel. Instead of building a map, it reads the query rows directly and binds
 * each one into the insert, parsing the hour itself. The batch starts with a delete of the day's
 * per-channel rows, is committed after it runs, and all JDBC resources are closed in finally. The
 * second argument is only logged.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时
 * 指定时间当天每个小时新增创建角色用户数数
 *
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_newuser_rolecreate_byhour";

    @Override
    public void selectAndInsertMysql(String day, String doesNothing, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, doesNothing, timeZone);
        // Throws NumberFormatException on non-numeric input; the plain string is then inlined into
        // both queries.
        timeZone = new BigDecimal(timeZone.trim()).toPlainString();
        TimeUtil timer = new TimeUtil();

        PreparedStatement psmtInsert = null;
        PreparedStatement psmtQuery = null;
        ResultSet resultSet = null;

        String start = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
        String end = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
        long start_time = TimeUtil.strToTimestamp(day+" 00:00:00", timeZone);
        long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timeZone);

        try{
            // substring(logtime,12,2) takes the two hour digits from a yyyy-MM-dd HH:mm:ss value,
            // starting at 1-based position 12. Because a is grouped by userid, the outer count per
            // hour and channel sees one row per user.
            String sql = "select substring(c.logtime,12,2) as hour,c.channelid,count(distinct c.userid) from ("+
                    "select min(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timeZone+"-8)*60) minute))logtime,a.channelid,a.userid from " +
                    " (select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid ," +
                    "userid, min(eventtime) as eventtime from " +
                    " realtime_rolecreate where logday >= " + start + " and logday <= " + end + " and eventtime >= "+start_time+
                    " and eventtime <= " + end_time + " group by userid) a " +
                    " left join totalusercreate b on a.userid = b.userid and b.createday <'"+day+"' and b.timezone = "+timeZone+
                    " where b.userid is null group by a.channelid,a.userid)c group by hour,c.channelid";

            psmtQuery = super.getMysqlReadStatement(sql);

            resultSet = psmtQuery.executeQuery();

            // day and hour are the first two placeholders and timezone is inlined. The last four
            // are serverid, channelid, platformid and the count, so the indexes below differ from
            // the other hourly jobs.
            String insertSQL = new StringBuilder("insert into ").append(TABLE)
                    .append(" (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?,")
                    .append(timeZone)
                    .append(",?,?,?,?)")
                    .toString();

            psmtInsert = super.getMysqlStatement(insertSQL);

            // 删除
            String delete = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timeZone+" and serverid = '0' and " +
                    "channelid != '0' and platformid = '0'";
            // Clears only rows with serverid and platformid '0' and a non-zero channel for this
            // day and zone, which are the rows the loop rewrites.
            psmtInsert.addBatch(delete);

            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());

            String hour;
            while(resultSet.next()){
                hour = resultSet.getString(1);
                // A null hour would make Integer.parseInt throw, so such rows are skipped rather
                // than ending the whole batch.
                if(hour == null)
                    continue;

                //day,hour,serverid,channelid,platformid,newuser_rolecreate
                psmtInsert.setTimestamp(1, dayTimestamp);
                psmtInsert.setInt(2, Integer.parseInt(hour));
                // serverid and platformid are bound as '0', matching the rows the delete clears.
                psmtInsert.setString(3,"0");
                psmtInsert.setString(4,resultSet.getString(2));
                psmtInsert.setString(5,"0");
                psmtInsert.setInt(6,resultSet.getInt(3));
                psmtInsert.addBatch();
            }

            psmtInsert.executeBatch();
            // The delete and every insert are applied by this one executeBatch before commit.
            psmtInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());

        }finally{
            super.closeAllConnection(psmtQuery, psmtInsert, resultSet);
        }
    }



    public static void main(String[] args) throws Exception {
        // Exactly three arguments and a parseable day are required; otherwise nothing runs.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeNewUserRolecreateByHour realTimeNewUserRolecreateByHour = new RealTimeNewUserRolecreateByHour();
        realTimeNewUserRolecreateByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
