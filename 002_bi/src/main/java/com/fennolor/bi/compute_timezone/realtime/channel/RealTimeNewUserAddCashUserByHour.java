/*
 * Counts, for one day and time zone, how many users made their first top-up in each local hour,
 * split by channel. Only users with no totalusercreate row in that zone dated before the day are
 * counted. selectAndInsertMysql reads realtime_addcash with one query. RealTimeComputeUtil then
 * keys the rows by hour and channel, and each entry is written in one batch that first deletes the
 * day's per-channel rows. The batch is committed, and every JDBC resource is closed in finally on
 * all paths.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时
 * 指定时间当天每个小时新增付费人数
 *
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_addcash_user_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        // Parsing through BigDecimal rejects non-numeric text with NumberFormatException before
        // the value is pasted into SQL, and toPlainString writes a form such as 1E+1 as 10 rather
        // than in exponent notation.
        timeZone = new BigDecimal(timeZone.trim()).toPlainString();
        TimeUtil timer = new TimeUtil();

        PreparedStatement psmtInsert = null;
        PreparedStatement psmtQuery = null;
        ResultSet resultSet = null;

        // Dashes are stripped so the bounds compare unquoted with logday; this range only narrows
        // the rows read, while the eventtime test picks the exact day.
        String start = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
        String end = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");

        // Epoch bounds of the day from strToTimestamp for this zone; both ends are inclusive in
        // the query.
        long start_time = TimeUtil.strToTimestamp(day+" 00:00:00", timeZone);
        long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timeZone);

        try{

            // The inner query gives each payer one row, with the earliest eventtime and the
            // channel listed first by group_concat ordered by eventtime. The (timeZone-8)*60
            // minute shift, e.g. -150 for timeZone 5.5, moves the shown time, and left(...,13)
            // cuts it to date and hour. The anti-join drops users with a totalusercreate row in
            // this zone created before day.
            String sql = "select left(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timeZone+"-8)*60) minute),13) as hour, a.channelid, " +
                    "count(distinct a.userid) from (select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid ," +
                    "userid, min(eventtime) as eventtime from realtime_addcash where logday >= " +
                    start + " and logday <= " + end + " and eventtime >= " + start_time + " and eventtime <= " + end_time +
                    " group by userid) a left join totalusercreate b on a.userid = b.userid and b.timezone = "+timeZone +
                    " and b.createday < '" + day + "' where b.userid is null group by hour,a.channelid";
            psmtQuery = super.getMysqlReadStatement(sql);
            resultSet = psmtQuery.executeQuery();

            Map<HourAndIdBean, Integer> addCashUserMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(resultSet, day);

            String insertSQL = new StringBuilder("insert into ").append(TABLE)
                    .append(" (day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user) values (?,")
                    .append(timeZone)
                    .append(",?,'0',?,'0',?)")
                    .toString();

            psmtInsert = super.getMysqlStatement(insertSQL);

            // 删除
            String delete = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timeZone+" and serverid = '0' and platformid = '0' " +
                    "and channelid != '0' ";
            // Queued ahead of the inserts so a rerun replaces this day's channel rows instead of
            // adding to them; rows with channelid '0' are left alone.
            psmtInsert.addBatch(delete);

            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());

            for(Map.Entry<HourAndIdBean, Integer> entry : addCashUserMap.entrySet()){
                HourAndIdBean key = entry.getKey();
                Integer addCashUser = entry.getValue();

                //day,hour,channelid,new_user_addcash_user
                psmtInsert.setTimestamp(1, dayTimestamp);
                psmtInsert.setInt(2,key.getHour());
                psmtInsert.setString(3,key.getId());
                psmtInsert.setInt(4,addCashUser);
                psmtInsert.addBatch();
            }

            psmtInsert.executeBatch();
            psmtInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());

        }finally{
            super.closeAllConnection(psmtQuery, psmtInsert, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything but exactly three arguments, or a day getDay cannot parse, ends the run
        // silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeNewUserAddCashUserByHour realTimeNewUserAddCashUserByHour = new RealTimeNewUserAddCashUserByHour();
        realTimeNewUserAddCashUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
