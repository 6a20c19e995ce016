/*
 * Computes, for every window of one to 30 days ending on the given day, the total yuanbaoadd and
 * the number of distinct users per platform from addcash, and rewrites them into
 * active_user_addcash_produce. Windows are grouped five at a time into one union-all query, so six
 * big-data calls cover all 30 start days. Their rows go into one insert batch that begins with a
 * delete of the end day's non-zero-platform rows, and the batch is committed once.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveUserAddcashProduce extends SQLBase {

	private static final int MaxDayNums = 30;
	private static final int SeqNum = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    //活跃转化钻石消耗表
	@Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;

        // nextDay and endTime depend only on day, so they are computed once and shared by every
        // window's multi-timezone condition.
        final String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        final long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try{
            bigDataStatement = getBigDataStatement(statementId);
            String querySql = "";
            boolean isFirst = true;
            StringBuffer sqlBuffer = null;

            ps = getMysqlStatement("insert into active_user_addcash_produce (startday,endday,timezone,platformid,sumyuanbaoadd,usernum) values (?,?,"+timezone+",?,?,?)");
            ps.addBatch("delete from active_user_addcash_produce where endday = '" + day + "' and platformid != '0' and timezone="+timezone+"");

            int seqnum = 1;
            // 30 / 5 = 6 outer steps, and the offsets i * 5 + j run from 0 to 29. For example, i =
            // 2 and j = 3 give 13, a start day 13 days before day and a 14-day window.
            int maxDayNum = MaxDayNums / SeqNum;
            for (int i = 0; i < maxDayNum; i++) {
                sqlBuffer = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    isFirst = j == 0 ? true : false;
                    String startday = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    if (!DateUtil.isOpenedDate(startday)) {
                        continue;
                    }
                    String condition;
                    // In multi-timezone mode, the dt range is widened by one day on each side, and
                    // eventtime limits the window to startday 00:00:00 through day 23:59:59 in the
                    // given timezone. Otherwise dt alone bounds the window.
                    if (is_multi_timezone.equals("true")) {
                        final String queryStartDay = DateUtil.getFewDaysAgoString(startday, -1);
                        final long startTime = TimeUtil.strToTimestamp(startday + " 00:00:00", timezone);
                        condition = " dt >= '" + queryStartDay+ "' and dt <= '" + nextDay + "' and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
                    } else {
                        condition = " dt >= '" + startday + "' and dt <= '" + day + "' ";
                    }
                    querySql = "(select '" + startday + "',platform,sum(yuanbaoadd),count(distinct userid) from addcash where " + condition + " group by platform order by platform)";
                    sqlBuffer.append(isFirst ? "" : " union all ").append(querySql);
                }

                if(sqlBuffer.length() > 0) {
                    rs = bigDataStatement.executeQuery(sqlBuffer.toString());
                    while(rs.next())
                    {
                        ps.setString(1, rs.getString(1));
                        ps.setString(2, day);
                        ps.setInt(3, rs.getInt(2));
                        // The yuanbaoadd sum is read and written as a long, while the user count
                        // stays an int.
                        ps.setLong(4, rs.getLong(3));
                        ps.setInt(5, rs.getInt(4));
                        ps.addBatch();
                    }
                }
            }

            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }
        finally {
            closeAllConnection(ps, bigDataStatement, rs);
        }
	}

    public static void main(String[] args) throws Exception{
        if (args.length == 3) {
            if (null != DateUtil.getDay(args[0])) {
                new ActiveUserAddcashProduce().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }

}
