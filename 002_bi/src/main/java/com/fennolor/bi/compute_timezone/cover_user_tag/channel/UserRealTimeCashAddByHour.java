/*
 * Sums, per channel and user tag, the cash added in each local hour of one day and rewrites
 * realtime_cashadd_tag_by_hour. RealTimeComputeUtil.getByHourById turns the hourly query result
 * into objects, each written as a batched insert after a queued delete, and one commit applies the
 * replacement; main passes in day, statement id and offset.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeCashAddByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        // Throws on non-numeric input before any connection is opened; the normalised text is what
        // the delete matches on.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        // The dt filter spans daybefore1 to dayAfter; eventtime bounds from start and end restrict
        // rows to the requested local day.
        String daybefore1 = DateUtil.getFewDaysAgoString(day, -1);
        String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
        long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
        long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);

        try {//hiveQL 充值
            statement = getBigDataStatement(statementId);

            // Hour comes from the event time shifted by the offset with hours_add and cut to 13
            // characters, so "... 07:15:00" with offset 8 ends up in hour 15. Cash is summed over
            // all events in that hour, with no running total here.
            String hiveQL = "select substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String),1,13) as hour, " +
                    " a.channel, t.tagvalue, " +
                    "sum(a.cashadd) from addcash a left join tag t on a.userid = t.id where a.dt >= '"+daybefore1+"' and a.dt <= '"+dayAfter+"' and a.eventtime >= "+start+" and a.eventtime <= "+end+" "
                    + " group by hour, a.channel, t.tagvalue";
            rs = statement.executeQuery(hiveQL);
            // Object fields map as hour, channel via getId, tagvalue, and the summed cash via
            // getRes.
            List<UserResultObj> objs = RealTimeComputeUtil.getByHourById(rs,day);

            preparedStatement = getMysqlStatement("insert into realtime_cashadd_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Queued first so the rebuilt hours replace rather than add to existing channel rows;
            // channelid '0' rows stay.
            preparedStatement.addBatch("delete from realtime_cashadd_tag_by_hour where day = '" + day + "' and timezone = "+timezone+" and channelid != '0' and platformid = '0' and serverid = '0' ");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj obj : objs) {
                Integer hour = obj.getHour();
                String channel = obj.getId();
                String tagvalue = obj.getTagvalue();
                Integer res = obj.getRes();

                preparedStatement.setTimestamp(1,timestamp);
                preparedStatement.setInt(2,hour);
                preparedStatement.setString(3,channel);
                preparedStatement.setString(4,tagvalue);
                preparedStatement.setInt(5,res);
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            // Closes the result set and both statements even when the batch or commit fails.
            closeAllConnection(preparedStatement, statement, rs);
        }
    }



    public static void main(String[] args) throws Exception {
        // Without three arguments and a day DateUtil.getDay can read, main returns without work.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new UserRealTimeCashAddByHour().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
