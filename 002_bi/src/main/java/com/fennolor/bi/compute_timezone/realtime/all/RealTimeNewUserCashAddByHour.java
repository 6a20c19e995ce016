/*
 * Sums, for each hour of one day in a given UTC offset, the day's top-ups from users with no
 * totalusercreate row dated earlier in that offset. The sums are stored as the all-zero server,
 * channel and platform rows of realtime_new_user_cashadd_by_hour. The read aggregates per user
 * first, and RealTimeComputeUtil turns its rows into an hour-to-amount map. One batch then deletes
 * the old rows and inserts the new ones before the commit.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * new_user_cashadd: 当天新用户每小时充值总额
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_cashadd_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPreparedStatement = null;
        PreparedStatement cashAddStmt = null;
        ResultSet result = null;

        String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String afterDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        String sinceTimestamp = day+" 00:00:00";
        String untilTimestamp = day+" 23:59:59";
        long start = TimeUtil.strToTimestamp(sinceTimestamp, timezone);
        long end = TimeUtil.strToTimestamp(untilTimestamp, timezone);
        // BigDecimal trims spaces and throws NumberFormatException on non-numeric text before the
        // value is pasted into the SQL. The epoch bounds above use the raw argument.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            // The hour comes from each user's earliest top-up, so all of that user's cash for the
            // day lands in one hour: payments of 6 at 09:10 and 30 at 15:40 add 36 to hour 09.
            // date_add moves FROM_UNIXTIME's text by (timezone − 8) hours before left(...,13)
            // keeps "yyyy-MM-dd HH".
            sql.append("left(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute),13) as hour, ");
            sql.append("sum(totalcash) "); //新用户充值总额
            sql.append("from (");
            sql.append("select userid, min(eventtime) as eventtime, sum(cashadd) as totalcash from realtime_addcash "); //当天付费用户的充值汇总
            // The logday range, built from DateUtil offsets of -1 and +1, only narrows the scan;
            // the eventtime bounds fix the exact local day.
            sql.append("where logday >= " + beforeDay + " and logday <= " + afterDay + " ");
            sql.append("and eventtime >= " + start + " and eventtime <= " + end + " ");
            sql.append("group by userid"); //按用户统计所有充值
            sql.append(") a ");
            // A payer counts as new when no row for this offset is dated before day, and that
            // includes payers with no totalusercreate row at all.
            sql.append("left join totalusercreate b on a.userid = b.userid and b.createday < '" + day + "' and b.timezone = " + timezone + " "); //总注册用户删除当天之前注册的用户
            sql.append("where b.userid is null group by hour");

            cashAddStmt = getMysqlReadStatement(sql.toString());
            result = cashAddStmt.executeQuery();

            Map<Integer, Integer> resultMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll(result, day);

            sql = new StringBuilder();
            sql.append("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) ");
            sql.append("values (?,"+timezone+",?,?,?,?,?)");
            insertPreparedStatement = getMysqlStatement(sql.toString());
            //先删除全区全渠道的统计数据，再重新写入
            sql = new StringBuilder();
            sql.append("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            // Because it runs first in the same batch, this delete replaces only the aggregate
            // rows. When the map is empty, it is the only statement executed.
            insertPreparedStatement.addBatch(sql.toString());

            Timestamp sqlDateDay = new Timestamp(DateUtil.getDay(day).getTime());
            Iterator<Entry<Integer, Integer>> it = resultMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Integer, Integer> entry = it.next();
                Integer key = entry.getKey();
                Integer value = entry.getValue();
                insertPreparedStatement.setTimestamp(1, sqlDateDay);
                insertPreparedStatement.setInt(2, key);
                insertPreparedStatement.setString(3, "0");
                insertPreparedStatement.setString(4, "0");
                insertPreparedStatement.setString(5, "0");
                insertPreparedStatement.setInt(6, value);
                insertPreparedStatement.addBatch();
            }

            insertPreparedStatement.executeBatch();
            insertPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(cashAddStmt, insertPreparedStatement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        // Any argument count other than three, or an unparseable day, returns without touching the
        // database.
        if (args.length == 3){
            if (null == DateUtil.getDay(args[0])){
                return;
            }

            RealTimeNewUserCashAddByHour realTimeNewUserCashAddByHour = new RealTimeNewUserCashAddByHour();
            realTimeNewUserCashAddByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
