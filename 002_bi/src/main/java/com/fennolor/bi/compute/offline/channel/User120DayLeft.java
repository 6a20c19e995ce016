/*
 * Computes per-channel retention figures for the users created on one cohort date and writes them
 * to user_120day_left in MySQL. selectAndInsertMysql derives the cohort date from day and runs two
 * big-data queries that fill one channel-keyed map. It then replaces that date's rows in a single
 * batch and commits. main is the command-line entry and takes the day and the statement id.
 */
package com.fennolor.bi.compute.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User120DayLeft extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String bigDataSid) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, bigDataSid);
        TimeUtil time = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement bigDataStatement = null;
        ResultSet userCreateResultSet = null;
        ResultSet userLoginResultSet = null;


        // Cohort date: day shifted by the offset -119. Stored rows are keyed by this date, not by
        // day.
        String statTime = DateUtil.getFewDaysAgoString(day, -119);

        //第一个上线日期什么都不做
        if (!DateUtil.isOpenedDate(statTime)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            bigDataStatement = getBigDataStatement(bigDataSid);

            // Counts distinct users created on the cohort date in each channel, limited to
            // platform 0, server 0 and channels other than '0'.
            userCreateResultSet = bigDataStatement.executeQuery("select channel,count(distinct userid) from totalusercreate where dt = '" + statTime + "' and platform = 0 and serverid = 0 and channel != '0' group by channel");
            Map<String, UserDayLeftBean> hashMap = new HashMap<String, UserDayLeftBean>();
            // These counts must be read into the map now, because under JDBC a second executeQuery
            // on the same Statement closes this ResultSet.
            ComputeUtil.computeLeftUserCreateNum(userCreateResultSet, hashMap);

            // The join keeps only cohort users who also appear in dayuseractive on day. For
            // example, 200 users created through a channel with 30 of them active on day gives 200
            // above and 30 here.
            userLoginResultSet = bigDataStatement.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from totalusercreate where dt = '" + statTime + "' and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct userid from dayuseractive where dt = '" + day + "') b on a.userid = b.userid where b.userid is not null group by a.channel");
            ComputeUtil.computeLeftLoginUserNum(userLoginResultSet, hashMap);

            preparedStatement = getMysqlStatement("insert into user_120day_left (day,channelid,usercreatenum,loginusernum,leftnum) values (?,?,?,?,?)");
            // The delete uses the same filters as the queries and is queued ahead of the inserts,
            // so rerunning a date replaces its channel rows instead of duplicating them.
            String deleteSql = "delete from user_120day_left where day = '" + statTime + "' and serverid = '0' and platformid = '0' and channelid != '0'";
            preparedStatement.addBatch(deleteSql);
            Timestamp ts = new Timestamp(DateUtil.getDay(statTime).getTime());
            for(Map.Entry<String, UserDayLeftBean> entry : hashMap.entrySet()) {
                final UserDayLeftBean value = entry.getValue();
                preparedStatement.setTimestamp(1, ts);
                preparedStatement.setString(2, value.getId());
                preparedStatement.setInt(3, value.getUserCreateNum());
                preparedStatement.setInt(4, value.getLoginUserNum());
                preparedStatement.setFloat(5, value.getDayLeft());
                preparedStatement.addBatch();
            }
            // The commit is reached only after the whole batch succeeds; if anything throws, the
            // finally block still closes every resource.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, bigDataStatement, userCreateResultSet, userLoginResultSet);
        }


    }

    /**
     * Does nothing unless there are exactly two arguments and the first one parses through
     * DateUtil.getDay.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new User120DayLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
