/*
 * Splits one day's ad spend across platforms and servers in proportion to attributed installs.
 * Three Hive queries on ad_adv_totalmaccreate, joined with adv_config by tracker, count distinct
 * devices per campaign key: by server, by platform, and in total. A MySQL query on
 * adv_common_insights sums spend per campaign key. Each campaign's spend is then shared out by
 * install ratio. One batch of rows for the day and timezone is written to ad_adv_consume: a grand
 * total, one per platform and one per server.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvConsume extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Day and timezone are pasted into the Hive queries. The spend query filters only on day, so
     * every timezone run shares out the same spend.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        try {
            bigDataStatement = getBigDataStatement(statementId);

            //安装数 大区拆分 c区间：只取campaignname != ''
            Map<String, Map<String, Integer>> createServerMap = new HashMap<>();
            StringBuilder sqlBuilderServer = new StringBuilder();
            // Only installs with a non-empty campaignname are counted, so unattributed installs
            // never receive spend.
            sqlBuilderServer.append("select serverid, media, campaignname, adgroup, creativename, count(distinct deviceid) from ad_adv_totalmaccreate a join adv_config b on a.tracker = b.tracker where a.dt= '" + day + "' and a.timezone = " + timezone + " and campaignname != '' group by serverid, media, campaignname, adgroup, creativename");
            rs = bigDataStatement.executeQuery(sqlBuilderServer.toString());
            while (rs.next()) {
                String media = rs.getString(2);
                String campaignName = "";
                // Campaign keys depend on media. For facebook or tiktok, campaign "C (1)", adgroup
                // "G (2)" and creative "A (3)" give "facebook_C (1)_G (2)_A (3)". For google or
                // twitter the key is only "google_C (1)". Any other media gets the empty key, so
                // all such rows share one bucket.
                if (media.equals("facebook") || media.equals("tiktok")) {
                    campaignName = media + "_" + rs.getString(3) + "_" + rs.getString(4) + "_" + rs.getString(5);
                } else if (media.equals("google") || media.equals("twitter")) {
                    campaignName = media + "_" + rs.getString(3);
                }
                Map<String, Integer> map = createServerMap.get(campaignName);
                if (map == null) {
                    map = new HashMap<>();
                    createServerMap.put(campaignName, map);
                }
                // Several grouped rows can fold into one key, for example two adgroups of one
                // google campaign. Their counts add up: 3 and 5 devices on server "7" give 8.
                Integer v = map.get(rs.getString(1));
                if (v == null) {
                    v = 0;
                }
                map.put(rs.getString(1), v + rs.getInt(6));
            }

            //安装数 平台拆分 c(id)区间：只取campaignname != ''
            Map<String, Map<String, Integer>> createPlatformMap = new HashMap<>();
            StringBuilder sqlBuilderPlatform = new StringBuilder();
            // Same grouping as above but keyed by platform. These counts drive the platform shares
            // and the grand total.
            sqlBuilderPlatform.append("select platform, media, campaignname, adgroup, creativename, count(distinct deviceid) from ad_adv_totalmaccreate a join adv_config b on a.tracker = b.tracker where a.dt= '" + day + "' and a.timezone = " + timezone + " and campaignname != '' group by platform, media, campaignname, adgroup, creativename");
            rs = bigDataStatement.executeQuery(sqlBuilderPlatform.toString());
            while (rs.next()) {
                String media = rs.getString(2);
                String campaignName = "";
                if (media.equals("facebook") || media.equals("tiktok")) {
                    campaignName = media + "_" + rs.getString(3) + "_" + rs.getString(4) + "_" + rs.getString(5);
                } else if (media.equals("google") || media.equals("twitter")) {
                    campaignName = media + "_" + rs.getString(3);
                }
                Map<String, Integer> map = createPlatformMap.get(campaignName);
                if (map == null) {
                    map = new HashMap<>();
                    createPlatformMap.put(campaignName, map);
                }
                Integer v = map.get(rs.getString(1));
                if (v == null) {
                    v = 0;
                }
                map.put(rs.getString(1), v + rs.getInt(6));
            }

            //区分媒体安装总数（公司级别c）：只取campaignname != ''
            StringBuilder sqlBuilderCreate = new StringBuilder();
            // Per-key install totals, used as the denominator of every share below.
            sqlBuilderCreate.append("select media, campaignname, adgroup, creativename, count(distinct deviceid) from ad_adv_totalmaccreate a join adv_config b on a.tracker = b.tracker where a.dt= '" + day + "' and a.timezone = " + timezone + " and campaignname != '' group by media, campaignname, adgroup, creativename");
            rs = bigDataStatement.executeQuery(sqlBuilderCreate.toString());
            Map<String, Integer> mediaCreateMap = new HashMap<>();
            while (rs.next()) {
                String media = rs.getString(1);
                String campaignName = "";
                if (media.equals("facebook") || media.equals("tiktok")) {
                    campaignName = media + "_" + rs.getString(2) + "_" + rs.getString(3) + "_" + rs.getString(4);
                } else if (media.equals("google") || media.equals("twitter")) {
                    campaignName = media + "_" + rs.getString(2);
                }
                Integer v = mediaCreateMap.get(campaignName);
                if (v == null) {
                    v = 0;
                }
                mediaCreateMap.put(campaignName, v + rs.getInt(5));
            }

            //记录c获取预算 c_id 转换为 c
            StringBuilder sqlBuilder = new StringBuilder();
            // Spend rows are formatted as "name (id)" so their keys match the Hive-side keys; they
            // match only when the Hive columns hold the same text. The join keeps only accounts
            // that have an adv_account_config row for the same day.
            sqlBuilder.append("select media, concat(campaign_name,' (',campaign_id,')') campaignname, concat(adgroup_name,' (',adgroup_id,')') adgroup, concat(ad_name,' (',ad_id,')') creativename, spend from adv_common_insights a join (select day, account_id, discount from adv_account_config where day = '" + day + "')b on a.day = b.day and a.account_id = b.account_id where a.day = '" + day + "'");
            preparedStatement = getMysqlStatement(sqlBuilder.toString());
            rs = preparedStatement.executeQuery();
            Map<String, Double> mediaConsumeMap = new HashMap<>();
            while (rs.next()) {
                String media = rs.getString(1);
                String campaignName = "";
                if (media.equals("facebook") || media.equals("tiktok")) {
                    campaignName = media + "_" + rs.getString(2) + "_" + rs.getString(3) + "_" + rs.getString(4);
                } else if (media.equals("google") || media.equals("twitter")) {
                    campaignName = media + "_" + rs.getString(2);
                }
                Double v = mediaConsumeMap.get(campaignName);
                if (v == null) {
                    v = 0d;
                }
                // Spend from every ad row with the same key is summed, just as the install counts
                // are.
                mediaConsumeMap.put(campaignName, v + rs.getDouble(5));
            }

            //计算各个平台的消耗 c(id)间 ，就分摊
            Map<String, Double> createServerConsumeMap = new HashMap<>();
            Map<String, Double> createPlatformConsumeMap = new HashMap<>();
            for (Map.Entry<String, Double> mediaConsumes : mediaConsumeMap.entrySet()) {
                // A campaign with spend but no counted installs is skipped, so its spend appears
                // in no row, not even the grand total.
                Map<String, Integer> platformCreates = createPlatformMap.get(mediaConsumes.getKey());
                if (platformCreates == null) {
                    continue;
                }
                Integer mediaCreate = mediaCreateMap.get(mediaConsumes.getKey());
                for (Map.Entry<String, Integer> platformCreate : platformCreates.entrySet()) {
                    Double platformConsumeTotal = createPlatformConsumeMap.get(platformCreate.getKey());
                    if (platformConsumeTotal == null) {
                        platformConsumeTotal = 0d;
                    }
                    // A platform's share is its installs over the campaign total, times the spend.
                    // With spend 100 and 4 installs, platform "1" with 3 gets 75 and platform "2"
                    // with 1 gets 25. Shares from all campaigns add up per platform. They sum
                    // exactly to the spend only when each device falls under a single platform of
                    // the campaign.
                    platformConsumeTotal += platformCreate.getValue() * 1d / mediaCreate * mediaConsumes.getValue();
                    createPlatformConsumeMap.put(platformCreate.getKey(), platformConsumeTotal);
                }
            }

            //计算总消耗 c区间
            Double consumeTotal = 0d;
            // The grand total is the sum of the allocated platform spend, not of raw spend, for
            // the reason given above.
            for (Double v : createPlatformConsumeMap.values()) {
                consumeTotal += v;
            }

            //计算各个区的消耗 c(id)间 ，就分摊
            for (Map.Entry<String, Double> mediaConsumes : mediaConsumeMap.entrySet()) {
                // Server shares are computed the same way from createServerMap. They are not added
                // into consumeTotal.
                Map<String, Integer> serverCreates = createServerMap.get(mediaConsumes.getKey());
                if (serverCreates == null) {
                    continue;
                }
                Integer mediaCreate = mediaCreateMap.get(mediaConsumes.getKey());
                for (Map.Entry<String, Integer> serverCreate : serverCreates.entrySet()) {
                    Double serverConsumeTotal = createServerConsumeMap.get(serverCreate.getKey());
                    if (serverConsumeTotal == null) {
                        serverConsumeTotal = 0d;
                    }
                    serverConsumeTotal += serverCreate.getValue() * 1d / mediaCreate * mediaConsumes.getValue();
                    createServerConsumeMap.put(serverCreate.getKey(), serverConsumeTotal);
                }
            }

            //写入
            preparedStatement = getMysqlStatement("insert into ad_adv_consume(day, timezone, platformid, serverid, consume) values (?," + timezone + ",?,?,?)");
            // The delete is queued ahead of every insert in the batch, so a rerun replaces the
            // day's rows for this timezone.
            preparedStatement.addBatch("delete from ad_adv_consume where day = '" + day + "' and timezone = " + timezone);
            // Every row uses the same timestamp, taken from DateUtil.getDay(day).
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            preparedStatement.setTimestamp(1, ts);
            //platformid=0且serverid=0存总
            preparedStatement.setInt(2, 0);
            // The row with platformid 0 and serverid 0 holds the grand total, per the comment
            // above.
            preparedStatement.setInt(3, 0);
            preparedStatement.setDouble(4, consumeTotal);
            preparedStatement.addBatch();
            for (Map.Entry<String, Double> consume : createPlatformConsumeMap.entrySet()) {
                preparedStatement.setTimestamp(1, ts);
                // Platform keys must be integer text, or parseInt throws. Platform rows carry
                // serverid 0.
                preparedStatement.setInt(2, Integer.parseInt(consume.getKey()));
                preparedStatement.setInt(3, 0);
                preparedStatement.setDouble(4, consume.getValue());
                preparedStatement.addBatch();
            }
            for (Map.Entry<String, Double> consume : createServerConsumeMap.entrySet()) {
                preparedStatement.setTimestamp(1, ts);
                preparedStatement.setInt(2, 0);
                // Server rows carry platformid 0, and their keys must parse as integers.
                preparedStatement.setInt(3, Integer.parseInt(consume.getKey()));
                preparedStatement.setDouble(4, consume.getValue());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // One commit after executeBatch covers the delete and all inserted rows.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Only the last prepared statement and result set held by the variables are passed to
            // closeAllConnection here.
            closeAllConnection(preparedStatement, bigDataStatement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day that DateUtil.getDay parses; otherwise it
        // returns silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvConsume().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
