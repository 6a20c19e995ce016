/*
 * For each of the 30 start days ending on day, sums yuanbaoadd and counts distinct users per
 * server in addcash from that start day through day. It writes one row per start day and server,
 * with endday set to day, for the timezone. Old rows for this endday and timezone are deleted at
 * once. Start days are then queried in groups of five joined with union all, skipping those that
 * fail DateUtil.isOpenedDate. All result rows go into one insert batch that is executed and
 * committed at the end.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserAddcashProduce extends SQLBase {
    /**
     * MaxDayNums is how many start days are covered and SeqNum how many go into one union query;
     * 30 / 5 gives 6 queries.
     */
    private static final int MaxDayNums = 30;
    private static final int SeqNum = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dbConfigPrefix, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbConfigPrefix, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        String nextDay = com.fennolor.bi.util.DateUtil.getFewDaysAgoString(day,1);

        // Computed once, since every window ends at the last second of day in the given timezone.
        long endtime = TimeUtil.strToTimestamp(day+" 23:59:59" , timezone);
        try {
            statement = getBigDataStatement(dbConfigPrefix);
            preparedStatement = getMysqlStatement("insert into active_user_addcash_produce (startday,endday," +
                    "timezone,serverid,sumyuanbaoadd,usernum) values (?,?,"+timezone+",?,?,?)");
            // Runs immediately through execute rather than in the batch, so the old rows are gone
            // before any insert is built.
            preparedStatement.execute("delete from active_user_addcash_produce where endday = '" + day +
                    "' and serverid != '0'"+" and timezone="+timezone+"");

            int divisionNum = MaxDayNums / SeqNum;

            // each query unions SeqNum consecutive start days, all ending on day
            for (int i = 0; i < divisionNum; i++) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    boolean isFirst = (j == 0);
                    // The offset i * SeqNum + j runs from 0 to 29. For example, i = 2 and j = 3
                    // give day minus 13 days, and offset 0 is the window holding day alone.
                    String nowDay = com.fennolor.bi.util.DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));

                    if (com.fennolor.bi.util.DateUtil.isOpenedDate(nowDay)) {

                        String by_timezones ="";
                        if(is_multi_timezone.equals("true")){

                            String yesterday = com.fennolor.bi.util.DateUtil.getFewDaysAgoString(nowDay,-1);

                            long starttime = TimeUtil.strToTimestamp(nowDay+" 00:00:00" ,timezone);

                            // In multi-timezone mode, dt partitions run from the day before nowDay
                            // to the day after day, and eventtime bounds cut from the local start
                            // of nowDay to endtime. Otherwise the dt range from nowDay to day is
                            // used directly.
                            by_timezones =" dt >= '"+yesterday+"' and dt <= '"+nextDay+"' and eventtime >="+starttime+" and eventtime <="+endtime+" ";
                        }else{
                            by_timezones = " dt >= '" + nowDay + "' and dt <= '" + day + "' ";
                        }

                        // nowDay is emitted as a literal first column so that each row of the
                        // union carries its own start day into startday.
                        String eachSql = "(select '" + nowDay + "',serverid,sum(yuanbaoadd),count(distinct userid) from addcash " +
                                "where " + by_timezones + " group by serverid order by serverid)";
                        stringBuffer.append(isFirst ? "" : " union all ").append(eachSql);
                    }
                }

                // A group in which every start day was skipped leaves the buffer empty, and no
                // query runs for it.
                if (stringBuffer.length() > 0) {
                    resultSet = statement.executeQuery(stringBuffer.toString());
                    while (resultSet.next()) {
                        preparedStatement.setString(1, resultSet.getString(1));
                        preparedStatement.setString(2, day);
                        preparedStatement.setString(3, resultSet.getString(2));
                        // The yuanbaoadd sum is read as a long and the distinct user count as an
                        // int.
                        preparedStatement.setLong(4, resultSet.getLong(3));
                        preparedStatement.setInt(5, resultSet.getInt(4));
                        preparedStatement.addBatch();
                    }
                }
            }

            // One executeBatch covers the inserts from all groups, followed by the commit.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only when there are exactly three arguments and DateUtil.getDay returns non-null
        // for the first.
        if (args.length == 3 && com.fennolor.bi.util.DateUtil.getDay(args[0]) != null) {
            new ActiveUserAddcashProduce().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
