/*
 * For each end day in a window reaching back from day, counts step events and distinct devices per
 * platform and step code, and writes them to iterative_event_analysis. Only devices found in
 * totalsteplogreport are counted. End days are grouped SeqNum at a time into one union all query
 * on the big-data statement. Every result row is batched behind a delete of earlier rows for day
 * and tz, and all of them are committed once at the end.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterativeEventAnalysis extends SQLBase {

    /**
     * The days covered number MaxDayNums times SeqNum, so with both at 1 only day itself is
     * computed. With 2 and 3 the first query would cover offsets 0, 1 and 2 and the second offsets
     * 3, 4 and 5.
     */
    private static final int MaxDayNums = 1;//计算范围为下面SeqNum的倍数

    private static final int SeqNum = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String hive, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hive, tz);

        TimeUtil tu = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement1 = null;
        ResultSet result1 = null;
        // startday is one day after day and only serves as the upper dt bound for steplogreport,
        // so the dt range reaches one partition past day.
        String startday = DateUtil.getFewDaysAgoString(day, SeqNum);//1代表从后面一天开始算
        // Last second of day in tz, used as the eventtime ceiling in the timezone-aware branch.
        long startOfEnd = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
        try {
            statement1 = getBigDataStatement(hive);
            preparedStatement = getMysqlStatement(
                    "insert into iterative_event_analysis (startday,endday,timezone,platformid," + "stepcode,finishnum,uuidnum) values (?,?," + tz + ",?,?,?,?)");
            // 插入详单
            preparedStatement
                    .addBatch("delete from iterative_event_analysis where endday = '" + day + "' and platformid != 0 and timezone=" + tz + "");
            for (int i = 0; i < MaxDayNums; i++) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    // endday steps back i*SeqNum + j days from day, so offset 0 is day itself;
                    // days that DateUtil.isOpenedDate rejects are left out of the union.
                    String endday = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    if (!DateUtil.isOpenedDate(endday)) {
                        continue;
                    }
                    String conditions = "";

                    // is_multi_timezone and time_zone are inherited fields. This branch widens dt
                    // one day before endday and then cuts eventtime to run from the start of
                    // endday through the end of day in tz. The other branch reads dt from endday
                    // to startday with no eventtime filter.
                    if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {   // 如果使用了多时区功能或者  未使用多时区功能且时区不是+8时区
                        String enddayLocal = DateUtil.getFewDaysAgoString(endday, -1);
                        long startOfEndday = TimeUtil.strToTimestamp(endday + " 00:00:00", tz);
                        conditions = " dt >= '" + enddayLocal + "' and dt <= '" + startday + "' and eventtime >=" + startOfEndday
                                + " and eventtime <=" + startOfEnd + " ";
                    } else {  //以前的查询条件
                        conditions = " dt >= '" + endday + "' and dt <= '" + startday + "' ";
                    }

                    // endday is returned as the first column, so rows from different offsets stay
                    // apart after union all. Side a takes devices seen from endday through day
                    // with platform above 0, server 0 and channel '0'; side b drops events with an
                    // empty stepcode.
                    String sql = "select '" + endday
                            + "', a.platform,b.stepcode,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum from "
                            + "(select platform,deviceid from totalsteplogreport where dt >= '" + endday + "' and dt <= '" + day
                            + "' and timezone=" + tz + " and serverid = 0 and channel = '0' and platform > 0) as a join "
                            + "(select stepcode,logid,deviceid from steplogreport where " + conditions
                            + ") as " + "b on a.deviceid = b.deviceid " + "where b.stepcode != '' group by a.platform,b.stepcode";

                    sb.append((j == 0) ? "" : " union all ").append(sql);
                }
                // Skips the query when every day of the group was rejected.
                if (sb.length() > 0) {
                    result1 = statement1.executeQuery(sb.toString());
                    while (result1.next()) {
                        // The row's own endday is stored as startday and day as endday, so each
                        // stored window ends at day.
                        preparedStatement.setString(1, result1.getString(1));
                        preparedStatement.setString(2, day);
                        preparedStatement.setString(3, result1.getString(2));
                        preparedStatement.setString(4, result1.getString(3));
                        preparedStatement.setInt(5, result1.getInt(4));
                        preparedStatement.setInt(6, result1.getInt(5));
                        preparedStatement.addBatch();
                    }
                }
            }
            // The leading delete and the inserts of all groups run in one batch, followed by a
            // single commit.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement1, result1);
        }
    }

    /**
     * Needs day, statement id and timezone; otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new IterativeEventAnalysis().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
