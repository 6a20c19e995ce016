/*
 * Counts, per channel and user tag, the distinct active users seen by each 5-minute slot of one
 * day and rewrites realtime_dau_tag with those running totals. Activity comes from
 * tagdayuseractive rows stored for this day and timezone; the results feed batched inserts behind
 * a queued delete of the day's channel rows, then one commit.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        // Normalised so the timezone filter, insert value and delete filter share one form: "8.0"
        // stays "8.0" while " 8" becomes "8".
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        try {  //dau
            statement = getBigDataStatement(statementId);
            // Each user's first logtime per channel and tag places them in one slot,
            // floor((unix_timestamp(logtime) - unix_timestamp(day))/300), so a first log 900
            // seconds in is slot 3. No offset is added; the timezone column filter picks the rows
            // instead. The self-join sums every slot up to the current one, giving the running
            // count of distinct active users.
            String sql = "with ta as (select floor((unix_timestamp(logtime)- unix_timestamp('"+day+"','yyyy-MM-dd'))/300) as quantum,channel,tagvalue,count(distinct userid) as nums from  "
                    + "(select min(logtime) as logtime, channel, tagvalue, userid from tagdayuseractive where dt = '" + day +"' and timezone = "+timezone+" group by channel, tagvalue, userid) a "
                    + "group by quantum, channel, tagvalue) "
                    + "select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel group by a.quantum, a.channel, a.tagvalue";
            rs = statement.executeQuery(sql);

            preparedStatement = getMysqlStatement("insert into realtime_dau_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Replaces only the rows with a real channel for this day and timezone.
            preparedStatement.addBatch("delete from realtime_dau_tag where day = '" + day + "' and timezone = "+timezone+" and channelid != '0' and platformid = '0' and serverid = '0' ");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()){
                preparedStatement.setTimestamp(1,timestamp);
                preparedStatement.setString(2,DateUtil.formatQuantum(rs.getLong(1)));
                preparedStatement.setString(3,rs.getString(2));
                // A null tagvalue is stored as "UnknownUser"; <=> in the query keeps such users
                // matched across slots.
                preparedStatement.setString(4,rs.getString(3) == null ? "UnknownUser":rs.getString(3));
                preparedStatement.setInt(5,rs.getInt(4));
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, rs);
        }
    }
    public static void main(String[] args) throws Exception {
        // No work happens unless three arguments arrive and the first is a readable day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new UserRealTimeDau().selectAndInsertMysql(args[0],args[1],args[2]);
        }

    }
}
