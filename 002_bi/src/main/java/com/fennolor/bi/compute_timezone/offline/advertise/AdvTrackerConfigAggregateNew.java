/*
 * Builds one day's ad configuration for one timezone in MySQL adv_config and upserts the same rows
 * into a big-data adv_config table. Tracker rows are the latest event per tracker in adevent and
 * adreattribution. Each is given a media name from networkname, an account id looked up by
 * campaign id in adv_common_insights, a campaign platform code, and ids taken from columns or from
 * bracketed names. valueSb gathers each row as SQL tuple text while the MySQL batch is built, and
 * is upserted only after the MySQL commit. computeAdvCommonInsight then adds trackers for insight
 * campaigns that adv_config still lacks, in both stores.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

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

/**
 * @Description :广告配置管理
 */
public class AdvTrackerConfigAggregateNew extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * @param day, statement, timezone
     */
    @Override
    public void selectAndInsertMysql(String day, String statement, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statement, timezone);
        TimeUtil stopwatch = new TimeUtil();
        PreparedStatement replaceStmt = null, countStatement = null, countReplaceStmt = null, pstmt = null;
        Statement bigDataStatement = null;
        ResultSet rs = null, accountIdResultSet = null, countResultSet = null;
        try {
            bigDataStatement = getBigDataStatement(statement);
            //按时区取指定天内的事件数据
            StringBuilder sb = new StringBuilder();
            // The dt range from offsets -1 and 1 widens the partition scan; eventtime between
            // local midnight and 23:59:59 of day in the timezone does the exact cut.
            String startDt = DateUtil.getFewDaysAgoString(day, -1);
            String endDt = DateUtil.getFewDaysAgoString(day, 1);
            long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

            // Keeps the newest-eventtime row per tracker over both tables. Besides the names it
            // carries the campaign, adgroup and creative ids and siteid, with day as the first
            // column.
            sb.append("with tmp as (")
                    .append("select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, siteid from adevent ")
                    .append("where dt >= '").append(startDt).append("' and dt <= '").append(endDt).append("' ")
                    .append("and eventtime >= ").append(beginTime).append(" and eventtime <= ").append(endTime)
                    .append(" union all ")
                    .append("select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, siteid from adreattribution ")
                    .append("where dt >= '").append(startDt).append("' and dt <= '").append(endDt).append("' ")
                    .append("and eventtime >= ").append(beginTime).append(" and eventtime <= ").append(endTime)
                    .append(")")
                    .append("select '").append(day).append("', tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, siteid ")
                    .append("from (")
                    .append("select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, siteid, row_number() over (partition by tracker order by eventtime desc) as rn ")
                    .append("from tmp")
                    .append(")a where a.rn = 1");
            rs = bigDataStatement.executeQuery(sb.toString());

            String replaceSql = "insert into adv_config(logday,timezone,tracker,campaign_platform,media,account_id,networkname,campaignname,campaign_id,adgroup,adgroup_id,creativename,creative_id,siteid)" +
                    " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?) on duplicate key update campaign_platform=values(campaign_platform),media=values(media),account_id=values(account_id),networkname=values(networkname),campaignname=values(campaignname),campaign_id=values(campaign_id)" +
                    ",adgroup=values(adgroup),adgroup_id=values(adgroup_id),creativename=values(creativename),creative_id=values(creative_id),siteid=values(siteid)";
            replaceStmt = getMysqlStatement(replaceSql);
            // Queued ahead of the inserts so the day and timezone slice is cleared before it is
            // refilled.
            replaceStmt.addBatch("delete from adv_config where logday = '" + day + "' and timezone = " + timezone);

            // Loaded once before the loop, so each row costs a map lookup rather than a query. The
            // map is keyed by campaign_id; when one campaign id comes with several account ids,
            // the last one read wins.
            countStatement = getMysqlStatement("select distinct account_id, campaign_id from adv_common_insights");
            accountIdResultSet = countStatement.executeQuery();
            Map<String,String> accountCampaignIdToAccountIdMap = new HashMap<>();
            while(accountIdResultSet.next()){
                accountCampaignIdToAccountIdMap.put(accountIdResultSet.getString(2),accountIdResultSet.getString(1));
            }
            //无归因的默认数据
            replaceStmt.setString(1, day);
            replaceStmt.setString(2, timezone);
            replaceStmt.setString(3, "1");
            replaceStmt.setString(4, "9");
            replaceStmt.setString(5, "");
            replaceStmt.setString(6, "");
            replaceStmt.setString(7, "无归因");
            replaceStmt.setString(8, "");
            replaceStmt.setString(9, "");
            replaceStmt.setString(10, "");
            replaceStmt.setString(11, "");
            replaceStmt.setString(12, "");
            replaceStmt.setString(13, "");
            replaceStmt.setString(14, "");
            replaceStmt.addBatch();
            StringBuilder valueSb = new StringBuilder();
            // The placeholder is also queued for the big-data upsert, with delivery_mode 1 and the
            // given day and timezone.
            getInsertValueData(valueSb,"1","","","","无归因","","","","","","","",1,day,timezone);

            while (rs.next()) {
                replaceStmt.setString(1, rs.getString(1));
                replaceStmt.setString(2, timezone);
                String tracker = rs.getString(2);
                replaceStmt.setString(3, tracker);
                String networkName = StringUtil.filterEmoji(rs.getString(3), null);
                //通过networkname判断平台
                String platform = "";
                if (networkName.toLowerCase().contains("facebook") || networkName.toLowerCase().contains("instagram") || networkName.equals("Unattributed")) {
                    platform = "facebook";
                } else if (networkName.toLowerCase().contains("adwords") || networkName.toLowerCase().contains("google ads")) {
                    platform = "google";
                } else if (networkName.toLowerCase().contains("twitter")) {
                    platform = "twitter";
                } else if (networkName.toLowerCase().startsWith("tt_") || networkName.toLowerCase().startsWith("bytedance")) {
                    platform = "tiktok";
                } else if (networkName.toLowerCase().contains("apple search ads")) {
                    platform = "asa";
                }
                // media goes to placeholder 5; the campaign_platform code is computed below and
                // bound to placeholder 4.
                replaceStmt.setString(5, platform);
                replaceStmt.setString(7, networkName);
                String campaignNamePlatform = StringUtil.filterEmoji(rs.getString(4), null);
                // The event's campaignid is kept when present. Only when StringUtil.isEmpty
                // reports it empty is it cut from the last bracketed part of the name: "Promo_and
                // (987)" gives "987", and without well-formed brackets the whole name is used.
                String campaignIdSub = rs.getString(5);
                if(StringUtil.isEmpty(campaignIdSub)) {
                    if (campaignNamePlatform.lastIndexOf("(") != -1 && campaignNamePlatform.lastIndexOf(")") > campaignNamePlatform.lastIndexOf("(")) {
                        campaignIdSub = campaignNamePlatform.substring(campaignNamePlatform.lastIndexOf("(") + 1, campaignNamePlatform.lastIndexOf(")"));
                    } else {
                        campaignIdSub = campaignNamePlatform;
                    }
                }
                // The lookup uses the resolved campaign id, so an id cut from the name can still
                // match; no match gives "".
                String accountId = accountCampaignIdToAccountIdMap.get(campaignIdSub) == null ? "" : accountCampaignIdToAccountIdMap.get(campaignIdSub);
                replaceStmt.setString(6, accountId);
                //-ios/-and判断平台
                String campaign_platform = "9";
                // iOS markers are checked first, so a name with both markers gets "2"; "-and" or
                // "_and" gives "3", and anything else gives "9".
                if (campaignNamePlatform.toLowerCase().contains("-ios") || campaignNamePlatform.toLowerCase().contains("_ios")) {
                    campaign_platform = "2";
                } else if (campaignNamePlatform.toLowerCase().contains("-and") || campaignNamePlatform.toLowerCase().contains("_and")) {
                    campaign_platform = "3";
                }
                replaceStmt.setString(4, campaign_platform);
                replaceStmt.setString(8, campaignNamePlatform);
                replaceStmt.setString(9, campaignIdSub);
                //根据括号截取出adId
                String adNamePlatform = StringUtil.filterEmoji(rs.getString(6), null);
                // The adgroup and creative ids follow the same rule: the event column if it is
                // non-empty, else the bracketed part of the name or the whole name.
                String adIdSub = rs.getString(7);
                if(StringUtil.isEmpty(adIdSub)) {
                    if (adNamePlatform.lastIndexOf("(") != -1 && adNamePlatform.lastIndexOf(")") > adNamePlatform.lastIndexOf("(")) {
                        adIdSub = adNamePlatform.substring(adNamePlatform.lastIndexOf("(") + 1, adNamePlatform.lastIndexOf(")"));
                    } else {
                        adIdSub = adNamePlatform;
                    }
                }
                replaceStmt.setString(10, adNamePlatform);
                replaceStmt.setString(11, adIdSub);
                String creativeNamePlatform = StringUtil.filterEmoji(rs.getString(8), null);
                String creativeIdSub = rs.getString(9);
                if (StringUtil.isEmpty(creativeIdSub)) {
                    if (creativeNamePlatform.lastIndexOf("(") != -1 && creativeNamePlatform.lastIndexOf(")") > creativeNamePlatform.lastIndexOf("(")) {
                        creativeIdSub = creativeNamePlatform.substring(creativeNamePlatform.lastIndexOf("(") + 1, creativeNamePlatform.lastIndexOf(")"));
                    } else {
                        creativeIdSub = creativeNamePlatform;
                    }
                }
                replaceStmt.setString(12, creativeNamePlatform);
                replaceStmt.setString(13, creativeIdSub);
                String siteid = rs.getString(10);
                replaceStmt.setString(14,siteid);
                replaceStmt.addBatch();
                // Every MySQL row gets a matching valueSb tuple with delivery_mode 1, so both
                // stores receive the same trackers.
                getInsertValueData(valueSb,tracker,campaign_platform,platform,accountId,networkName,campaignNamePlatform,campaignIdSub,adNamePlatform,adIdSub,creativeNamePlatform,creativeIdSub,siteid,1,day,timezone);
            }

            // The commit comes before the upsert and before computeAdvCommonInsight, whose left
            // join against adv_config must already see this run's campaigns so that it skips them.
            replaceStmt.executeBatch();
            replaceStmt.getConnection().commit();

            //计算完成后 upsert进kudu中
            upsertKudu(valueSb.toString());

            //将adv_common_insights中尚未配置的广告数据写入广告配置表
            computeAdvCommonInsight(countReplaceStmt,countResultSet,pstmt,replaceSql,day,timezone);
            LOGGER.info("end, useTime={}", stopwatch.getTimeAndReset());
        } finally {
            closeAllConnection(replaceStmt, bigDataStatement, rs);
            closeAllConnection(pstmt, countReplaceStmt, rs);
            closeAllConnection(countStatement, accountIdResultSet, countResultSet);
        }
    }

    /**
     * 将 ADV_COMMON_INSIGHTS中配置的数据插入到 ADV_CONFIG 里面
     *
     * @param selectStatement
     * @param rs
     * @param replaceStmt
     * @param replaceSql
     * @param day
     * @param time_zone
     */
    public void computeAdvCommonInsight(PreparedStatement selectStatement, ResultSet rs, PreparedStatement replaceStmt, String replaceSql, String day, String time_zone) throws Exception {
        // Maps insight media names to the network names written as networkname; rows whose media
        // has no entry are skipped below.
        Map<String, String> advMediaEnum = AdvCampaignEnum.getMap();
        StringBuilder valueSb = new StringBuilder();
        // Takes distinct insight rows for day whose campaign_id has no row in adv_config for any
        // day or timezone. The left join with "b.campaign_id is null" keeps only those rows.
        String selectSql = "select distinct a.day, a.platform, a.media, case when (b.account_id is not null and b.account_id != '') then b.account_id else a.account_id end, a.campaign_name, a.campaign_id, a.adgroup_name, a.adgroup_id, a.ad_name, a.ad_id"
                + " from (select distinct day, platform, media, campaign_name, campaign_id, adgroup_name, account_id, adgroup_id, ad_name, ad_id from adv_common_insights where " +
                "day = '" + day + "') a left join (select distinct campaign_id, account_id from adv_config) b on a.campaign_id = b.campaign_id where b.campaign_id is null";

        // Reads through getMysqlReadStatement and writes with the caller's replaceSql, so the bind
        // order matches the main insert.
        ResultSet rs_source = this.getMysqlReadStatement(selectSql).executeQuery();
        PreparedStatement pstmt2 = getMysqlStatement(replaceSql);
        while (rs_source.next()) {
            String rs_day = rs_source.getString(1);
            String rs_platform = rs_source.getString(2);
            String rs_media = rs_source.getString(3);
            String rs_account_id = rs_source.getString(4);
            String rs_campaign_name = rs_source.getString(5);
            String rs_campaign_id = rs_source.getString(6);
            String rs_adgroup_name = rs_source.getString(7);
            String rs_adgroup_id = rs_source.getString(8);
            String rs_ad_name = rs_source.getString(9);
            String rs_ad_id = rs_source.getString(10);
            // Adjust媒体对应的code
            String rs_tracker_networkname = advMediaEnum.get(rs_source.getString(3));
            // 为空，说明未找到对应的媒体名，跳过该tracker数据
            if (rs_tracker_networkname == null) {
                continue;
            }
            // The tracker is the md5 of the network name, campaign id, adgroup id and ad id joined
            // by "-", so the same ad always maps to the same tracker. Network "N" with ids "1",
            // "2" and "3" hashes "N-1-2-3", and a null id enters as the text "null".
            String tracker = StringUtil.md5(rs_tracker_networkname + "-" + rs_campaign_id + "-" + rs_adgroup_id + "-" + rs_ad_id);
            // delivery_mode is 1 when the campaign name contains 自投 and 2 otherwise. It reaches
            // only the big-data upsert, since the MySQL insert has no such column.
            int delivery_mode = 2;
            if (rs_campaign_name.contains("自投")) {
                delivery_mode = 1;
            }
            pstmt2.setString(1, rs_day);
            pstmt2.setString(2, time_zone);
            pstmt2.setString(3, tracker);
            // platform comes straight from the insight row here, not from the name-based code used
            // in the main loop.
            pstmt2.setString(4, rs_platform);
            pstmt2.setString(5, rs_media);
            pstmt2.setString(6, rs_account_id);
            pstmt2.setString(7, rs_tracker_networkname);
            pstmt2.setString(8, rs_campaign_name);
            pstmt2.setString(9, rs_campaign_id);
            pstmt2.setString(10, rs_adgroup_name);
            pstmt2.setString(11, rs_adgroup_id);
            pstmt2.setString(12, rs_ad_name);
            pstmt2.setString(13, rs_ad_id);
            pstmt2.setString(14, "");
            pstmt2.addBatch();
            getInsertValueData(valueSb,tracker,rs_platform, rs_media,rs_account_id,rs_tracker_networkname,rs_campaign_name,rs_campaign_id,rs_adgroup_name,rs_adgroup_id,rs_ad_name,rs_ad_id, "", delivery_mode, rs_day, time_zone);
        }
        // Committed before the upsert, the same order as in the main method.
        pstmt2.executeBatch();
        pstmt2.getConnection().commit();
        //新加入的tracker 都upsert进kudu中
        upsertKudu(valueSb.toString());
    }

    //upsert进kudu中
    private void upsertKudu(String dataStr) throws Exception {
        // An empty string means there are no rows, so nothing is sent. Otherwise the trailing
        // comma left by getInsertValueData is stripped. The statement uses the fixed id "3" rather
        // than the caller's id. Because this is an upsert, rows for other trackers stay in place.
        if (dataStr.length() > 0) {
            String upsertSql = "upsert into adv_config (tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, siteid, delivery_mode, dt, timezone)" +
                    " values " + dataStr.substring(0, dataStr.length() - 1);
            Statement kuduStatement = getBigDataStatement("3");
            kuduStatement.execute(upsertSql);
            kuduStatement.close();
        }
    }

    /**
     * Appends one "(...)," tuple in the upsert's column order: twelve text values passed through
     * replaceData, delivery_mode as a bare number, day quoted and time_zone unquoted. Tracker "t",
     * blank text values, mode 1, day D and zone "8" give "('t','',...,'',1,'D',8),".
     */
    private void getInsertValueData(StringBuilder sb,String tracker, String campaign_platform, String media, String account_id, String networkname, String campaignname, String campaign_id, String adgroup, String adgroup_id,
                                    String creativename, String creative_id, String siteid, Integer delivery_mode, String day, String time_zone) {
        sb.append("(");
        sb.append(replaceData(tracker)).append(",");
        sb.append(replaceData(campaign_platform)).append(",");
        sb.append(replaceData(media)).append(",");
        sb.append(replaceData(account_id)).append(",");
        sb.append(replaceData(networkname)).append(",");
        sb.append(replaceData(campaignname)).append(",");
        sb.append(replaceData(campaign_id)).append(",");
        sb.append(replaceData(adgroup)).append(",");
        sb.append(replaceData(adgroup_id)).append(",");
        sb.append(replaceData(creativename)).append(",");
        sb.append(replaceData(creative_id)).append(",");
        sb.append(replaceData(siteid)).append(",");
        sb.append(delivery_mode).append(",");
        sb.append("'").append(day).append("'").append(",");
        sb.append(time_zone);
        sb.append("),");
    }

    /**
     * null and "" both become ''. Otherwise backslashes are doubled first and quotes escaped
     * second, so it's becomes 'it\'s' and a\b becomes 'a\\b'.
     */
    private String replaceData(String value){
       return value != null && !("".equals(value)) ? "'" + value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'" : "''";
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
                new AdvTrackerConfigAggregateNew().selectAndInsertMysql(args[0], args[1], args[2]);
                return;
            }
        }
    }


}
