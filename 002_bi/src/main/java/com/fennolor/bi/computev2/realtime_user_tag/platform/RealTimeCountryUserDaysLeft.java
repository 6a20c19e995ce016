/*
 * Computes retention for users created one to twenty-nine days before a given day, per creation
 * day, platform and tag value, and rewrites realtime_user_days_left for that day and zone. After
 * the delete, a loop walks the creation days in windows of four days. For each window, one query
 * counts the new users per group and how many of them were active on day, and each resulting row
 * is queued for insert with its rate. All windows share one insert batch, executed and committed
 * once at the end.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * realtime_user_days_left表 
 * 
 * 计算新增用户留存
 */
public class RealTimeCountryUserDaysLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * days / SeqNum sets the loop count. With 24 and 3 that is 8 windows, each spanning SeqNum + 1
     * = 4 creation days.
     */
    private static final int days = 24;   // 天数
    private static final int SeqNum = 3;  // 每次循环起止日期相差的天数
    private static final String TABLE = "realtime_user_days_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is concatenated into every SQL string, so it is checked to parse as a number
        // before any query runs.
        timezone = requireNumeric(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement ps = null;
        PreparedStatement pps = null;
        ResultSet rs = null;

        try {
            // 构建where条件
            String logDayCondition = " logday = " + day.replaceAll("-", "") + " ";
            
            // 如果是多时区版本，则增加eventTime等字段
            if (this.is_multi_timezone.equals("true")) {
            	
            	String startData = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
            	String endData = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

            	long startDayTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            	long endDayTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                
            	// Activity is matched over the neighbouring logdays, and the eventtime bounds then
            	// keep only events inside day in the given zone.
            	logDayCondition = " logday >=" + startData + " and logday <=" + endData
                                + " and eventtime >=" + startDayTime + " and eventtime <=" + endDayTime + " ";
            }

            // 执行插入
            String insertSql = "insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,createday" +
					",tagvalue,usercreatenum,loginusernum,user_days_left) "
					+ "values (?," + timezone + ",?,?,?,?,?,?,?,?)";
            // The statement is prepared once and reused by every window of the loop, so all
            // inserts collect in a single batch.
            ps = getMysqlStatement(insertSql);

            // 执行删除动作
            String deleteSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " " +
                               "and serverid = '0' and channelid = '0' and platformid != '0'";
            // Only platform-level rows (platformid not '0', server and channel '0') for this day
            // and zone are deleted before reinserting.
            ps.execute(deleteSql);

            // 24 / 3 is integer division and is already whole, so Math.ceil has no effect and
            // count is 8.
            Integer count = (int) Math.ceil((days / SeqNum));   // 循环次数
            
            // 每次循环取数，最远统计到29天前
            for (int i = 0; i < count; i++) {
                // Windows step by 4: afDays is 1, 5, 9, … 29 and bfDays is afDays + 3. The last
                // window runs from 29 to 32, which is capped to 29, so creation days 1 through 29
                // before day are each covered once.
                int afDays = 1 + i * (SeqNum + 1);
                int bfDays = afDays + SeqNum;
                if (afDays > 29) {
                    break;
                } else if (bfDays > 29) {
                    bfDays = 29;
                }

                // Both dates are reached by negative offsets, so endDate is the earlier one and
                // the query range createday between endDate and date is non-empty.
                String date = DateUtil.getFewDaysAgoString(day, -afDays);
                String endDate = DateUtil.getFewDaysAgoString(day, -bfDays);
                
                // 构建SQL, 优化读取tagtotalusercreate表
                String selectSql = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.platform from "
                        + "(select createday, platform, tagvalue, count(distinct userid) as newuser "
						+ "from tagtotalusercreate force index(createday_index) "
						+ "where createday>='" + endDate + "' and createday<='" + date + "' and timezone=" + timezone + " and platform != 0 "
						+ "and serverid = 0 and channel = '0' group by createday, platform, tagvalue)a "
						+ "left join"
						+ "(select a.mindt, a.platform, a.tagvalue, count(distinct a.userid) leftuser "
						+ "from (select distinct createday as mindt,userid,tagvalue,platform "
						+ "from tagtotalusercreate force index(createday_index) "
						+ "where createday>='" + endDate + "' and createday<='" + date + "' and timezone=" + timezone + " and serverid =0 "
						+ "and channel ='0' and platform !=0) a "
						+ "inner join (select distinct userid from realtime_activeuser where " + logDayCondition + ") b on a.userid=b.userid " 
						+ "group by a.mindt, a.platform, a.tagvalue)b "
						+ "on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.platform = b.platform order by a.createday";
                
                closeAllConnection(rs, pps);
                pps = getMysqlReadStatement(selectSql);
                rs = pps.executeQuery();

                // Every row is stamped with day at midnight; the creation day goes to its own
                // column.
                Timestamp dateTime = new Timestamp(DateUtil.getDay(day).getTime());

                // Each row has at least one new user, because groups come from grouped rows; users
                // never active on day get 0 through ifnull in the query.
                while(rs.next()) {
                    Integer newUserNum = rs.getInt(3);
                    Integer leftUserNum = rs.getInt(4);
                    ps.setTimestamp(1, dateTime);
                    ps.setString(2, "0");  // serverId
                    ps.setString(3, "0");  // channelId
                    ps.setString(4, rs.getString(5));   // platformId
                    ps.setString(5, rs.getString(1));   // createDay
                    ps.setString(6, rs.getString(2));   // tagValue
                    ps.setInt(7, newUserNum); // userCreateNum
                    ps.setInt(8, leftUserNum);  // loginUserNum
                    // The rate is retained users over new users as a float, e.g. 3 of 8 gives
                    // 0.375, passed through ComputeUtil.retainFourDecimal.
                    ps.setFloat(9, ComputeUtil.retainFourDecimal(leftUserNum / ((float) newUserNum))); // userDaysLeft

                    ps.addBatch();
                }

            }


            // The single executeBatch and commit after the loop put the delete and all windows'
            // inserts in one unit of work.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {

            // pps and rs are closed before each reassignment, so the last ones are closed here.
            closeAllConnection(ps, pps, rs);
        }
    }


    /**
     * Returns the value untrimmed; the BigDecimal parse only throws NumberFormatException for
     * non-numeric input.
     */
    private static String requireNumeric(String value) {
        new BigDecimal(value.trim());
        return value;
    }

    /**
     * Runs nothing unless the arguments are exactly day, statementId and timezone and the day
     * parses.
     */
    public static void main( String[] args ) throws Exception {
        // 参数长度必须为3且第一个参数为时间
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCountryUserDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
