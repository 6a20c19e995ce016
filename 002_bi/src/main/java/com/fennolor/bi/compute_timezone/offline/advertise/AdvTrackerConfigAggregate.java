/*
 * Builds one day's tracker configuration for one timezone in MySQL adv_config, then copies it into
 * a big-data adv_config table. A windowed query over adevent and adreattribution keeps each
 * tracker's latest names within the local day. Each row is given a platform code and ids cut from
 * bracketed names, and is batched after a delete of that day and timezone. After the commit, every
 * MySQL row for the timezone is read back and overwrites that timezone's big-data partition, so
 * the MySQL write must finish first.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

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

    /**
     * @param day, statement, timezone
     */
    @Override
    public void selectAndInsertMysql(String day, String statement, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statement, timezone);
        TimeUtil stopwatch = new TimeUtil();
        PreparedStatement replaceStmt = null, onlyReplace = null;
        Statement bigDataStatement = null;
        ResultSet rs = null, kuduRs = null;

        try {
            bigDataStatement = getBigDataStatement(statement);

            //按时区取指定天内的事件数据
            StringBuilder sb = new StringBuilder();
            // The dt range from offsets -1 and 1 around day widens the partition scan; the
            // eventtime bounds below cut the data to the exact local day.
            String startDt = DateUtil.getFewDaysAgoString(day, -1);
            String endDt = DateUtil.getFewDaysAgoString(day, 1);
            // Local midnight and 23:59:59 of day in the given timezone, both inclusive, so the
            // same calendar day selects different events per timezone.
            long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

            // row_number partitions by tracker with the newest eventtime first, so rn = 1 keeps
            // one row per tracker across both tables. A tracker seen at 10:00 in adevent and 15:00
            // in adreattribution yields the 15:00 names. The first column is the day literal,
            // later bound as logday.
            sb.append("with tmp as (")
                    .append("select eventtime, tracker, networkname, campaignname, adgroup, creativename from adevent ")
                    .append("where dt >= '").append(startDt).append("' and dt <= '").append(endDt).append("' ")
                    .append("and eventtime >= ").append(beginTime).append(" and eventtime <= ").append(endTime)
                    .append(" union all ")
                    .append("select eventtime, tracker, networkname, campaignname, adgroup, creativename from adreattribution ")
                    .append("where dt >= '").append(startDt).append("' and dt <= '").append(endDt).append("' ")
                    .append("and eventtime >= ").append(beginTime).append(" and eventtime <= ").append(endTime)
                    .append(")")
                    .append("select '").append(day).append("', tracker, networkname, campaignname, adgroup, creativename ")
                    .append("from (")
                    .append("select eventtime, tracker, networkname, campaignname, adgroup, creativename, row_number() over (partition by tracker order by eventtime desc) as rn ")
                    .append("from tmp")
                    .append(")a where a.rn = 1");
            rs = bigDataStatement.executeQuery(sb.toString());

            String replaceSql = "insert into adv_config(logday,timezone,tracker,campaign_platform,networkname,campaignname,campaign_id,adgroup,adgroup_id,creativename,creative_id) "
                    + "values (?,?,?,?,?,?,?,?,?,?,?) on duplicate key update campaign_platform=values(campaign_platform),networkname=values(networkname),campaignname=values(campaignname),campaign_id=values(campaign_id),"
                    + "adgroup=values(adgroup),adgroup_id=values(adgroup_id),creativename=values(creativename),creative_id=values(creative_id)";

            replaceStmt = getMysqlStatement(replaceSql);
            // Queued ahead of the inserts so the day and timezone slice is cleared before it is
            // refilled, and trackers absent from this day's events drop out.
            replaceStmt.addBatch("delete from adv_config where logday = '" + day + "' and timezone = " + timezone);

            //无归因的默认数据
            replaceStmt.setString(1, day);
            replaceStmt.setString(2, timezone);
            replaceStmt.setString(3, "1");
            replaceStmt.setString(4, "9");
            replaceStmt.setString(5, "无归因");
            replaceStmt.setString(6, "");
            replaceStmt.setString(7, "");
            replaceStmt.setString(8, "");
            replaceStmt.setString(9, "");
            replaceStmt.setString(10, "");
            replaceStmt.setString(11, "");
            replaceStmt.addBatch();

            while (rs.next()) {
                replaceStmt.setString(1, rs.getString(1));
                replaceStmt.setString(2, timezone);
                replaceStmt.setString(3, rs.getString(2));
                replaceStmt.setString(5, StringUtil.filterEmoji(rs.getString(3), null));

                // When the name holds a bracketed part, the text between the last "(" and the last
                // ")" becomes the id: "Spring_ios (123)" gives "123". With no "(" or with the last
                // ")" before it, as in "a(1)(2", the whole name is used.
                String campaignNamePlatform = StringUtil.filterEmoji(rs.getString(4), null);
                String campaignNameSub = "";
                if (campaignNamePlatform.lastIndexOf("(") != -1 && campaignNamePlatform.lastIndexOf(")") > campaignNamePlatform.lastIndexOf("(")) {
                    campaignNameSub = campaignNamePlatform.substring(campaignNamePlatform.lastIndexOf("(") + 1, campaignNamePlatform.lastIndexOf(")"));
                } else {
                    campaignNameSub = campaignNamePlatform;
                }

                //-ios/-and判断平台
                String platform = "9";
                if (campaignNamePlatform.toLowerCase().contains("-ios") || campaignNamePlatform.toLowerCase().contains("_ios")) {
                    platform = "2";
                } else if (campaignNamePlatform.toLowerCase().contains("-and") || campaignNamePlatform.toLowerCase().contains("_and")) {
                    platform = "3";
                }
                replaceStmt.setString(4, platform);

                replaceStmt.setString(6, campaignNamePlatform);
                replaceStmt.setString(7, campaignNameSub);
                //根据括号截取出adId
                String adNamePlatform = StringUtil.filterEmoji(rs.getString(5), null);
                String adIdSub = "";
                if (adNamePlatform.lastIndexOf("(") != -1 && adNamePlatform.lastIndexOf(")") > adNamePlatform.lastIndexOf("(")) {
                    adIdSub = adNamePlatform.substring(adNamePlatform.lastIndexOf("(") + 1, adNamePlatform.lastIndexOf(")"));
                } else {
                    adIdSub = adNamePlatform;
                }
                replaceStmt.setString(8, adNamePlatform);
                replaceStmt.setString(9, adIdSub);

                // The creative name uses the same last-bracket rule to fill creative_id.
                String creativeNamePlatform = StringUtil.filterEmoji(rs.getString(6), null);
                String creativeIdSub = "";
                if (creativeNamePlatform.lastIndexOf("(") != -1 && creativeNamePlatform.lastIndexOf(")") > creativeNamePlatform.lastIndexOf("(")) {
                    creativeIdSub = creativeNamePlatform.substring(creativeNamePlatform.lastIndexOf("(") + 1, creativeNamePlatform.lastIndexOf(")"));
                } else {
                    creativeIdSub = creativeNamePlatform;
                }
                replaceStmt.setString(10, creativeNamePlatform);
                replaceStmt.setString(11, creativeIdSub);

                replaceStmt.addBatch();
            }

            // The delete and the inserts run as one batch and are committed before the read-back,
            // so the read-back sees this run's rows.
            replaceStmt.executeBatch();
            replaceStmt.getConnection().commit();

            //计算完成后从数据库中取出，回刷到大数据上
            String sqlCompare = "select tracker,networkname,campaignname,adgroup,creativename,logday from adv_config where timezone = " + timezone;
            onlyReplace = getMysqlStatement(sqlCompare);
            kuduRs = onlyReplace.executeQuery();

            bigDataStatement = getBigDataStatement(statement);
            StringBuilder valueSb = new StringBuilder();
            while (kuduRs.next()) {
                valueSb.append("(");
                // Columns 1 to 5 get a trailing comma and column 6, logday, does not; null or
                // empty values become ''. Backslashes are doubled before quotes are escaped, so
                // O'Brien becomes 'O\'Brien'. In the reverse order the backslash added for the
                // quote would itself be doubled.
                for (int i = 1; i < 7; i++) {
                    String value = kuduRs.getString(i);
                    if (i != 6) {
                        valueSb.append(value != null && !("".equals(value)) ? "'" + value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'," : "'',");
                    } else {
                        valueSb.append(value != null && !("".equals(value)) ? "'" + value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'" : "''");
                    }
                }
                valueSb.append("),");
            }
            // If MySQL returns no rows for the timezone, nothing is written and the big-data
            // partition keeps its old contents. Otherwise the substring drops the last tuple's
            // trailing comma.
            if (valueSb.length() > 0) {
                // insert overwrite replaces the timezone partition with exactly the MySQL
                // snapshot, and logday fills dt.
                String kuduSql = "insert overwrite table adv_config(tracker,networkname,campaignname,adgroup,creativename,dt) partition(timezone=" + timezone + ") "
                        + "values " + valueSb.substring(0, valueSb.length() - 1);
                bigDataStatement.executeUpdate(kuduSql);
            }

            LOGGER.info("end, useTime={}", stopwatch.getTimeAndReset());
        } finally {
            // Closes the write-back statement and result set when that stage was reached, and the
            // first-stage ones otherwise.
            closeAllConnection(onlyReplace != null ? onlyReplace : replaceStmt, bigDataStatement, kuduRs != null ? kuduRs : rs);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statement id and timezone) and only when
     * DateUtil.getDay accepts the day; otherwise it returns without output.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) == null) {
                return;
            } else {
                new AdvTrackerConfigAggregate().selectAndInsertMysql(args[0], args[1], args[2]);
                return;
            }
        }
    }

}
