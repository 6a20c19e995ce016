/*
 * Rebuilds the tracker-to-campaign lookup for a timezone in two stores. For each tracker, the
 * newest adevent or adreattribution row of the day supplies network, campaign, ad group and
 * creative names. Ids and a platform code are parsed from those names and upserted into MySQL
 * adv_config after clearing that day. All MySQL adv_config rows for the timezone are then read
 * back and written over the big-data adv_config partition for that timezone. The second step
 * relies on the first step's commit, because it reads the rows just written.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvTrackerConfigAggregate extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String hiveid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveid, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement ps3 = null;
        ResultSet resultSet2 = null;
        try {
            String timetmp;

            // With is_multi_timezone "true", both event tables are read over the neighbouring dt
            // dates and cut to eventtime within day's local bounds. Otherwise only dt = day is
            // read.
            if (is_multi_timezone.equals("true")) {
                String firstDate = DateUtil.getFewDaysAgoString(day, -1);
                String secondDate = DateUtil.getFewDaysAgoString(day, 1);
                long A = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long B = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timetmp = " dt >= '" + firstDate + "' and dt <= '" + secondDate + "' and eventtime >= " + A + " and eventtime <= " + B + " ";
            } else {
                timetmp = " dt = '" + day + "' ";
            }

            StringBuilder dat = new StringBuilder();
            // union all merges both event sources without deduplication. row_number over tracker,
            // ordered by eventtime desc, then keeps one row per tracker, the latest, so a
            // reattribution later than the install event wins.
            dat.append("with tmp as (select eventtime, tracker, networkname, campaignname, adgroup, creativename from adevent where ")
                    .append(timetmp)
                    .append(" union all")
                    .append(" select eventtime, tracker, networkname, campaignname, adgroup, creativename from adreattribution where ")
                    .append(timetmp)
                    .append(")select '")
                    .append(day)
                    .append("', tracker, networkname, campaignname, adgroup, creativename from")
                    .append(" (select eventtime, tracker, networkname, campaignname, adgroup, creativename, row_number() over (partition by tracker order by eventtime desc) as rn from tmp)a where a.rn = 1");

            ps3 = getBigDataStatement(hiveid);
            resultSet2 = ps3.executeQuery(dat.toString());

            // When a row with the same key exists, every column except logday, timezone and
            // tracker is replaced with the new values.
            String s = "insert into adv_config(logday,timezone,tracker,campaign_platform,networkname,campaignname,";
            s += "campaign_id,adgroup,adgroup_id,creativename,creative_id) values (?,?,?,?,?,?,?,?,?,?,?";
            s += ") on duplicate key update ";
            s += "campaign_platform=values(campaign_platform),";
            s += "networkname=values(networkname),campaignname=values(campaignname),";
            s += "campaign_id=values(campaign_id),adgroup=values(adgroup),";
            s += "adgroup_id=values(adgroup_id),creativename=values(creativename),creative_id=values(creative_id)";
            ps = getMysqlStatement(s);
            // Clears this day and timezone ahead of all the upserts that follow in the batch.
            ps.addBatch("delete from adv_config where logday = '" + day + "' and timezone = " + timezone);

            // A fixed row is written for tracker "1": platform "9", network name "无归因", and every
            // other field empty.
            ps.setString(1, day);
            ps.setString(2, timezone);
            ps.setString(3, "1");
            ps.setString(4, "9");
            ps.setString(5, "无归因");
            ps.setString(6, "");
            ps.setString(7, "");
            ps.setString(8, "");
            ps.setString(9, "");
            ps.setString(10, "");
            ps.setString(11, "");
            ps.addBatch();

            while (resultSet2.next()) {
                ps.setString(1, resultSet2.getString(1));    //logday
                ps.setString(2, timezone);

                ps.setString(3, resultSet2.getString(2));    //tracker
                String networkname = StringUtil.filterEmoji(resultSet2.getString(3), null);
                ps.setString(5, networkname); //networkname

                //4.campaign_platform - 根据campaignname字段 进行提取
                String rawName = StringUtil.filterEmoji(resultSet2.getString(4), null);
                String campaignid = "";
                String campaignname = rawName;
                // The id is the text inside the last parenthesis pair, and the whole raw name is
                // kept as the name. For example, "Spring_iOS (12345)" gives id "12345" and name
                // "Spring_iOS (12345)". Without a "(" before the last ")", the id is the whole
                // name.
                if (rawName.lastIndexOf("(") != -1 && rawName.lastIndexOf(")") != -1 && rawName.lastIndexOf("(") < rawName.lastIndexOf(")")) {
                    campaignid = rawName.substring(rawName.lastIndexOf("(") + 1, rawName.lastIndexOf(")"));
                } else {
                    campaignid = rawName;
                }

                // Platform code from the campaign name, case-insensitive: "-ios" or "_ios" gives
                // "2", otherwise "-and" or "_and" gives "3", else "9". iOS is checked first, so a
                // name holding both markers gets "2"; "Spring_iOS (12345)" gives "2".
                String p = "9";
                if (rawName.toLowerCase().contains("-ios") ||
                        rawName.toLowerCase().contains("_ios")) {
                    p = "2";
                } else if (rawName.toLowerCase().contains("-and") ||
                        rawName.toLowerCase().contains("_and")) {
                    p = "3";
                }
                ps.setString(4, p);

                ps.setString(6, campaignname);
                ps.setString(7, campaignid);

                //处理一下 adgroup 字段
                rawName = StringUtil.filterEmoji(resultSet2.getString(5), null);
                // The ad group goes through the same parenthesis rule, filling adgroup and
                // adgroup_id.
                campaignid = "";
                campaignname = rawName;
                if (rawName.lastIndexOf("(") != -1 && rawName.lastIndexOf(")") != -1 && rawName.lastIndexOf("(") < rawName.lastIndexOf(")")) {
                    campaignid = rawName.substring(rawName.lastIndexOf("(") + 1, rawName.lastIndexOf(")"));
                } else {
                    campaignid = rawName;
                }

                ps.setString(8, campaignname); //8.adgroup
                ps.setString(9, campaignid); //9.adgroup_id


                // The creative also follows the parenthesis rule, for creativename and
                // creative_id.
                rawName = StringUtil.filterEmoji(resultSet2.getString(6), null);
                campaignid = "";
                campaignname = rawName;
                if (rawName.lastIndexOf("(") != -1 && rawName.lastIndexOf(")") != -1 && rawName.lastIndexOf("(") < rawName.lastIndexOf(")")) {
                    campaignid = rawName.substring(rawName.lastIndexOf("(") + 1, rawName.lastIndexOf(")"));
                } else {
                    campaignid = rawName;
                }

                ps.setString(10, campaignname);
                ps.setString(11, campaignid);

                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();



            // Reads every logday for this timezone, not just the day processed, so the partition
            // written below mirrors the whole MySQL table for that timezone.
            ps = getMysqlStatement("select tracker,networkname,campaignname," +
                    "adgroup,creativename,logday from adv_config where timezone = "+timezone);

            resultSet2 = ps.executeQuery();
            ps3 = getBigDataStatement(hiveid);

            StringBuilder sql = new StringBuilder();
            // Each row becomes a tuple of six quoted literals in the order tracker, networkname,
            // campaignname, adgroup, creativename, logday; null or empty values become ''.
            while (resultSet2.next()) {
                sql.append("(");
                for (int i = 1; i < 7; i++) {
                    String colData = resultSet2.getString(i);
                    if (i == 6) {//最后一个字段不加','
                        // Backslashes are doubled before quotes are escaped. The other way round,
                        // the backslash added to \' would be doubled as well, leaving the quote
                        // unescaped. For example, a'b\c becomes 'a\'b\\c'.
                        sql.append(colData != null && !"".equals(colData) ? "'" + colData.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'" : "''");//转义
                    } else {//每个字段最后加','
                        sql.append(colData != null && !"".equals(colData) ? "'" + colData.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'," : "''" + ",");
                    }
                }
                // Every tuple ends with a comma; the one after the last tuple is cut off below.
                sql.append("),");
            }

            // With no MySQL rows the overwrite is skipped, so the existing partition is kept
            // rather than emptied.
            if (sql.length() > 0) {
                String s1 = "insert overwrite table ";//hive table
                s1 += "adv_config(tracker,networkname,campaignname," +
                        "adgroup,creativename,dt) partition(timezone=";
                s1 += timezone + ") values ";
                // insert overwrite replaces the entire timezone partition, and logday lands in the
                // dt column.
                String insert = s1 + sql.substring(0, sql.length() - 1);
                ps3.executeUpdate(insert);
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, ps3, resultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires three arguments, the first a day DateUtil.getDay can read; otherwise nothing
        // runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvTrackerConfigAggregate().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
