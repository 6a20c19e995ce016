/*
 * Counts, per platform, step code and trimmed device model, the distinct devices with step events
 * on day. Only the 15 models with the most distinct devices firing mActiveStepCode are kept, and
 * the counts go to iterative_event_analysis_devicemodel. Platforms are taken from
 * totalsteplogreport for day and intersected with the ids in the MySQL bi_platform table. One
 * select per remaining platform is joined by union all into a single big-data query. Its rows are
 * batched behind a delete of earlier rows for day and tz, then committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterativeEventAnalysisByPhone extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String hive, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hive, tz);

        TimeUtil tu = new TimeUtil();

        Statement statement = null;
        ResultSet result = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;

        try {
            // whereStr is shared by both steplogreport subqueries built per platform below.
            String whereStr = "";
            // With several timezones or a log timezone other than 20 the search reads the dt
            // partitions on both sides of day and then filters on the exact eventtime range of day in tz.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                // With day D the dt range runs from D-1 to D+1, while eventtime is held to D's
                // first and last second in tz.
                String start_day = DateUtil.getFewDaysAgoString(day, -1);
                String end_day = DateUtil.getFewDaysAgoString(day, 1);
                long start_time = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
                long end_time = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
                whereStr = " dt >= '" + start_day + "' and dt <= '" + end_day + "' and eventtime >= " + start_time + " and eventtime <= "
                        + end_time + " ";
            } else {
                // Here only the dt partition of day is read and eventtime is not checked.
                whereStr = " dt = '" + day + "' ";
            }

            statement = getBigDataStatement(hive);

            //通过mysql过滤不存在的平台号
            String sql = "select distinct platform from totalsteplogreport where dt ='" + day + "' and timezone=" + tz
                    + " and serverid = 0 and channel = '0' and platform <> 0;";
            result = statement.executeQuery(sql);
            // A HashSet of strings drops duplicate platforms and is later matched against the
            // bi_platform ids as text.
            Set<String> pf = new HashSet<>();
            while (result.next()) {
                pf.add(result.getString(1));
            }
            // Closed at once because result is reused for the next query, and only its last value
            // reaches closeAllConnection in finally.
            result.close();
            result = null;

            Set<String> kpf = new HashSet<>();
            sql = "select id from bi_platform;";
            ps2 = getMysqlReadStatement(sql);
            result = ps2.executeQuery();
            while (result.next()) {
                kpf.add(result.getString(1));
            }
            result.close();
            result = null;

            // Keeps only platforms found in both sets; for example {"1","2","5"} retained against
            // {"1","2","3"} leaves {"1","2"}.
            pf.retainAll(kpf);

            // An empty intersection returns before the delete is queued, so rows already stored
            // for day stay in place.
            if (pf.isEmpty()) {
                LOGGER.info("result is empty, skip!");
                return;
            }

            ps = getMysqlStatement(
                    "insert into iterative_event_analysis_devicemodel (startday,endday,timezone,serverid,channelid,platformid,"
                            + "stepcode,devicemodel,uuidnum) values (?,?," + tz + ",'0','0',?,?,?,?)");
            // 插入详单
            ps.addBatch("delete from iterative_event_analysis_devicemodel where endday = '" + day
                    + "' and platformid != 0 and timezone=" + tz + "");

            StringBuffer sb = new StringBuffer();
            // Part e counts distinct devices per stepcode and devicemodel among the platform's day
            // devices. Part c ranks models by the distinct devices with mActiveStepCode events,
            // breaking ties by model name, and only its top 15 pass the in filter. Both sides trim
            // devicemodel, so models that differ only by surrounding spaces group together.
            for (String platform : pf) {
                // 该机型需要在活跃用户中
                String sql2 = "select distinct e.* from (select '" + platform + "' as platform,b.stepcode,b.devicemodel,count(distinct b.deviceid) as uuidnum from " +
                        " (select deviceid from totalsteplogreport where dt = '"+day+"' and timezone="+tz+" and serverid = 0 and channel = '0' and platform = " + platform + ") as a " +
                        " left join (select stepcode,logid,trim(devicemodel) as devicemodel,deviceid from steplogreport where " + whereStr +
                        " and stepcode != '') as b" +
                        " on a.deviceid = b.deviceid  where b.stepcode is not null and b.deviceid is not null group by b.stepcode, b.devicemodel) as e" +
                        " where e.devicemodel in  (select c.devicemodel from (select b.devicemodel,count(b.logid) as finishnum,count(distinct b.deviceid) as uuidnum" +
                        " from  (select deviceid from totalsteplogreport where dt = '"+day+"' and timezone="+tz+" and serverid = 0 and channel = '0' and platform = " + platform +") as a " +
                        " join (select logid,trim(devicemodel) as devicemodel,deviceid from steplogreport where " + whereStr + " and stepcode='" + mActiveStepCode +"'" +
                        ") as b on a.deviceid = b.deviceid group by b.devicemodel) as c order by c.uuidnum desc,devicemodel limit 15)";
                // The separator is added only after sb already holds a select, so the first
                // platform never gets a leading union all.
                sb.append(sb.length() > 0 ? " union all " : "").append(sql2);
            }

            // pf is non-empty at this point, so sb always holds at least one select.
            result = statement.executeQuery(sb.toString());
            while (result.next()) {
                // startday and endday both get day, and the insert text fixes serverid and
                // channelid at '0'.
                ps.setString(1, day);
                ps.setString(2, day);
                ps.setString(3, result.getString(1));
                ps.setString(4, result.getString(2));
                ps.setString(5, result.getString(3));
                ps.setInt(6, result.getInt(4));
                ps.addBatch();
            }
            // The delete queued first in the batch runs before these inserts, and one commit
            // follows.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(ps, ps2, statement, result);
        }
    }

    /**
     * Needs day, statement id and timezone; otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new IterativeEventAnalysisByPhone().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
