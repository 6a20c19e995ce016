/*
 * Sums yuanbaoadd and counts distinct paying users in addcash over windows that end on the given
 * day and start 0 to 29 days earlier, giving one MySQL row per start day. The 30 start days are
 * split into 6 groups of 5. Each group becomes one query that unions an aggregate subquery for
 * every start day passing DateUtil.isOpenedDate. In multi-timezone mode each subquery also bounds
 * eventtime to local-day limits in the given timezone. Rows from all groups share one insert batch
 * and one commit.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserAddcashProduce extends SQLBase{

    private final static int MaxDayNums = 30;//查询30天的数据
    private final static int SeqNum = 5;//一次sql多查5天

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        // 日志
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        // 变量
        PreparedStatement pInsert = null;
        Statement statement = null;
        ResultSet resultSet = null;

        // The next day and the last second of day in the given timezone stay fixed for every
        // window, because only the window's start moves.
        String nDay = DateUtil.getFewDaysAgoString(day, 1);
        long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            statement = getBigDataStatement(statementId);

            String iSql = "insert into active_user_addcash_produce" +
                    " (startday,endday,timezone,serverid,channelid,platformid,sumyuanbaoadd,usernum)" + " "+
                    "values (?,?," + timezone + ",?,?,?,?,?)";
            pInsert = getMysqlStatement(iSql);

            pInsert.addBatch("delete from active_user_addcash_produce " +
                    "where endday = '" + day + "' and " +
                    "serverid = '0' and " +
                    "channelid = '0' and " +
                    "platformid = '0' and " +
                    "timezone=" + timezone +"");

            int seqNum = ActiveUserAddcashProduce.SeqNum;
            // 30 / 5 = 6 groups. If the constants stopped dividing evenly, integer division would
            // drop the remaining start days.
            int maxDayNums = ActiveUserAddcashProduce.MaxDayNums / ActiveUserAddcashProduce.SeqNum;
            int startOffSet, index;
            for (int d = 0; d < maxDayNums; d++) // day loop
            {
                StringBuffer buf = new StringBuffer();

                for (int k = 0; k < seqNum; k++) // seq loop
                {
                    boolean isFirst = (k == 0);
                    // d = 2 with k = 3 gives -13, so the window starts 13 days before day and ends
                    // on day.
                    startOffSet = -(d * seqNum + k);
                    String previousDay = DateUtil.getFewDaysAgoString(day, startOffSet);
                    if (DateUtil.isOpenedDate(previousDay)) {
                        String conditions;
                        if (is_multi_timezone.equals("true")) {

                            // 根据时区扩大查询范围
                            String previousBeforeDay = DateUtil.getFewDaysAgoString(previousDay, -1);

                            // 起始的eventtime
                            long eventtimeBetweenStart = TimeUtil.strToTimestamp(previousDay + " 00:00:00", timezone);
                            conditions = " dt >= '" + previousBeforeDay + "' and dt <= '"+ nDay + "' " +
                                    "and eventtime >=" + eventtimeBetweenStart + " and eventtime <=" + eventtimeEnd + " ";

                        } else {
                            // Without multi-timezone mode, the dt partitions alone define the
                            // window.
                            conditions = " dt >= '" + previousDay + "' and dt <= '"+ day + "' ";
                        }


                        // Without GROUP BY, the aggregate yields exactly one row even when no
                        // payment matches. The sum is then SQL NULL, which getLong reads as 0.
                        String subQuery = " select '" + previousDay + "',sum(yuanbaoadd),count(distinct userid) "
                                + "from addcash where" + conditions;
                        buf.append(isFirst ? "" : " union all ").append(subQuery);
                    }
                }

                if (buf.length() > 0) {
                    resultSet = statement.executeQuery(buf.toString());
                    while(resultSet.next()){
                        index = 1;
                        // Column one is the start-day literal. endday is always the run day, and
                        // the three id columns are 0.
                        pInsert.setString(index++, resultSet.getString(1));
                        pInsert.setString(index++, day);
                        pInsert.setInt(index++, 0);
                        pInsert.setInt(index++, 0);
                        pInsert.setInt(index++, 0);
                        // The sum is bound as a long, so large totals are not narrowed to int.
                        pInsert.setLong(index++, resultSet.getLong(2));
                        pInsert.setInt(index++, resultSet.getInt(3));
                        pInsert.addBatch();
                    }
                }
            }
            pInsert.executeBatch();
            pInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pInsert, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless exactly three arguments are given and DateUtil.getDay accepts the
        // day.
        if(args.length == 3 && null != DateUtil.getDay(args[0])){
            ActiveUserAddcashProduce aup = new ActiveUserAddcashProduce();
            aup.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
