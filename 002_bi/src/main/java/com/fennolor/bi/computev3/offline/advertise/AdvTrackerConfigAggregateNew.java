/*
 * Rebuilds the per-tracker ad attribution table adv_config for one day and one timezone offset.
 * selectAndInsertMysql builds a big-data query that keeps the latest ad record per tracker, and
 * computeSql runs it and then works through several steps in order. It replaces that day's MySQL
 * rows and fills in media, account id and delivery mode. It adds insight campaigns that adv_config
 * lacks, under a hashed tracker. It then copies the timezone's MySQL rows back into the big-data
 * adv_config partition, or, when a backfill condition is given, upserts them into adv_config_kudu.
 * main is the command-line entry point and passes its three arguments straight through.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.enums.AdvCampaignEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on helpers and fields not declared here, so they come from SQLBase or its ancestors:
 * getBigDataStatement, getMysqlStatement, getMysqlReadStatement, closeAllConnection,
 * is_multi_timezone and time_zone.
 */
public class AdvTrackerConfigAggregateNew extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String destType, String timeZoneOffset) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, destType, timeZoneOffset);
        // Used only to report the elapsed time in the final log line.
        TimeUtil timeUtil = new TimeUtil();
        String sql;
        // The widened filter is used when multi-timezone mode is "true" or time_zone is not "20".
        // Otherwise the dt partition alone selects the day.
        if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
            //处理跨时区
            String realYesterday = DateUtil.getFewDaysAgoString(day, -1);
            // The dt range runs from the day before to the day after, so a local day that crosses
            // partition boundaries is fully covered. The eventtime bounds then trim it back to
            // exactly that local day.
            String realTomorrow = DateUtil.getFewDaysAgoString(day, 1);
            long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZoneOffset);
            // The end is the day's last second, and the comparison below is <=, so events in that
            // second are kept. Both bounds come from strToTimestamp and must be in the same unit
            // as eventtime.
            long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZoneOffset);
            // This fragment is spliced into three subqueries, so the spaces at both ends keep the
            // SQL well-formed.
            sql = " dt >= '" + realYesterday + "'" + " and dt <= '" + realTomorrow + "'" + " and eventtime >= " + beginTime + " and eventtime <= " + endTime + " ";
        } else {
            sql = " dt = '" + day + "' ";
        }
        //取每个tracker最新的一条广告信息
        sql = "with tmp as ( select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner from adevent where " + sql + " union all select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner from adreattribution where " + sql + "), inappeventdata as ( select distinct a.eventtime, a.tracker, a.networkname, a.campaignname, a.campaignid, a.adgroup, a.adgroupid, a.creativename, a.creativeid, a.platform, a.partner from (select max(eventtime) as eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner from inappevent where " + sql + " group by tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner)a left join (select distinct tracker from tmp)b on a.tracker = b.tracker left join (select distinct tracker from adv_config)c on a.tracker = c.tracker where b.tracker is null and c.tracker is null), tmpresult as( select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner from tmp union select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner from inappeventdata) select '" + day + "', tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner from  (select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner, row_number() over (partition by tracker order by eventtime desc) as rn from tmpresult)a where a.rn = 1";

        // The query's columns are the day literal, tracker, networkname, campaignname, campaignid,
        // adgroup, adgroupid, creativename, creativeid, platform and partner, in that order, and
        // computeSql reads them by position 1 to 11. Inappevent trackers appear only if neither
        // adevent, adreattribution nor the big-data adv_config already holds them. The empty
        // backFill makes computeSql overwrite the whole timezone partition.
        computeSql(day, destType, timeZoneOffset, sql, "");
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    //写入mysql的adv_config,再把adv_config同步到大数据表
    public void computeSql(String day, String destType, String timeZoneOffset, String sql, String backFill) throws Exception {
        ResultSet resultSet = null;
        PreparedStatement psInsights = null, psInsert = null, psAutoInsert = null, psInsight = null;
        Statement reportStatement = null;
        ResultSet insightsRs = null, resultSet2 = null;
        // The offset is concatenated unquoted into SQL and into the partition clause, so it is
        // checked before any connection opens.
        checkTimeZoneOffset(timeZoneOffset);
        try {
            reportStatement = this.getBigDataStatement(destType);
            // This big-data result stays open while the MySQL delete and the lookup map are
            // prepared, and it is read only in the insert loop.
            resultSet = reportStatement.executeQuery(sql);
            String insertSql = "insert into adv_config (logday, timezone, tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?) on duplicate key update campaign_platform=values(campaign_platform), media=values(media), account_id=values(account_id), networkname=values(networkname), campaignname=values(campaignname), campaign_id=values(campaign_id), adgroup=values(adgroup), adgroup_id=values(adgroup_id), creativename=values(creativename),creative_id=values(creative_id)";
            // Clearing the day's rows for this timezone first means trackers missing from today's
            // query do not survive. The insert's duplicate-key clause updates neither
            // delivery_mode nor the key columns.
            PreparedStatement psDelete = this.getMysqlStatement("delete from adv_config where logday = ? and timezone = ?");
            try {
                psDelete.setString(1, day);
                psDelete.setString(2, timeZoneOffset);
                psDelete.executeUpdate();
            } finally {
                psDelete.close();
            }
            psInsert = this.getMysqlStatement(insertSql);
            //广告系列与账户id的关系
            psInsights = getMysqlStatement("select distinct account_id, campaign_id from adv_common_insights");
            insightsRs = psInsights.executeQuery();
            Map<String/*campaign_id*/, String/*account_id*/> hashMap = new HashMap<>();
            while (insightsRs.next()) {
                // If a campaign id belongs to several accounts, the last row read wins, because
                // put overwrites.
                hashMap.put(insightsRs.getString(2), insightsRs.getString(1));
            }

            // 默认的无归因记录
            psInsert.setString(1, day);
            // A fixed placeholder row goes into the batch first: tracker "1", platform 9,
            // networkname "无归因", empty ids and delivery mode 0.
            psInsert.setString(2, timeZoneOffset);
            psInsert.setString(3, "1");
            psInsert.setInt(4, 9);
            psInsert.setString(5, "");
            psInsert.setString(6, "");
            psInsert.setString(7, "无归因");
            psInsert.setString(8, "");
            psInsert.setString(9, "");
            psInsert.setString(10, "");
            psInsert.setString(11, "");
            psInsert.setString(12, "");
            psInsert.setString(13, "");
            psInsert.setInt(14, 0);
            psInsert.addBatch();

            while (resultSet.next()) {
                psInsert.setString(1, resultSet.getString(1)); //logday
                psInsert.setString(2, timeZoneOffset); //timezone
                psInsert.setString(3, resultSet.getString(2));//tracker
                //根据networkName判定媒体类型
                String networkName = StringUtil.filterEmoji(resultSet.getString(3), null);
                String media = "";
                // Checks run in order and the first match wins. For example, "Google Ads ACI"
                // gives google, "TT_Ads" gives tiktok only because it is a prefix match,
                // "Unattributed" must match exactly and gives facebook, and any other name leaves
                // media empty.
                if (networkName.toLowerCase().contains("facebook") || networkName.toLowerCase().contains("instagram")
                        || networkName.equals("Unattributed")) {
                    media = "facebook";
                } else if (networkName.toLowerCase().contains("adwords") || networkName.toLowerCase().contains("google ads")) {
                    media = "google";
                } else if (networkName.toLowerCase().contains("twitter")) {
                    media = "twitter";
                } else if (networkName.toLowerCase().startsWith("tt_") || networkName.toLowerCase().startsWith("bytedance")) {
                    media = "tiktok";
                } else if (networkName.toLowerCase().contains("apple search ads")) {
                    media = "asa";
                }
                psInsert.setString(5, media);
                psInsert.setString(7, networkName);

                String campaignName = resultSet.getString(4);
                campaignName = StringUtil.filterEmoji(campaignName, null);
                //通过campaign_id查出account_id
                String campaignId = resultSet.getString(5);//campaignid
                // A missing id is taken from the last parenthesised text of the name. "Spring Sale
                // (12345)" gives "12345" and "x(1)(2)" gives "2". For "a)b(", the last ")" comes
                // before the last "(", so the whole name is used.
                if (StringUtil.isEmpty(campaignId)) {
                    if (campaignName.lastIndexOf("(") != -1 && campaignName.lastIndexOf(")") > campaignName.lastIndexOf("(")) {
                        campaignId = campaignName.substring(campaignName.lastIndexOf("(") + 1, campaignName.lastIndexOf(")"));
                    } else {
                        campaignId = campaignName;
                    }
                }
                // The account lookup uses the derived id, so a name-extracted id can still match.
                // An unknown id stores an empty string.
                psInsert.setString(6, hashMap.get(campaignId) == null ? "" : hashMap.get(campaignId));
                // Platform is read as an int, so an SQL NULL becomes 0, as JDBC getInt returns.
                psInsert.setInt(4, resultSet.getInt(10)); //platform
                psInsert.setString(8, campaignName);
                psInsert.setString(9, campaignId);

                String adGroupName = resultSet.getString(6);
                adGroupName = StringUtil.filterEmoji(adGroupName, null);
                String adGroupId = resultSet.getString(7);
                if (StringUtil.isEmpty(adGroupId)) {
                    // Same parenthesis rule as for the campaign id.
                    if (adGroupName.lastIndexOf("(") != -1 && adGroupName.lastIndexOf(")") > adGroupName.lastIndexOf("(")) {
                        adGroupId = adGroupName.substring(adGroupName.lastIndexOf("(") + 1, adGroupName.lastIndexOf(")"));
                    } else {
                        adGroupId = adGroupName;
                    }
                }
                psInsert.setString(10, adGroupName);
                psInsert.setString(11, adGroupId);

                String creativeName = resultSet.getString(8);
                creativeName = StringUtil.filterEmoji(creativeName, null);
                String creativeId = resultSet.getString(9);
                if (StringUtil.isEmpty(creativeId)) {
                    // Same parenthesis rule as for the campaign id.
                    if (creativeName.lastIndexOf("(") != -1 && creativeName.lastIndexOf(")") > creativeName.lastIndexOf("(")) {
                        creativeId = creativeName.substring(creativeName.lastIndexOf("(") + 1, creativeName.lastIndexOf(")"));
                    } else {
                        creativeId = creativeName;
                    }
                }
                psInsert.setString(12, creativeName);
                psInsert.setString(13, creativeId);
                String addType = resultSet.getString(11);
                int type = 2;//1：自投，2：external
                // A null or empty partner means self-served (1). Anything else means external (2).
                if (addType == null || "".equals(addType)) {
                    type = 1;
                }
                psInsert.setInt(14, type);
                //更新数据
                psInsert.addBatch();
            }
            // Every attributed row, plus the placeholder row, goes in a single batch and is
            // committed before the insights query reads adv_config.
            psInsert.executeBatch();
            psInsert.getConnection().commit();

            // 根据adv_common_insights补充adv_config中没有的广告系列
            Map<String, String> mapCustomized = AdvCampaignEnum.getMap();
            // Selects the day's insight rows whose campaign_id appears nowhere in adv_config, on
            // any day and in any timezone.
            psInsight = this.getMysqlReadStatement(
                    "select distinct a.day, a.platformid, a.media, a.account_id, a.campaign_name, a.campaign_id, " +
                            "a.adgroup_name, a.adgroup_id, a.ad_name, a.ad_id from (select distinct day, platformid, media, " +
                            "account_id, campaign_name, campaign_id, adgroup_name, adgroup_id, ad_name, ad_id from adv_common_insights where " +
                            "day = ?) a left join (select distinct campaign_id from adv_config) b on a.campaign_id = " +
                            "b.campaign_id where b.campaign_id is null");
            psInsight.setString(1, day);
            resultSet2 = psInsight.executeQuery();
            psAutoInsert = this.getMysqlStatement(insertSql);
            while (resultSet2.next()) {
                String campaign_name = resultSet2.getString(5);
                String[] temp = campaign_name.split("_");//根据(_)进行分割
                // Java's split drops trailing empty strings, so "a_b_c_d_e_f_g_h_" yields 8 parts
                // and is skipped, while "a_b_c_d_e_f_g_h_i" yields temp[8] = "i".
                if (temp.length < 9) {
                    continue;
                }
                String strPlatform = mapCustomized.get(temp[8]);
                if (strPlatform == null) {
                    continue;
                }

                String campaign_id = resultSet2.getString(6);
                String adgroup_id = resultSet2.getString(8);
                String ad_id = resultSet2.getString(10);
                // The tracker is a hash of platform, campaign, adgroup and ad ids joined by "-".
                // Reruns therefore produce the same tracker for the same combination.
                String tracker = StringUtil.md5(strPlatform + "-" + campaign_id + "-" + adgroup_id + "-" + ad_id);
                int type = 2;//1：自投，2：external
                // Campaign names containing "自投" are marked self-served (1). All others are
                // external (2).
                if (campaign_name.contains("自投")) {
                    type = 1;
                }
                psAutoInsert.setString(1, resultSet2.getString(1)); //logday
                psAutoInsert.setString(2, timeZoneOffset); //timezone
                psAutoInsert.setString(3, tracker);
                // Here campaign_platform, media and account_id come straight from the insight row
                // instead of being derived as in the first loop.
                psAutoInsert.setInt(4, resultSet2.getInt(2));
                psAutoInsert.setString(5, resultSet2.getString(3));
                psAutoInsert.setString(6, resultSet2.getString(4));
                psAutoInsert.setString(7, strPlatform);
                psAutoInsert.setString(8, campaign_name);
                psAutoInsert.setString(9, campaign_id);
                psAutoInsert.setString(10, resultSet2.getString(7));
                psAutoInsert.setString(11, adgroup_id);
                psAutoInsert.setString(12, resultSet2.getString(9));
                psAutoInsert.setString(13, ad_id);
                psAutoInsert.setInt(14, type);
                psAutoInsert.addBatch();
            }
            psAutoInsert.executeBatch();
            psAutoInsert.getConnection().commit();

            //数据备份
            String sqlBack = "select tracker, campaign_platform, media,account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, logday from adv_config where " + backFill + " timezone = " + timeZoneOffset + " order by logday, timezone";
            psInsert = this.getMysqlStatement(sqlBack);
            resultSet = psInsert.executeQuery();
            //mysql数据导入大数据表
            int count = 0;
            // A fresh big-data statement is used for the write-back.
            reportStatement = this.getBigDataStatement(destType);
            StringBuilder sbBackFill = new StringBuilder();
            String day2 = "";
            boolean overwritten = false;
            // An empty backFill rewrites the whole timezone partition. The first statement uses
            // "overwrite" and every later one uses "into", so the partition ends up holding
            // exactly the rows read here.
            if (backFill.equals("")) {
                while (resultSet.next()) {
                    resultSet.getString(1);
                    String logday = resultSet.getString(13);
                    // Rows arrive ordered by logday, so a batch is flushed only on a day boundary
                    // and only after at least 3000 rows; a single day's rows never split across
                    // two insert statements.
                    if (count >= 3000 && !day2.equals(logday)) {
                        // Example: 7500 rows over three days of 2500 each. At the first row of day
                        // two the count is 2500, so nothing is flushed. At the first row of day
                        // three the count is 5000, so those 5000 rows are written with overwrite.
                        // The final 2500 rows are written after the loop with into.
                        reportStatement.executeUpdate("insert " + (overwritten ? "into" : "overwrite") + " table adv_config (tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id,delivery_mode,dt) partition(timezone=" + timeZoneOffset + ") values " + sbBackFill.substring(0, sbBackFill.length() - 1));
                        overwritten = true;
                        count = 0;
                        sbBackFill = new StringBuilder();
                    }
                    day2 = logday;
                    // A null timezone yields 13 values, ending with logday as dt, and the timezone
                    // goes in the partition clause instead.
                    getInsertValueData(sbBackFill, resultSet, null);
                    count++;
                }
                // If no rows were read at all, no statement runs and the partition keeps its
                // earlier content.
                if (count > 0) {
                    reportStatement.executeUpdate("insert " + (overwritten ? "into" : "overwrite") + " table adv_config(tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode,dt) partition(timezone=" + timeZoneOffset + ") values " + sbBackFill.substring(0, sbBackFill.length() - 1));
                }
            } else {
                //只对补充情况
                while (resultSet.next()) {
                    // Passing the timezone yields 14 values, matching the adv_config_kudu column
                    // list that ends with timezone.
                    getInsertValueData(sbBackFill, resultSet, timeZoneOffset);
                }
                if (sbBackFill.length() > 0) {
                    // Every backfill row goes in one upsert, sent through statement type "3"
                    // whatever destType is.
                    String str = "upsert into adv_config_kudu (tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, dt, timezone) values " + sbBackFill.substring(0, sbBackFill.length() - 1);
                    Statement stat = this.getBigDataStatement("3");
                    stat.execute(str);
                    stat.close();
                }
            }
        } finally {
            closeAllConnection(psInsert, reportStatement, resultSet);
            closeAllConnection(psInsight, psAutoInsert, resultSet);
            closeAllConnection(psInsights, insightsRs, resultSet2);
        }
    }

    private static void checkTimeZoneOffset(String timeZoneOffset) {
        // Accepts an optional sign, digits and an optional fraction, such as "8", "-3" or "+5.5".
        // It rejects null, "", ".5" and "UTC+8".
        if (timeZoneOffset == null || !timeZoneOffset.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("invalid timezone: " + timeZoneOffset);
        }
    }

    /**
     * Appends "(v1,...,v13)," and callers strip the final comma with substring. Column 12 is
     * written as an unquoted int. Other columns become quoted strings, and null or empty becomes
     * ''.
     */
    private void getInsertValueData(StringBuilder stringBuilder, ResultSet resultSet, String timezone) throws SQLException {
        /**
         0 tracker,
         1 campaign_platform, 2 media,3 account_id
         4 networkname, 5 campaignname, 6 campaign_id
         7 adgroup, 8 adgroup_id, 9 creativename
         10 creative_id, 11 delivery_mode, 12 logday
         */
        stringBuilder.append("(");
        for (int i = 1; i < 14; i++) {
            if (i == 12) {
                stringBuilder.append(resultSet.getInt(i)).append(",");
            } else {
                String tem = resultSet.getString(i);
                if (i == 13) {
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // before a quote is not doubled again. For example, ab'c becomes 'ab\'c'.
                    stringBuilder.append(tem != null && !"".equals(tem) ? "'" + tem.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'" : "''");
                    if (timezone != null) {
                        // The timezone is appended unquoted after logday, which is why it must
                        // pass checkTimeZoneOffset.
                        stringBuilder.append(",").append(timezone);
                    }
                } else {
                    stringBuilder.append(tem != null && !"".equals(tem) ? "'" + tem.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'," : "'',");
                }
            }
        }
        stringBuilder.append("),");
    }

    public static void main(String[] args) throws Exception {
        // Expects a day, destType and timezone offset. Any other argument count, or a day that
        // DateUtil.getDay cannot parse, ends without doing anything.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) == null) {
                return;
            }
            AdvTrackerConfigAggregateNew object = new AdvTrackerConfigAggregateNew();
            object.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
