/*
 * Counts, for one day and timezone, the distinct active devices per platform and tag that have no
 * earlier creation record, and upserts each count into realtime_new_device_tag stamped with that
 * platform's latest five-minute mark. The SQL is assembled from fragments picked by the inherited
 * is_multi_timezone and realtime_compute_byHour flags. A parameter list is built alongside it in
 * the exact order of the resulting placeholders. Rows are batched, committed once, and all three
 * statements are closed in the finally block.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewDevice extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_device_tag";

    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement ps = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "";
            String sqlWhere = "";
            // When adid_deviceid_num is non-null, devices listed in remove_deviceid since
            // mOpenDate with devicetype 1 are anti-joined away; sqlWhere keeps only rows that join
            // did not match.
            if(adid_deviceid_num != null){
                sql = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '"+mOpenDate+"' and d.devicetype = 1 ";
                sqlWhere = " and d.deviceid is null ";
            }
            String logdayWhere;
            String maxLogtime;
            List<String> logdayParams = new ArrayList<>();
            List<String> maxLogtimeParams = new ArrayList<>();
            // In multi-timezone mode logday is bounded by last_day and next_day, and eventtime
            // must also lie between the start and end of day as measured in the given timezone;
            // these bounds are inlined, so they add no parameters.
            if(is_multi_timezone.equals("true")){
                String last_day = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String next_day = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                long end = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
                // Floors the latest eventtime to a 300-second step and shifts it by (timezone - 8)
                // hours in minutes: a max of 1000 floors to 900, and timezone 0 shifts by -480
                // minutes.
                maxLogtime = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
                maxLogtimeParams.add(timezone);
                logdayWhere = " a.logday >="+last_day+" and a.logday <="+next_day+" and a.eventtime >="+start+" and a.eventtime <="+end+" ";
            }else{
                String newDay = day.replaceAll("-","");
                maxLogtime = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                logdayWhere = " a.logday = ? ";
                logdayParams.add(newDay);
            }
            // 保持各个平台同一个fiveMinute
            String fiveMinuteSql = " select b.fiveMinute, a.platform, a.tagvalue, a.nums from " +
                                        " (select b.tagvalue, a.platform, count(distinct a.deviceid) as nums from realtime_activeuser a force index(activeuser_logday_index) " +
                                            " inner join realtime_deviceid_tag b on a.deviceid =b .deviceid " +
                                            " left join totalmaccreate c on a.deviceid = c.deviceid and c.createday >= '"+mOpenDate+"' and c.createday < ? and c.timezone = ? "+sql+
                                             " where "+logdayWhere+sqlWhere+" and c.deviceid is null " +
                                            " group by a.platform, b.tagvalue)a "+
                                         " inner join (select platform, "+maxLogtime+" from realtime_activeuser a force index(activeuser_logday_index) where "+logdayWhere+
                                            " group by platform)b on a.platform = b.platform";
            // Bound in placeholder order: the createday upper bound and timezone for the
            // totalmaccreate anti-join, which drops devices created from mOpenDate up to before
            // day, then the count subquery's logday, then the fiveMinute timezone, then the
            // per-platform subquery's logday. Each mode fills only the lists it has placeholders
            // for.
            List<String> params = new ArrayList<>();
            params.add(day);
            params.add(timezone);
            params.addAll(logdayParams);
            params.addAll(maxLogtimeParams);
            params.addAll(logdayParams);
            String selectSql = fiveMinuteSql;
            // byHour mode reads the day's totalmaccreate rows directly, skipping empty tags, so
            // params is rebuilt from scratch for its four placeholders.
            if("true".equals(realtime_compute_byHour)){
                selectSql = " select (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) from totalmaccreate " +
                        "where createday = ? and timezone = ?) as fiveminute, " +
                        "platform, tagvalue, " +
                        "count(distinct deviceid) " +
                        "from totalmaccreate where createday = ? and timezone = ?"
                        +" and tagvalue != '' group by platform, tagvalue";
                params.clear();
                params.add(day);
                params.add(timezone);
                params.add(day);
                params.add(timezone);
            }


            stmt = getMysqlReadStatement(selectSql);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            // serverid and channelid are fixed at '0'; when an insert hits an existing primary or
            // unique key only new_device is overwritten, so rerunning a day refreshes its counts.
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,new_device) values (?,?,?,'0','0',?,?,?)" +
                    "ON DUPLICATE KEY UPDATE new_device=VALUES(new_device)");

            Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, sqlDay);
                ps.setString(2, timezone);
                // Keeps characters 11 to 15 of the five-minute mark, its HH:mm part, so
                // "yyyy-MM-dd 14:35:00" becomes "14:35".
                ps.setString(3, rs.getString(1).substring(11,16));
                ps.setString(4, rs.getString(2));
                ps.setString(5, null == rs.getString(3) ? "Unknown" : rs.getString(3));
                ps.setInt(6, rs.getInt(4));
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, ps, rs);
        }
    }

    /**
     * Returns without work unless exactly three arguments are given and the first is accepted by
     * DateUtil.getDay.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryNewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
