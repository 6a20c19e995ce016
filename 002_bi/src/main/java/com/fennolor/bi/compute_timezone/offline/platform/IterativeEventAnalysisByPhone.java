/*
 * Reports, for each platform, how many distinct devices reached each step code, broken down by
 * device model. Only the 15 models with the most devices on the inherited mActiveStepCode step are
 * kept. It first gathers the platforms present in the day's step table and keeps those also listed
 * in MySQL's bi_platform. It then builds one SELECT per remaining platform, joins them with "union
 * all" and runs them as a single big-data query. Each result row is batched into
 * iterative_event_analysis_devicemodel after a delete of that day's rows, and the batch is
 * committed at the end.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 迭代事件分析报表（按手机型号）
 * @Package com.fennolor.bi.compute_timezone.offline.platform
 *
 */
public class IterativeEventAnalysisByPhone extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,
                                     String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil timer = new TimeUtil();
        // queryTime is never read in this method.
        String queryTime = "yyyy-MM-dd HH:mm:ss";
        Statement select_bd_stmt = null;
        ResultSet select_bd_rst = null;
        PreparedStatement insert_ps = null;
        PreparedStatement select_mysql_ps = null;

        // start_day and end_day widen the dt partition range to one day either side. The eventtime
        // bounds below cut events back to the local day.
        String start_day = DateUtil.getFewDaysAgoString(day, -1);
        String end_day = DateUtil.getFewDaysAgoString(day, +1);

        // Local midnight and 23:59:59 of day in the given timezone, used as eventtime bounds.
        long start_time = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        try {
            String stepTable = " totalsteplogreport ";
            // The inherited active_stepcode selects the step2 table when it is non-empty.
            if(!active_stepcode.equals("")){
                stepTable = " totalsteplogreportstep2 ";
            }

            select_bd_stmt = getBigDataStatement(statementId);
            //仅仅获取当日平台分布情况
            String show_sql = "select distinct platform from "+stepTable+" where dt ='"
                    + day
                    + "' and timezone=" + timezone +
                    " and serverid = 0 and channel = '0' and platform <> 0;";

            // Lists every nonzero platform that has device rows for day in the aggregate slice.
            select_bd_rst = select_bd_stmt.executeQuery(show_sql);
            Set<String> ret = new HashSet<String>();
            while (select_bd_rst.next()) {
                ret.add(select_bd_rst.getString(1));
            }
            // The result set is closed and nulled so the variable can be reused for the MySQL read
            // below.
            select_bd_rst.close();
            select_bd_rst = null;

            //获取系统支持的所有平台ID， 然后作交集
            Set<String> mysql_ret = new HashSet<String>();
            // Reads every platform id known to bi_platform through the read connection.
            select_mysql_ps = getMysqlReadStatement("select id from bi_platform;");
            select_bd_rst = select_mysql_ps.executeQuery();
            while (select_bd_rst.next()) {
                mysql_ret.add(select_bd_rst.getString(1));
            }
            select_bd_rst.close();
            select_bd_rst = null;

            // Keeps only platforms present both in the day's data and in bi_platform. The
            // intersection also decides which values are spliced into the per-platform SQL.
            ret.retainAll(mysql_ret);
            // Returning here happens before the delete is queued, so existing rows for the day are
            // left untouched.
            if(ret.isEmpty()){
                LOGGER.info("result is empty, skip!");
                return;
            }

            // serverid and channelid are written as the literal '0'; only platform, step, model
            // and count vary per row.
            String insert_sql = "insert into iterative_event_analysis_devicemodel (startday,endday,timezone,serverid,channelid,platformid,stepcode,devicemodel,uuidnum) values (?,?,"+timezone+",'0','0',?,?,?,?)";
            insert_ps = getMysqlStatement(insert_sql);
            String delete_exist_data = "delete from iterative_event_analysis_devicemodel where endday = '"
                    + day
                    + "' and platformid != 0 and timezone="+timezone+"";
            // Queued before the inserts, so rows for this end day are replaced rather than
            // duplicated.
            insert_ps.addBatch(delete_exist_data);

            StringBuffer bigdata_sql = new StringBuffer();
            for(String o : ret){
                    // Inner part: distinct devices per stepcode and trimmed devicemodel for
                    // platform o. Outer filter: models must be among the top 15 by distinct
                    // devices on mActiveStepCode, ordered by uuidnum descending and then by model
                    // name. For example, if 20 models fired that step, only the 15 largest (ties
                    // broken alphabetically) keep their rows for every step.
                    String s = "select distinct e.* from (select '"
                            + o
                            +"' as platform,b.stepcode,b.devicemodel,count(distinct b.deviceid) as uuidnum "+
                            "from  (select deviceid from "+stepTable+" where dt = '"
                            + day
                            + "' and timezone="+timezone+" and serverid = 0 and channel = '0' and platform = "+o+") as a  " +
                            "left join (select stepcode,logid,trim(devicemodel) as devicemodel,deviceid " +
                            "from steplogreport where dt >= '"
                            + start_day
                            + "' and dt<='"
                            + end_day
                            + "' and stepcode != '' and eventtime >="+start_time+" and eventtime<="+end_time+") as b on a.deviceid = b.deviceid " +
                            " where b.stepcode is not null and b.deviceid is not null group by b.stepcode, b.devicemodel) as e where e.devicemodel in  (select c.devicemodel from (select b.devicemodel,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum" +
                            " from  (select deviceid from "+stepTable+" where dt = '"
                            + day
                            + "' and timezone="+timezone+" and serverid = 0 and channel = '0' and platform = "+o+") as a  join (select logid,trim(devicemodel) as devicemodel,deviceid " +
                            "from steplogreport where dt >= '"
                            + start_day
                            + "' and dt<='"
                            + end_day
                            + "' and stepcode='"+mActiveStepCode+"' and eventtime >="+start_time+" and eventtime<="+end_time+") as b on a.deviceid = b.deviceid " +
                            " group by b.devicemodel) as c order by c.uuidnum desc,devicemodel limit 15)";

                    // The separator is added only once the buffer already holds a sub-query, so
                    // the first platform's SELECT has no leading "union all".
                    bigdata_sql.append(bigdata_sql.length()>0?" union all ":"").append(s);
            }


            if(bigdata_sql.length()>0) {
                select_bd_rst = select_bd_stmt.executeQuery(bigdata_sql.toString());

                while (select_bd_rst.next()) { //取前15手机型号
                    // startday and endday are both the run day; only a single day is reported.
                    insert_ps.setString(1, day);
                    insert_ps.setString(2, day);
                    // Column 1 is the platform literal from the sub-query, and column 4 is the
                    // distinct-device count.
                    insert_ps.setString(3, select_bd_rst.getString(1));
                    insert_ps.setString(4, select_bd_rst.getString(2));
                    insert_ps.setString(5, select_bd_rst.getString(3));
                    insert_ps.setInt(6, select_bd_rst.getInt(4));
                    insert_ps.addBatch();
                }
            }

            insert_ps.executeBatch();
            // The delete and all inserts are committed in one step.
            insert_ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Closes the insert statement, the MySQL read statement, the query statement and the
            // current result set.
            closeAllConnection(insert_ps, select_mysql_ps, select_bd_stmt, select_bd_rst);
        }
    }

    //timezone is used as a numeric value in the queries
    private static void checkTimezone(String timezone) {
        // Non-numeric timezone text fails here with NumberFormatException, before any query is
        // built.
        new BigDecimal(timezone);
    }

    /**
     * Runs only with exactly three arguments whose first is a date DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        //args[0] day
        //args[1] statement id
        //args[2] timezone
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            IterativeEventAnalysisByPhone t = new IterativeEventAnalysisByPhone();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
