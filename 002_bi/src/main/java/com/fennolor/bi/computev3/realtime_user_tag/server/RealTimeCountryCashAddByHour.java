/*
 * Sums cashadd per hour, server and user tag for one day and timezone, and rewrites
 * realtime_cashadd_tag_by_hour for that day. The raw result set goes to
 * RealTimeComputeUtil.getByHourById. That helper produces UserResultObj items with hour, id,
 * tagvalue and result, and only those values are inserted. The day's per-server rows are deleted
 * before the batch insert and commit, and the statements are closed in finally.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 使用realtime_addcash表，按小时计算各服务器各标签的cashadd数据
 */
public class RealTimeCountryCashAddByHour extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_cashadd_tag_by_hour";
    @Override
    public void selectAndInsertMysql(String dateStr, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object []{dateStr, statementId, timezone});
        TimeUtil time = new TimeUtil();
        PreparedStatement ps = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String hourSql="";
            String where="";
            // Multi-timezone mode reads logdays between the -1 and +1 getFewDaysAgoString offsets
            // and limits eventtime to the day's local bounds.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(dateStr + " 00:00:00" , timezone);
                long end = TimeUtil.strToTimestamp(dateStr + " 23:59:59",timezone);

                // Characters 1–13 of the shifted time give yyyy-MM-dd HH, so the hour key keeps
                // its date part. This differs from the two-digit hour in the user-by-hour task.
                // The shift is (timezone − 8) × 60 minutes.
                hourSql = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour ";
                where = " a.logday >=" + prevDay + " and a.logday <="+ nextDay + " and a.eventtime >=" + start + " and a.eventtime <=" + end + " ";
            }else {
                String logDay = dateStr.replaceAll("-","");
                // Plain mode takes yyyy-MM-dd HH straight from logtime.
                hourSql = " substring(a.logtime,1,13) as hour ";
                where = " a.logday = " + logDay + " ";
            }
            // The left join keeps untagged users under a null tagvalue. A user with several tags
            // adds the same cashadd to each.
            String sql = "select " + hourSql + ", a.serverid, t.tagvalue, sum(a.cashadd) " +
                    "from realtime_addcash a " +
                    "left join realtime_tag t " +
                    "on a.userid = t.userid where " + where +
                    "group by hour, a.serverid, t.tagvalue";
            pst = getMysqlReadStatement(sql);
            rs = pst.executeQuery();
            // dateStr is passed along with the rows, and the insert loop below works only on the
            // objects this call returns.
            List<UserResultObj> infos = RealTimeComputeUtil.getByHourById(rs, dateStr);
            // timezone and the fixed '0' channel and platform are in the SQL text, leaving five
            // placeholders.
            String insertSql = "insert into realtime_cashadd_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) values (?," + timezone +",?,?,'0','0',?,?)";
            ps = getMysqlStatement(insertSql);
            //先删除当天各服务器的旧值
            ps.execute("delete from realtime_cashadd_tag_by_hour where day = '" + dateStr + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0'");
            Timestamp daystamp = new Timestamp(DateUtil.getDay(dateStr).getTime());
            for(UserResultObj obj : infos){
                Integer hour = obj.getHour();
                String serverid = obj.getId();
                String tagvalue = obj.getTagvalue();
                Integer cashadd = obj.getRes();
                ps.setTimestamp(1, daystamp);
                ps.setInt(2,hour);
                ps.setString(3,serverid);
                ps.setString(4,tagvalue);
                ps.setInt(5,cashadd);
                ps.addBatch();
            }
            // All new rows go in one batch and one commit. If the helper returns no items, the
            // day's server rows stay deleted with nothing added.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(pst,ps,rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with three arguments and a non-null DateUtil.getDay for the first.
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            new RealTimeCountryCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
