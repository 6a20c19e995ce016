/*
 * For each cohort date at an offset in days before dt, sums the addcash payments made from that
 * date through dt by devices created on it, and writes the results to adv_new_device_ltv with dt
 * as endday. Media names loaded from adv_account_config first narrow every query through
 * getMediaSql. Each cohort runs three big-data queries on separate statements, split by serverid,
 * by platform and as a total. All rows join one MySQL batch that starts with a delete of the day's
 * old rows and is committed once at the end.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvNewDeviceLTV extends SQLBase {

    /**
     * Number of cohort offsets combined into each union query; with 1, every cohort runs as its
     * own set of three queries.
     */
    private final static int SeqNum = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Cohort offsets in days before dt: every day from 0 to 59, then every 30 days from 89 to 359,
     * then every 60 days from 419 to 719, 76 entries in all.
     */
    private static final int[] days = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
            30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
            44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659, 719};

    /**
     * Lower-cased distinct media names from adv_account_config, filled at the start of a run and
     * read by getMediaSql.
     */
    private List<String> mediaList = new ArrayList<String>();


    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPstat = null;
        Statement bigDataStatement1 = null;
        Statement bigDataStatement2 = null;
        Statement bigDataStatement3 = null;

        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        // End of dt in the given timezone, the upper eventtime bound shared by every cohort.
        long endTime = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);

        try {

            bigDataStatement1 = getBigDataStatement(statementId);
            bigDataStatement2 = getBigDataStatement(statementId);
            bigDataStatement3 = getBigDataStatement(statementId);

            mysqlPstat = getMysqlStatement("select distinct lower(media) from adv_account_config");
            rs = mysqlPstat.executeQuery();

            while (rs.next()) {
                mediaList.add(rs.getString(1));
            }

            mysqlPstat = getMysqlStatement("insert into adv_new_device_ltv (startday,endday,timezone,serverid,platformid,addcash_device,cashadd) values (?,?," + timezone + ",?,?,?,?)");
            // Queued ahead of all inserts, so a rerun for the same dt and timezone replaces its
            // rows. timezone is spliced in as a literal, which leaves six placeholders.
            mysqlPstat.addBatch("delete from adv_new_device_ltv where endday = '" + dt + "' and timezone = " + timezone);

            // days are processed in groups of SeqNum
            int seqnum = (int) (Math.ceil(1.0 * days.length / SeqNum));

            // seqnum is the number of groups, ceil(76 / 1) = 76 here; group i covers offsets
            // i*SeqNum through (i+1)*SeqNum - 1.
            for (int i = 0; i < seqnum; i++) {

                StringBuffer unionSql1 = new StringBuffer();
                StringBuffer unionSql2 = new StringBuffer();
                StringBuffer unionSql3 = new StringBuffer();

                for (int j = 0; j < SeqNum; j++) {

                    // 判断是否溢出
                    int index_i = i * SeqNum + j;
                    // Guards the last group when days.length is not a multiple of SeqNum.
                    if (index_i < days.length ) {

                        // 设置日期
                        String date = DateUtil.getFewDaysAgoString(dt, -days[index_i]);

                        // date is the cohort day, dt minus the offset. In multi-timezone mode,
                        // offset 7 scans partitions from 8 days before dt to 1 day after, and
                        // eventtime keeps events from the start of the cohort day to endTime,
                        // which is 8 local days of payments.
                        String timeFilter;
                        if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                            long beginTime = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
                            String date_before = DateUtil.getFewDaysAgoString(dt, -days[index_i] - 1);
                            String date_after = DateUtil.getFewDaysAgoString(dt, 1);
                            timeFilter = " dt >= '" + date_before + "' and dt <= '" + date_after
                                    + "' and eventtime >= " + beginTime + " and eventtime <= " + endTime + " ";
                        } else {
                            // Otherwise partitions from date through dt are read directly.
                            timeFilter = " dt >= '" + date + "' and dt <= '" + dt + "' ";
                        }

                        String intactTime = "yyyy-MM-dd HH:mm:ss";
                        // Cohort dates that DateUtil.isOpenedDate rejects get no queries. Each
                        // query joins positive addcash rows to devices created on the cohort date
                        // with a tracker other than '1', then to adv_config rows for the timezone
                        // by tracker, filtered by media. The queries count distinct paying devices
                        // and sum cashadd, grouped by serverid, by platform, or not at all.
                        if (DateUtil.isOpenedDate(date)) {

                            // serverid sql
                            String sqlTemp1 = "select '" + date + "'," + "b.serverid" + ",count(distinct a.deviceid),sum(a.cashadd) from"
                                    + " (select deviceid,cashadd from addcash where " + timeFilter + " and cashadd > 0 )" + " as a "
                                    + " join (select serverid,tracker,deviceid from " + "ad_adv_totalmaccreate" + " where dt = '" + date + "' and timezone = " + timezone + " and tracker != '1') b" + " on a.deviceid = b.deviceid"
                                    + " join (select * from adv_config where timezone = " + timezone + ")c on b.tracker = c.tracker where 1 = 1 " + getMediaSql() + "group by b.serverid";

                            // union
                            unionSql1.append(j == 0 ? "" : " union all ").append(sqlTemp1);

                            // platform sql
                            String sqlTemp2 = "select '" + date + "'," + "b.platform" + ",count(distinct a.deviceid),sum(a.cashadd) from"
                                    + " (select deviceid,cashadd from addcash where " + timeFilter + " and cashadd > 0 )" + " as a "
                                    + " join (select platform,tracker,deviceid from " + "ad_adv_totalmaccreate" + " where dt = '" + date + "' and timezone = " + timezone + " and tracker != '1') b" + " on a.deviceid = b.deviceid"
                                    + " join (select * from adv_config where timezone = " + timezone + ")c on b.tracker = c.tracker where 1 = 1 " + getMediaSql() + "group by b.platform";

                            // union
                            unionSql2.append(j == 0 ? "" : " union all ").append(sqlTemp2);

                            // total sql
                            String sqlTemp3 = "select '" + date + "',count(distinct a.deviceid),sum(a.cashadd) from"
                                    + " (select deviceid,cashadd from addcash where " + timeFilter + " and cashadd > 0 )" + " as a "
                                    + " join (select tracker,deviceid from " + "ad_adv_totalmaccreate" + " where dt = '" + date + "' and timezone = " + timezone + " and tracker != '1') b" + " on a.deviceid = b.deviceid"
                                    + " join (select * from adv_config where timezone = " + timezone + ")c on b.tracker = c.tracker where 1 = 1 " + getMediaSql();

                            // union
                            unionSql3.append(j == 0 ? "" : " union all ").append(sqlTemp3);

                        }
                    }
                }

                // The three buffers are filled together, so an empty unionSql1 means every cohort
                // in the group was skipped and no query runs.
                if (unionSql1.length() > 0) {

                    rs = bigDataStatement1.executeQuery(unionSql1.toString());
                    rs1 = bigDataStatement2.executeQuery(unionSql2.toString());
                    rs2 = bigDataStatement3.executeQuery(unionSql3.toString());

                    // serverid
                    while (rs.next()) {
                        // Server-level rows put platformid 0; the parameter order is startday,
                        // endday, serverid, platformid, addcash_device, cashadd.
                        mysqlPstat.setString(1, rs.getString(1));
                        mysqlPstat.setString(2, dt);
                        mysqlPstat.setInt(3, rs.getInt(2));
                        mysqlPstat.setInt(4, 0);
                        mysqlPstat.setLong(5, rs.getLong(3));
                        mysqlPstat.setLong(6, rs.getLong(4));
                        mysqlPstat.addBatch();
                    }

                    // platform
                    while (rs1.next()) {
                        // Platform-level rows put 0 in serverid.
                        mysqlPstat.setString(1, rs1.getString(1));
                        mysqlPstat.setString(2, dt);
                        mysqlPstat.setInt(3, 0);
                        mysqlPstat.setInt(4, rs1.getInt(2));
                        mysqlPstat.setLong(5, rs1.getLong(3));
                        mysqlPstat.setLong(6, rs1.getLong(4));
                        mysqlPstat.addBatch();
                    }

                    // total
                    while (rs2.next()) {
                        // The total query has no group by, so it returns one row per cohort even
                        // when there are no payers. Its null sum reads as 0 through getLong, so a
                        // row of zero devices and zero cash is written with serverid and
                        // platformid both 0.
                        mysqlPstat.setString(1, rs2.getString(1));
                        mysqlPstat.setString(2, dt);
                        mysqlPstat.setInt(3, 0);
                        mysqlPstat.setInt(4, 0);
                        mysqlPstat.setLong(5, rs2.getLong(2));
                        mysqlPstat.setLong(6, rs2.getLong(3));
                        mysqlPstat.addBatch();
                    }
                }
            }

            // One batch holds the delete and every cohort's rows, and it is committed once, after
            // all cohorts have run.
            mysqlPstat.executeBatch();
            mysqlPstat.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            closeAllConnection(mysqlPstat, bigDataStatement1, bigDataStatement2, bigDataStatement3, rs, rs1, rs2);
        }

    }

    /**
     * Returns an "and media in (...)" clause listing each loaded name quoted, with a trailing
     * space that keeps the following group by separate. It returns an empty string when no names
     * were loaded, which leaves the media filter off.
     */
    private String getMediaSql() {

        StringBuilder sb = new StringBuilder();
        if (mediaList != null && mediaList.size() != 0) {
            sb.append("and media in (");
            for (String media : mediaList) {
                sb.append("'" + media + "'");
                // A comma follows every name except the one equal to the last; the names come from
                // a distinct query, so only the actual last name matches.
                if (!media.equals(mediaList.get(mediaList.size() -1))) {
                    sb.append(",");
                }
            }
            sb.append(") ");
        } else {
            return "";
        }

        return sb.toString();

    }

    /**
     * Does nothing unless given exactly three arguments (day, statement id, timezone) and
     * DateUtil.getDay accepts the day.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvNewDeviceLTV().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
