/*
 * Refreshes the tracker configuration for one day and timezone in the MySQL adv_config table and
 * mirrors it into a big-data adv_config table through a multi-row upsert. selectAndInsertMysql
 * queries the newest event per tracker for the day, deletes that day's MySQL rows, then batches a
 * fixed tracker '1' row plus one row per tracker whose media, platform code and missing ids are
 * derived from names, with account ids looked up from adv_common_insights. Each row is also
 * appended to a values string by getInsertValueData, which upsertKudu sends after the commit.
 * computeAdvCommonInsight then adds insights campaigns that adv_config still lacks, reusing the
 * same insert SQL.
 */
package com.fennolor.bi.computev3.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.enums.AdvCampaignEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeAdvTrackerConfigAggregateNew extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    //day为每天的日期，格式为YYYY-MM-DD，timezone所在时区
    @Override
    public void selectAndInsertMysql (String day, String statementId, String timezone)
            throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlPs = null;
        PreparedStatement distinctPsql = null;
        PreparedStatement commonPs = null;
        Statement bigDataStatement = null;
        PreparedStatement commonPre = null;
        ResultSet bigDataResult = null;
        ResultSet distinctResult = null;
        ResultSet commonResult = null;

        try {
            bigDataStatement = getBigDataStatement(statementId);

            StringBuilder sb = new StringBuilder();
            // The window is one local day: eventtime from the day's first to last second in
            // timezone, while the dt bounds from offsets -1 and 1 only limit which partitions are
            // scanned.
            String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
            String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
            long startTimeStamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            //每个tracker取当天最新的一条记录
            sb.append("with tmp as (");
            // Reattribution events are unioned in, so a tracker whose newest event that day is a
            // reattribution takes its config from that event.
            sb.append("select eventtime, tracker, networkname, campaignname, campaignid,");
            sb.append(" adgroup, adgroupid, creativename, creativeid, siteid from adevent_view");
            sb.append(" where dt >= " + replaceData(dayBefore) + " and dt <= " + replaceData(dayAfter) + " and eventtime >= ");
            sb.append(startTimeStamp + " and eventtime <= " + endTimeStamp);
            sb.append(" union all");
            sb.append(" select eventtime, tracker, networkname, campaignname, campaignid,");
            sb.append(" adgroup, adgroupid, creativename, creativeid, siteid from adreattribution");
            sb.append(" where dt >= " + replaceData(dayBefore) + " and dt <= " + replaceData(dayAfter) + " and eventtime >= ");
            sb.append(startTimeStamp + " and eventtime <= " + endTimeStamp  + ")");
            // The day is emitted as a quoted literal in column 1, which the loop binds to logday;
            // when two events of a tracker share the newest eventtime, row_number keeps either
            // one.
            sb.append("select " + replaceData(day) + ", tracker, networkname, campaignname, campaignid,");
            sb.append(" adgroup, adgroupid, creativename, creativeid, siteid");
            sb.append(" from (select eventtime, tracker, networkname, campaignname, campaignid,");
            sb.append(" adgroup, adgroupid, creativename, creativeid, siteid,");
            sb.append(" row_number() over (partition by tracker order by eventtime desc) as rn");
            sb.append(" from tmp)a where a.rn = 1");

            bigDataResult = bigDataStatement.executeQuery(sb.toString());

            //这儿具备幂等性，先delete之前已经存在的数据，然后再进行插入
            String sql = "insert into adv_config(logday,timezone,tracker,campaign_platform,media,account_id,networkname," +
                    "campaignname,campaign_id,adgroup,adgroup_id,creativename,creative_id,siteid)" +
                    " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)" +
                    " on duplicate key update campaign_platform=values(campaign_platform)," +
                    "media=values(media),account_id=values(account_id),networkname=values(networkname),"+
                    "campaignname=values(campaignname),campaign_id=values(campaign_id),adgroup=values(adgroup),"+
                    "adgroup_id=values(adgroup_id),creativename=values(creativename),creative_id=values(creative_id),siteid=values(siteid)";
            // On a duplicate key every column except logday, timezone and tracker is overwritten,
            // so writing a row again updates it instead of failing.
            insertMysqlPs = getMysqlStatement(sql);
            // The day's rows for this timezone are removed before any insert, so trackers not seen
            // that day disappear; this statement is closed in its own finally because the outer
            // one does not hold it.
            PreparedStatement deleteMysqlPs = getMysqlStatement("delete from adv_config where logday = ? and timezone = ?");
            try {
                deleteMysqlPs.setString(1, day);
                deleteMysqlPs.setString(2, timezone);
                deleteMysqlPs.executeUpdate();
            } finally {
                deleteMysqlPs.close();
            }

            // Maps campaign_id to account_id over all insights rows; when a campaign id appears
            // with several account ids, the last row read wins.
            distinctPsql = getMysqlStatement("select distinct account_id, campaign_id from adv_common_insights");
            distinctResult = distinctPsql.executeQuery();
            Map<String, String> hashMap = new HashMap<>();
            while (distinctResult.next()) {
                hashMap.put(distinctResult.getString(2),distinctResult.getString(1));
            }

            // This fixed row is batched before any tracker: tracker "1", campaign_platform "9",
            // networkname "无归因" and every other column empty. Tracker '1' is the value the device
            // attribution query writes when a device has no ad match.
            insertMysqlPs.setString(1, day);
            insertMysqlPs.setString(2, timezone);
            insertMysqlPs.setString(3, "1");
            insertMysqlPs.setString(4, "9");
            insertMysqlPs.setString(5, "");
            insertMysqlPs.setString(6, "");
            insertMysqlPs.setString(7, "无归因");
            insertMysqlPs.setString(8, "");
            insertMysqlPs.setString(9, "");
            insertMysqlPs.setString(10, "");
            insertMysqlPs.setString(11, "");
            insertMysqlPs.setString(12, "");
            insertMysqlPs.setString(13, "");
            insertMysqlPs.setString(14, "");
            insertMysqlPs.addBatch();

            StringBuilder updateSb = new StringBuilder();
            // The same fixed row goes into the kudu values with delivery mode 1.
            getInsertValueData(updateSb, "1", "", "", "", "无归因", "", "", "", "", "", "", "", 1, day, timezone);

            while (bigDataResult.next()) {
                insertMysqlPs.setString(1, bigDataResult.getString(1));
                insertMysqlPs.setString(2, timezone);
                String tracker = bigDataResult.getString(2);
                insertMysqlPs.setString(3, tracker);

                String networkname = StringUtil.filterEmoji(bigDataResult.getString(3), null);
                String media = "";
                // Checks run in order and the first match wins, on the lowercased name except for
                // the exact "Unattributed". For example "Instagram Installs" gives facebook,
                // "Google Ads UAC" gives google and "tt_spring" gives tiktok; a name matching none
                // keeps an empty media.
                if (networkname.toLowerCase().contains("facebook") || networkname.toLowerCase().contains("instagram") || networkname.equals("Unattributed")) {
                    media = "facebook";
                } else if (networkname.toLowerCase().contains("adwords") || networkname.toLowerCase().contains("google ads")) {
                    media = "google";
                } else if (networkname.toLowerCase().contains("twitter")) {
                    media = "twitter";
                } else if (networkname.toLowerCase().startsWith("tt_") || networkname.toLowerCase().startsWith("bytedance")) {
                    media = "tiktok";
                } else if (networkname.toLowerCase().contains("apple search ads")) {
                    media = "asa";
                }
                insertMysqlPs.setString(5, media);
                insertMysqlPs.setString(7, networkname);
                //campaign_platform  9:未知  2:ios  3:android
                String campaign = StringUtil.filterEmoji(bigDataResult.getString(4), null);
                String campaignId = bigDataResult.getString(5);
                if (StringUtil.isEmpty(campaignId)) {
                    // When the campaign ID is blank, it is taken from the text between the last
                    // "(" and the last ")" of the name. For example, "Spring_ios (12345)" gives
                    // "12345". With no brackets the whole name is used. If the last ")" comes
                    // before the last "(", the whole name is used as well.
                    if (campaign.lastIndexOf("(") != -1 && campaign.lastIndexOf(")") > campaign.lastIndexOf("(")) {
                        campaignId = campaign.substring(campaign.lastIndexOf("(") + 1, campaign.lastIndexOf(")"));
                    } else {
                        campaignId = campaign;
                    }
                }
                // The lookup uses the possibly derived id, so an id parsed from a name such as
                // "Spring_ios (12345)" still finds its account; no match gives an empty string.
                String accountId = hashMap.get(campaignId) == null ? "" : hashMap.get(campaignId);

                insertMysqlPs.setString(6, accountId);
                // Tests run on the lowercased name and ios is checked first: "Spring_iOS (1)"
                // gives 2, "Spring-Android" gives 3 because "-and" starts "-android", and a name
                // with both markers gives 2.
                String campaignPlatform = "9";
                if (campaign.toLowerCase().contains("-ios") || campaign.toLowerCase().contains("_ios")) {
                    campaignPlatform = "2";
                } else if (campaign.toLowerCase().contains("-and") || campaign.toLowerCase().contains("_and")) {
                    campaignPlatform = "3";
                }
                insertMysqlPs.setString(4,campaignPlatform);
                insertMysqlPs.setString(8, campaign);
                insertMysqlPs.setString(9, campaignId);
                String adgroup = StringUtil.filterEmoji(bigDataResult.getString(6), null);
                String adGroupId = bigDataResult.getString(7);
                // Same bracket rule as for the campaign id: "Group A (77)" gives "77".
                if (StringUtil.isEmpty(adGroupId)) {
                    if (adgroup.lastIndexOf("(") != -1 && adgroup.lastIndexOf(")") > adgroup.lastIndexOf("(")) {
                        adGroupId = adgroup.substring(adgroup.lastIndexOf("(") + 1, adgroup.lastIndexOf(")"));
                    } else {
                        adGroupId = adgroup;
                    }
                }
                insertMysqlPs.setString(10, adgroup);
                insertMysqlPs.setString(11, adGroupId);
                String creativeName = StringUtil.filterEmoji(bigDataResult.getString(8), null);
                String creativeId = bigDataResult.getString(9);

                // Same rule for creatives; a creative with neither id nor brackets uses its full
                // name as id.
                if (StringUtil.isEmpty(creativeId)) {
                    if (creativeName.lastIndexOf("(") != -1 && creativeName.lastIndexOf(")") > creativeName.lastIndexOf("(")) {
                        creativeId = creativeName.substring(creativeName.lastIndexOf("(") + 1, creativeName.lastIndexOf(")"));
                    } else {
                        creativeId = creativeName;
                    }
                }
                insertMysqlPs.setString(12, creativeName);
                insertMysqlPs.setString(13, creativeId);
                // siteid is written as read, with no fallback.
                String siteId = bigDataResult.getString(10);
                insertMysqlPs.setString(14, siteId);
                insertMysqlPs.addBatch();

                // The kudu values get the same derived fields with delivery mode fixed at 1,
                // whereas computeAdvCommonInsight chooses 1 or 2 from the campaign name.
                getInsertValueData(updateSb, tracker, campaignPlatform, media, accountId, networkname, campaign, campaignId, adgroup, adGroupId, creativeName, creativeId,
                        siteId, 1, day, timezone);

            }
            // The whole day goes in one batch and is committed explicitly; computeAdvCommonInsight
            // runs after this commit because it finds missing campaigns by joining against
            // adv_config.
            insertMysqlPs.executeBatch();
            insertMysqlPs.getConnection().commit();
            //所有的都更新完了之后，再将数据插入到kudu中去
            upsertKudu(updateSb.toString());

            //补充小时表中有但adv_config中没有的campaign
            computeAdvCommonInsight(commonPs, commonResult, commonPre, sql, day, timezone);
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertMysqlPs, bigDataStatement, bigDataResult);
            closeAllConnection(commonPre, commonPs, bigDataResult);
            closeAllConnection(distinctPsql, distinctResult, commonResult);
        }
    }

    /**
     * Reads the day's insights rows whose campaign_id matches no adv_config row of any day or
     * timezone, inserts each as a tracker with the SQL passed in as sql, then upserts the same
     * rows into kudu. A row is skipped when its media code has no entry in
     * AdvCampaignEnum.getMap().
     */
    public void computeAdvCommonInsight(PreparedStatement commonPs, ResultSet commonResult, PreparedStatement commonPre,
                                        String sql, String day, String timezone) throws Exception {
        //取小时表中campaign_id在adv_config里不存在的数据
        Map<String, String> map = AdvCampaignEnum.getMap();
        StringBuilder updateSb = new StringBuilder();
        ResultSet resultSet = getMysqlReadStatement("select distinct a.day, a.platform, a.media, case when (b.account_id is not null and b.account_id != '') then b.account_id else a.account_id end, " +
                "a.campaign_name, a.campaign_id, a.adgroup_name, a.adgroup_id, a.ad_name, a.ad_id from " +
                "(select distinct day, platform, media, campaign_name, campaign_id, adgroup_name, account_id, adgroup_id, ad_name, ad_id from adv_common_insights where day = " + replaceData(day) + ") a " +
                "left join (select distinct campaign_id, account_id from adv_config) b on " +
                "a.campaign_id = b.campaign_id where b.campaign_id is null").executeQuery();
        // sql is the insert with on-duplicate update from selectAndInsertMysql, so a rerun updates
        // these rows rather than failing on the key.
        PreparedStatement preparedStatement = getMysqlStatement(sql);
        while (resultSet.next()) {
            String commonDay = resultSet.getString(1);

            String platform = resultSet.getString(2);
            String mediaId = resultSet.getString(3);
            String commonAccountId = resultSet.getString(4);
            // Column 3 is used twice: raw as mediaId for the media column, and mapped as media for
            // networkname and the tracker hash.
            String media = map.get(resultSet.getString(3));
            String campaign = resultSet.getString(5);
            String commonCampaignId = resultSet.getString(6);
            String commonAdgroup = resultSet.getString(7);
            String commonAdgroupId = resultSet.getString(8);
            String commonAdName = resultSet.getString(9);
            String commonAdId = resultSet.getString(10);
            if (media == null) {
                continue;
            }

            // The tracker is the md5 of media and the campaign, adgroup and ad ids joined by "-",
            // so one combination yields the same tracker on every run; media x with ids 1, 2 and 3
            // hashes the string "x-1-2-3".
            String tracker = StringUtil.md5(media + "-" + commonCampaignId + "-" + commonAdgroupId + "-" + commonAdId);
            // Campaign names containing "自投" get delivery mode 1 and all others 2; the mode
            // reaches kudu only, since the MySQL insert has no such column.
            int deliveryMode = 2;
            if (campaign.contains("自投")) {
                deliveryMode = 1;
            }

            preparedStatement.setString(1, commonDay);
            preparedStatement.setString(2, timezone);
            preparedStatement.setString(3, tracker);
            // Parameter 4 is campaign_platform, taken directly from the insights platform instead
            // of parsed from the campaign name.
            preparedStatement.setString(4, platform);
            preparedStatement.setString(5, mediaId);
            preparedStatement.setString(6, commonAccountId);
            preparedStatement.setString(7, media);
            preparedStatement.setString(8, campaign);
            preparedStatement.setString(9, commonCampaignId);
            preparedStatement.setString(10, commonAdgroup);
            preparedStatement.setString(11, commonAdgroupId);
            preparedStatement.setString(12, commonAdName);
            preparedStatement.setString(13, commonAdId);
            // Parameter 14 is siteid, as in selectAndInsertMysql; insights rows have none.
            preparedStatement.setString(14, "");
            preparedStatement.addBatch();
            //插入kudu
            getInsertValueData(updateSb, tracker, platform, mediaId, commonAccountId, media, campaign, commonCampaignId, commonAdgroup, commonAdgroupId,
                    commonAdName, commonAdId, "", deliveryMode, commonDay, timezone);
        }
        // An empty result still runs an empty batch and commit, while upsertKudu skips the empty
        // values string.
        preparedStatement.executeBatch();
        preparedStatement.getConnection().commit();
        upsertKudu(updateSb.toString());
    }

    /**
     * Sends the tuples collected by getInsertValueData as one upsert; the trailing comma the last
     * tuple leaves is cut here, and an empty string sends nothing. The column list must follow the
     * order getInsertValueData writes.
     */
    private void upsertKudu(String values) throws Exception {
        if (values.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("upsert into adv_config (tracker, campaign_platform, media, account_id, networkname,");
            sb.append(" campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id,");
            sb.append(" siteid, delivery_mode, dt, timezone) values ");
            sb.append(values.substring(0, values.length() - 1));
            Statement statement = getBigDataStatement("3");
            statement.execute(sb.toString());
            statement.close();
        }
    }

    /**
     * Appends one tuple followed by a comma. String fields are quoted through replaceData, while
     * deliveryMode and timezone go in unquoted, so timezone must already be a valid SQL literal.
     */
    private void getInsertValueData(StringBuilder sb, String tracker, String campaignPlatform, String media, String accountId, String networkname,
                                    String campaignname, String campaignId, String adgroup, String adgroupId, String creativename, String creativeId,
                                    String siteid, Integer deliveryMode, String logday, String timezone) {
        sb.append("(");
        sb.append(replaceData(tracker)).append(",");
        sb.append(replaceData(campaignPlatform)).append(",");
        sb.append(replaceData(media)).append(",");
        sb.append(replaceData(accountId)).append(",");
        sb.append(replaceData(networkname)).append(",");
        sb.append(replaceData(campaignname)).append(",");
        sb.append(replaceData(campaignId)).append(",");
        sb.append(replaceData(adgroup)).append(",");
        sb.append(replaceData(adgroupId)).append(",");
        sb.append(replaceData(creativename)).append(",");
        sb.append(replaceData(creativeId)).append(",");
        sb.append(replaceData(siteid)).append(",");
        sb.append(deliveryMode).append(",");
        sb.append(replaceData(logday)).append(",");
        sb.append(timezone);
        sb.append("),");
    }

    /**
     * Null and empty both become two single quotes. Otherwise backslashes are doubled first and
     * quotes then get a backslash, so O'Neil becomes 'O\'Neil' and a\b becomes 'a\\b'; in the
     * other order the backslash added for a quote would be doubled too.
     */
    private String replaceData(String match) {
        return (match == null || "".equals(match)) ? "''" :
                "\'" + (match.replaceAll("\\\\", "\\\\\\\\")).replaceAll("'", "\\\\'") + "\'";
    }

    public static void main(String[] args) throws Exception {
        // Exits without doing anything unless given exactly day, statement id and timezone with a
        // day DateUtil.getDay can read.
        if (3 != args.length || null == DateUtil.getDay(args[0])) {
            return;
        }
        RealtimeAdvTrackerConfigAggregateNew app = new RealtimeAdvTrackerConfigAggregateNew();
        app.selectAndInsertMysql(args[0],args[1], args[2]);
    }


}
