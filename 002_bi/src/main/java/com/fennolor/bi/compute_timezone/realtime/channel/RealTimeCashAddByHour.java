/*
 * Sums positive recharge amounts per local hour and channel for one day, and rewrites those rows
 * in realtime_cashadd_by_hour. The grouped rows pass through
 * RealTimeComputeUtil.getAddCashUserByHour, the same helper the hourly user count uses, which
 * produces a map from hour and channel to an Integer. Each map entry becomes one insert, queued
 * after a delete of the day's non-zero channel rows. The delete and the inserts are committed
 * together, and every statement is closed in finally. main takes a day, an id used only in
 * logging, and a numeric offset.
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

//实时充值(按小时)
public class RealTimeCashAddByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE="realtime_cashadd_by_hour";
    @Override
    public void selectAndInsertMysql(String day,String statementid,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid,timezone);
        // BigDecimal throws on a non-numeric offset before it is used in SQL, and normalises forms
        // such as "+8".
        timezone = new BigDecimal(timezone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement selectPS=null,insertPS = null;
        ResultSet rs = null;
        // The wide logday range only narrows the scan; beginTime and endTime below select the
        // exact local day.
        String Logday1=  DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
        String Logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            // Only positive cashadd rows are summed here, unlike the five-minute amount job.
            // left(...,13) keeps the shifted "yyyy-MM-dd HH", so with offset 8 no shift is applied
            // and an event at 09:59 counts under hour "09".
            String selectSql = "select"
                    + " left(date_add(FROM_UNIXTIME(eventtime),interval (("+timezone+"-8)*60) minute),13) as hour,"
                    + "channelid,"
                    + "sum(cashadd) from realtime_addcash"
                    + " where"
                    + " cashadd > 0 and"
                    + " logday >= "+Logday1+" and logday <= "+Logday2+" and"
                    + " eventtime >= "+beginTime+" and"
                    + " eventtime <= "+endTime+" group by hour,channelid";
            selectPS = getMysqlReadStatement(selectSql);
            rs = selectPS.executeQuery();
            // The helper is reused for the amounts, so each summed value reaches the insert as an
            // Integer map value.
            Map<HourAndIdBean, Integer> cashAddByHour = RealTimeComputeUtil.getAddCashUserByHour(rs,day);
            String sql = "insert into "+ TABLE
                    +" (day,timezone,hour,serverid,channelid,platformid,cashadd)"
                    +" values (?,"+timezone+",?,'0',?,'0',?)";
            insertPS = getMysqlStatement(sql);
            String deletesql = "delete from " + TABLE
                    + " where day = '" + day
                     +"' and timezone = "+timezone+" and serverid = '0' and platformid = '0' and channelid != '0' ";
            // Placed first in the batch, the delete removes old rows for this day, offset and
            // every non-zero channel before the new ones are committed.
            insertPS.addBatch(deletesql);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<HourAndIdBean, Integer> entry : cashAddByHour.entrySet()) {
                HourAndIdBean hourAndIdBean=entry.getKey();
                Integer cashAdd=entry.getValue();
                int hour=hourAndIdBean.getHour();
                String channelid=hourAndIdBean.getId();
                insertPS.setTimestamp(1,ts);
                // The hour column gets the int hour from the key; the date is already held in ts.
                insertPS.setInt(2,hour);
                insertPS.setString(3,channelid);
                insertPS.setInt(4, cashAdd);
                insertPS.addBatch();
            }
            insertPS.executeBatch();
            insertPS.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectPS,insertPS,rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        String day = args[0];
        String statementid = args[1];
        String timezone =args[2];
        new RealTimeCashAddByHour().selectAndInsertMysql(day, statementid, timezone);
    }
}
