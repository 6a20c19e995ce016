/*
 * Accumulates, per channel and user tag, the cash added up to each 5-minute slot of one local day
 * and rewrites realtime_cashadd_tag with those totals. One big-data query builds the running sums,
 * each row becomes a batched insert behind a queued delete of the day's channel rows, and a single
 * commit publishes them.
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

/**
 *分渠道的充值额
 *
 * 5分钟
 */
public class UserRealTimeCashAdd extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        // " +8" becomes "8" here; the same text feeds the slot formula, the insert literal and the
        // delete filter.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        // dt is bounded by daybefore1 and dayAfter, and start and end cut eventtime down to the
        // requested day in this timezone.
        String daybefore1 = DateUtil.getFewDaysAgoString(day, -1);
        String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
        long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
        long end = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
        try {//充值
            statement = getBigDataStatement(statementId);
            // Unlike the user counts, ta sums cashadd over every event in a slot without
            // deduplicating users. The self-join adds all earlier and equal slots of the same
            // channel and tag, with <=> pairing null tags, so sums 10, 5, 20 in slots 0, 2, 3 give
            // 10, 15, 35; empty slots produce no row.
            String sql = "with ta as (select floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"+timezone+"*3600)/300) as quantum, a.channel, t.tagvalue, sum(a.cashadd) as nums from " +
                    "addcash a left join tag t on a.userid = t.id where a.dt >= '"+daybefore1+"' and a.dt <= '"+dayAfter+"' and a.eventtime >= "+start+" and a.eventtime <= "+end+" " +
                    "group by quantum,a.channel,t.tagvalue) " +
                    "select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b " +
                    " on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel group by a.quantum, a.channel, a.tagvalue";
            rs = statement.executeQuery(sql);

            preparedStatement = getMysqlStatement("insert into realtime_cashadd_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?,"+timezone+",?,'0',?,'0',?,?)");
            // Queued before the inserts so a rerun does not add to old totals; rows with channelid
            // '0' are untouched.
            preparedStatement.addBatch("delete from realtime_cashadd_tag where day = '" + day + "' and timezone = "+timezone+" and channelid != '0' and platformid = '0' and serverid = '0' ");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()){
                preparedStatement.setTimestamp(1,timestamp);
                preparedStatement.setString(2,DateUtil.formatQuantum(rs.getLong(1)));
                preparedStatement.setString(3,rs.getString(2));
                // Null tags from users missing in the tag table are saved as "UnknownUser".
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
        // Three values and a parsable day are required, or nothing happens.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new UserRealTimeCashAdd().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
