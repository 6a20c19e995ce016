/*
 * Counts, per channel and user tag, the distinct users who added cash in each local hour of one
 * day and rewrites realtime_addcash_user_tag_by_hour. Rows from the big-data query go through
 * RealTimeComputeUtil.getByHourById, whose objects become batched inserts after a queued delete of
 * the day's channel rows, all committed at once. main runs it from three command-line arguments.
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

public class UserRealTimeAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        // Normalised because the value is spliced into the query, the insert and the delete, which
        // must match rows written earlier.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        String daybefore1 = DateUtil.getFewDaysAgoString(day, -1);
        String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
        long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
        long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
        try {//hiveQL 充值
            statement = getBigDataStatement(statementId);
            // The hour key is the event time formatted, shifted by timezone hours with hours_add,
            // and cut to its first 13 characters, date plus hour: "... 07:15:00" with offset 8
            // becomes "... 15:15:00" and keeps hour 15. A user counts once per hour, channel and
            // tag, with no running total in this query.
            String hiveQL = "select substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String),1,13) as hour, " +
                    "a.channel, t.tagvalue, " +
                    "count(distinct a.userid) from addcash a left join tag t on a.userid = t.id where a.dt >= '"+daybefore1+"' and a.dt <= '"+dayAfter+"' and a.eventtime >= "+start+" and a.eventtime <= "+end+" group by hour, a.channel, t.tagvalue";
            rs = statement.executeQuery(hiveQL);
            // Converts the hour-keyed rows for this day into objects; the loop reads the channel
            // from getId and the count from getRes.
            List<UserResultObj> objs = RealTimeComputeUtil.getByHourById(rs,day);

            preparedStatement = getMysqlStatement("insert into realtime_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Runs first in the batch, so the day's channel rows are replaced while rows with
            // channelid '0' remain.
            preparedStatement.addBatch("delete from realtime_addcash_user_tag_by_hour where day = '" + day + "' and timezone = "+timezone+" and channelid != '0' and platformid = '0' and serverid = '0' ");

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
            // The delete and every insert take effect together here.
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, rs);
        }


    }



    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a first one DateUtil.getDay accepts; otherwise nothing
        // runs.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new UserRealTimeAddCashUserByHour().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
