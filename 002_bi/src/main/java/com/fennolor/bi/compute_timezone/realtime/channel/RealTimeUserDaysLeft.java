/*
 * Computes channel-level retention over multiple days for the given date and timezone, covering
 * new-user cohorts created 1 to 29 days before that date. The 29 days are split into eight
 * four-day windows. For each window, one read query counts new users per cohort day and channel,
 * then counts how many of those users were active within the target day's eventtime bounds. Each
 * resulting row is queued as an insert behind a single delete in one batch, which is then executed
 * and committed. When ifornot_country is anything other than "false", the same flow runs against
 * tagtotalusercreate and adds a tagvalue column.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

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
 * 实时渠道数据 - 渠道留存(多日)
 */
public class RealTimeUserDaysLeft extends SQLBase {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger("calculate");
    /**
     * Rows are keyed by day, timezone, serverid, channelid and platformid. Each run first deletes
     * the channel rows for its day, so a rerun replaces them rather than duplicating them.
     */
    private  static final String TABLE="realtime_user_days_left";

    /**
     * 分别统计留存天数
     */
    private static final int SeqNum = 3;
    private static final int days   = 24;


    /**
     * 主方法
     *
     * @param date 日期
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String date,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        // The timezone is spliced directly into SQL text and into the insert's VALUES list, so it
        // must first parse as a decimal number. Otherwise the run stops with
        // IllegalArgumentException before any statement is built.
        checkNumeric(timezone);
        TimeUtil t = new TimeUtil();
        PreparedStatement pst = null;
        PreparedStatement pstRead=null;
        ResultSet tRet = null;

        // These are compact date strings with the dashes stripped, for the day before and the day
        // after. The logday filter therefore spans three days, and the eventtime bounds below
        // narrow activity to the target day in the requested timezone.
        String lastDate = DateUtil.getFewDaysAgoString(date, -1).replaceAll("-", "");
        String nextDate = DateUtil.getFewDaysAgoString(date, 1).replaceAll("-", "");
        // These are the first and last second of the target day in the given timezone, used as
        // inclusive bounds on realtime_activeuser.eventtime.
        long startTime = TimeUtil.strToTimestamp(date + " 00:00:00",timezone);
        long endTime   = TimeUtil.strToTimestamp(date + " 23:59:59",timezone);

        try {
            // Both branches share the same windowing, delete and commit sequence. They differ only
            // in source table, in the extra tagvalue grouping, and in result-set and insert column
            // positions, so a change to one branch usually needs mirroring in the other.
            if(ifornot_country.equals("false")){
                String sql = "insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,createday,usercreatenum,loginusernum,user_days_left) values (?,"+timezone+",?,?,?,?,?,?,?)";
                pst=getMysqlStatement(sql);
                // Calling addBatch with a SQL string on the prepared statement queues this delete
                // ahead of every parameterised insert row. Because executeBatch runs them in queue
                // order, old rows for this day and timezone are removed before the new ones land.
                pst.addBatch("delete from "+TABLE+ " where day = '"+ date + "' and timezone = "+timezone+" and serverid = '0' and channelid != '0' and platformid = '0'");
                // 按每4天一段分批查询，覆盖前1到29天的新增用户
                int seq = 8;
                for (int i = 0; i < seq; i++) {
                    // The windows are worked out as begin=1+4i, end=begin+3. They run i=0 → 1..4,
                    // i=1 → 5..8, through i=6 → 25..28. At i=7, begin=29 and end=32, which is
                    // clamped to 29, so the eighth window holds only day 29 and no day beyond it
                    // is queried.
                    int begin = 1+i*4;
                    int end = begin + 3;
                    if (begin<=29) {
                        if (end > 29) {
                            end = 29;
                        }
                        // tableBeginDate is the nearer day (date minus begin) and tableEndDate the
                        // farther one (date minus end), so the createday range reads from
                        // tableEndDate up to tableBeginDate.
                        String tableBeginDate = DateUtil.getFewDaysAgoString(date, -begin);
                        String tableEndDate   = DateUtil.getFewDaysAgoString(date, -end  );


                        // Subquery a counts distinct new users per createday and channel,
                        // excluding channel '0' and restricted to serverid 0 and platform 0.
                        // Subquery b counts those same users who appear active in the target day's
                        // window. The left join keeps cohorts with no active users, and ifnull
                        // turns their count into 0.
                        String sb = "select a.createday, a.newuser, ifnull(b.leftuser, 0), a.channel "
                                + "from (select createday, channel, "
                                + "count(distinct userid) as newuser from totalusercreate where createday>='"
                                + tableEndDate
                                + "' and createday<='"
                                + tableBeginDate
                                + "' and timezone="+timezone
                                + " and platform = 0 and serverid = 0 and channel != '0' group by createday, channel)a "
                                + "left join(select a.mindt, a.channel, count(distinct a.userid) leftuser "
                                + "from (select distinct createday as mindt,userid,channel "
                                + "from totalusercreate where createday>='"
                                + tableEndDate
                                + "' and createday<='"
                                + tableBeginDate
                                + "' and timezone="+timezone+ " and serverid =0 and channel !='0' and platform=0) a inner join "
                                + "(select distinct userid from realtime_activeuser where logday >="
                                + lastDate + " and logday <="+nextDate+" and eventtime >=" + startTime
                                + " and eventtime <=" + endTime + ") b on a.userid=b.userid "
                                + "group by a.mindt, a.channel)b on a.createday = b.mindt and a.channel = b.channel "
                                + "order by a.createday";
                        pstRead=getMysqlReadStatement(sb);
                        tRet =pstRead.executeQuery();
                        int iTotalUserCreateNum = 0;
                        int iUserLeftNum = 0;
                        float RateofChange = 0;
                        // Every row is stamped with the run date. The cohort day is stored
                        // separately in createday, so one run writes up to 29 cohort days under a
                        // single day value.
                        Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());

                        while (tRet.next()) {
                            iTotalUserCreateNum = tRet.getInt(2);
                            iUserLeftNum = tRet.getInt(3);
                            // The rate is retained users divided by new users in float, passed
                            // through retainFourDecimal. For example, 37 retained of 120 new gives
                            // 37/120 ≈ 0.30833 before rounding.
                            RateofChange = ComputeUtil
                                    .retainFourDecimal((float) iUserLeftNum
                                            / iTotalUserCreateNum);
                            pst.setTimestamp(1, day);
                            pst.setString(2, "0");
                            pst.setString(3, tRet.getString(4));
                            pst.setString(4, "0");
                            pst.setString(5, tRet.getString(1));
                            pst.setInt(6, iTotalUserCreateNum);
                            pst.setInt(7, iUserLeftNum);
                            pst.setFloat(8, RateofChange);
                            pst.addBatch();
                        }
                    }
                }

                // Only here do the delete and all queued inserts reach the database, followed by
                // an explicit commit on the statement's connection. An exception earlier in the
                // loop leaves the previous rows untouched.
                pst.executeBatch();
                pst.getConnection().commit();
            } else {
                // The tagged variant has one extra placeholder for tagvalue, which shifts the
                // later parameters by one index. Result columns are likewise offset by one
                // (newuser at 3, leftuser at 4, channel at 5).
                String sql = "insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?,"+timezone+",?,?,?,?,?,?,?,?)";
                pst=getMysqlStatement(sql);
                pst.addBatch("delete from "+TABLE+ " where day = '"+ date + "' and timezone = "+timezone+" and serverid = '0' and channelid != '0' and platformid = '0'");
                // 按每4天一段分批查询，覆盖前1到29天的新增用户
                int seq = 8;
                for (int i = 0; i < seq; i++) {
                    int begin = 1+i*4;
                    int end = begin + 3;
                    if (begin<=29) {
                        if (end > 29) {
                            end = 29;
                        }
                        String tableBeginDate = DateUtil.getFewDaysAgoString(date, -begin);
                        String tableEndDate   = DateUtil.getFewDaysAgoString(date, -end  );
                        // The join condition also matches on tagvalue, so each cohort day, channel
                        // and tag combination yields its own retention row.
                        String sb = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.channel "
                                + "from (select createday, channel, tagvalue, "
                                + "count(distinct userid) as newuser from tagtotalusercreate where createday>='"
                                + tableEndDate
                                + "' and createday<='"
                                + tableBeginDate
                                + "' and timezone="+timezone
                                + " and platform = 0 and serverid = 0 and channel != '0' group by createday, channel, tagvalue)a "
                                + "left join(select a.mindt, a.channel, a.tagvalue, count(distinct a.userid) leftuser "
                                + "from (select distinct createday as mindt,userid,tagvalue,channel "
                                + "from tagtotalusercreate where createday>='"
                                + tableEndDate
                                + "' and createday<='"
                                + tableBeginDate
                                + "' and timezone="+timezone+ " and serverid =0 and channel !='0' and platform=0) a inner join "
                                + "(select distinct userid from realtime_activeuser where logday >="
                                + lastDate + " and logday <="+nextDate+" and eventtime >=" + startTime
                                + " and eventtime <=" + endTime + ") b on a.userid=b.userid "
                                + "group by a.mindt, a.channel, a.tagvalue)b on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.channel = b.channel "
                                + "order by a.createday";
                        pstRead=getMysqlReadStatement(sb);
                        tRet =pstRead.executeQuery();
                        int iTotalUserCreateNum = 0;
                        int iUserLeftNum = 0;
                        float RateofChange = 0;
                        Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());

                        while (tRet.next()) {
                            iTotalUserCreateNum = tRet.getInt(3);
                            iUserLeftNum = tRet.getInt(4);
                            RateofChange = ComputeUtil
                                    .retainFourDecimal((float) iUserLeftNum
                                            / iTotalUserCreateNum);
                            pst.setTimestamp(1, day);
                            pst.setString(2, "0");
                            pst.setString(3, tRet.getString(5));
                            pst.setString(4, "0");
                            pst.setString(5, tRet.getString(1));
                            pst.setString(6, tRet.getString(2));
                            pst.setInt(7, iTotalUserCreateNum);
                            pst.setInt(8, iUserLeftNum);
                            pst.setFloat(9, RateofChange);
                            pst.addBatch();
                        }
                    }
                }
                pst.executeBatch();
                pst.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        } finally {
            closeAllConnection(pst,pstRead,tRet);
        }

    }

    /**
     * Only NumberFormatException is translated here, keeping the original as the cause. Any other
     * exception from the constructor propagates unchanged.
     */
    private static void checkNumeric(String value) {
        try {
            new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + value, e);
        }
    }


    /**
     * 主函数
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // The job runs only with exactly three arguments (date, statementId, timezone) and a date
        // that DateUtil can parse. Otherwise it exits without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String date = args[0];
            RealTimeUserDaysLeft instance = new RealTimeUserDaysLeft();
            instance.selectAndInsertMysql(date,args[1],args[2]);
        }
    }
}
