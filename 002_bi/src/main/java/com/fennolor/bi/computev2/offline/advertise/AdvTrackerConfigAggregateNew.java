/*
 * Builds the daily tracker configuration table adv_config. A big-data query gathers, for the given
 * day, the latest attributes of every tracker seen there. computeData writes those rows to MySQL
 * and mirrors them into the big-data store through upsertKudu. Follow-up steps then fill gaps in
 * adv_config from insight and media tables. selectAndInsertMysql assembles the day's query and
 * hands it to computeSql, which runs the steps in a fixed order chosen by china_project and the
 * inherited media settings. Every step reads rows, binds them into its own copy of the same
 * insert-or-update text, commits, and only then upserts the same rows in chunks of at most 8000
 * tuples built by getInsertValueData and replaceData.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.computev2.offline.aggregate.TotalRoleName;
import com.fennolor.bi.enums.AdvCampaignEnum;
import com.fennolor.bi.util.AmmpCompute;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends SQLBase, which supplies the connection helpers (getBigDataStatement, getMysqlStatement,
 * getMysqlReadStatement, closeAllConnection) and the configuration fields this class branches on:
 * is_multi_timezone, time_zone, china_project, use_database, advConfigFromCost, advCostMedia and
 * advUpdateAccountByCampaign. Apart from the logger the class keeps no state of its own, so each
 * run's data lives in local variables and in the database tables.
 */
public class AdvTrackerConfigAggregateNew extends SQLBase {
    /**
     * Uses the logger name "calculate" rather than the class name; the start and end lines of each
     * run are written there.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Entry point for one day. It builds a single big-data query that yields one row per tracker
     * with that tracker's latest attributes for logday, then passes the query to computeSql with
     * an empty trackId. DateUtil and TimeUtil combine logday with " 00:00:00" and " 23:59:59".
     * statementId picks the big-data statement. timezone sets the event-time bounds and is also
     * bound into every row that computeData writes.
     */
    @Override
    public void selectAndInsertMysql(String logday, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", logday, statementId, timezone);
        // Here the TimeUtil instance only measures time: getTimeAndReset at the end reports the
        // elapsed time of the whole run, including every step inside computeSql.
        TimeUtil timeUtil = new TimeUtil();
        String timeFilter;
        // Chooses the row filter. With multi-timezone data, or a time_zone other than "20", the
        // filter reads dt partitions from the -1 to the +1 offset day around logday. It then keeps
        // only rows whose eventtime lies between the timestamps of logday 00:00:00 and 23:59:59 in
        // the requested timezone. That way events of the local day are still found when they sit
        // in a neighbouring partition. Otherwise the single dt partition equal to logday stands
        // for the whole day.
        if ("true".equals(is_multi_timezone) || !"20".equals(time_zone)) {
            String startDt = DateUtil.getFewDaysAgoString(logday, -1);
            String endDt = DateUtil.getFewDaysAgoString(logday, 1);
            long eventTimeStart = TimeUtil.strToTimestamp(logday + " 00:00:00", timezone);
            long eventTimeEnd = TimeUtil.strToTimestamp(logday + " 23:59:59", timezone);
            timeFilter = " dt >= '" + startDt + "' and dt <= '" + endDt + "' and eventtime >= "
                    + eventTimeStart + " and eventtime <= " + eventTimeEnd + " ";
        } else {
            // Both branches produce a fragment with spaces around it, because it is pasted
            // unchanged after "where" in every sub-query below, including the zlclick and
            // adnewdevice ones.
            timeFilter = " dt = '" + logday + "' ";
        }
        // partnerExpr is completed by the " partner" text that follows it in each select, giving
        // "partner as  partner" normally. In a china_project run it becomes "'' as  partner".
        // zlclick and adnewdevice already select an empty partner, so in china_project runs every
        // row carries an empty partner, which computeData reads as column 11 to set delivery_mode.
        String partnerExpr = "partner as ";
        if ("true".equals(china_project)) {
            partnerExpr = " '' as ";
        }
        // Takes the second space-separated token of use_database, e.g. "use dw" gives "dw".
        // use_database must therefore hold a database name after a first token and a space.
        String dbName = use_database.split(" ")[1];
        TotalRoleName totalRoleName = new TotalRoleName();
        // judgeHiveMeta is asked about database dbName, table zlclick and column trackid. Only a
        // nonzero answer adds the zlclick and adnewdevice sources to tmp; with 0 the query draws
        // on adevent, adreattribution and inappevent alone.
        int from = totalRoleName.judgeHiveMeta(dbName, "zlclick", "trackid");

        // tmp unions attributed events from adevent and adreattribution for the filtered day.
        // union all keeps duplicates here, because reducing to one row per tracker happens later
        // with row_number. trackid and trackname are coalesced to empty strings in adevent and are
        // empty literals in adreattribution, so both halves supply the same 14 columns in the same
        // order, as union requires.
        String sql = "with tmp as (" +
                " select eventtime, tracker, networkname, campaignname, " +
                "campaignid, adgroup, adgroupid, creativename, creativeid, platform, "+partnerExpr+" partner, " +
                "accountid, ifnull(trackid, '') as trackid, ifnull(trackname, '') as trackname " +
                "from adevent where " + timeFilter +
                " union all select eventtime, tracker, networkname, campaignname," +
                " campaignid, adgroup, adgroupid, creativename, creativeid, platform, "+partnerExpr+" partner," +
                " accountid, '' as trackid, '' as trackname from adreattribution where "
                + timeFilter;
        String unionZlclickSql = "";
        // A nonzero answer from judgeHiveMeta appends two more sources to tmp; with 0,
        // unionZlclickSql stays empty and the concatenation below adds nothing.
        if (from !=0 ) {
            // zlclick rows carry no tracker, so one is computed as the md5 of dash-joined fields,
            // with ifnull turning missing parts into empty strings. For the four media names
            // listed in the case, trackid sits between media and campaignid. For any other media
            // the hash covers media, campaignid, adgroupid and creativeid, the same dash-joined
            // shape computeAdvCommonInsight uses. media becomes networkname and adgroupname
            // becomes adgroup so the columns line up with tmp. adnewdevice rows keep their own
            // tracker; both sources set partner to empty.
            unionZlclickSql = " union all select eventtime, case when media = '星图（转化）' or media = '星图（非转化）' or media = '磁力聚星' or media = '腾讯互选' then md5(concat(ifnull(media, ''),'-',ifnull(trackid, ''),'-',ifnull(campaignid, ''),'-',ifnull(adgroupid, ''),'-',ifnull(creativeid, ''))) else md5(concat(ifnull(media, ''),'-',ifnull(campaignid, ''),'-',ifnull(adgroupid, ''),'-',ifnull(creativeid, ''))) end as tracker, media as networkname, campaignname, campaignid, adgroupname as adgroup, adgroupid, creativename, creativeid, platform, '' as " +
                    " partner, accountid, trackid, trackname from zlclick where " + timeFilter +
                    " union all select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, platform, '' as " +
                    " partner, accountid, trackid, trackname from adnewdevice where " + timeFilter;
        }
        sql+=unionZlclickSql;
        // inappeventdata adds trackers that appear only in inappevent. Events are grouped by all
        // descriptive columns, keeping the latest eventtime per group, and the two left joins with
        // their null checks drop any tracker already present in tmp or in adv_config_view. For
        // example, a tracker seen in both adevent and inappevent comes through tmp only. tmpresult
        // then combines tmp with these rows; plain union also removes exact duplicate rows. The
        // final select keeps, per tracker, the row with the highest eventtime (row_number with rn
        // = 1). When eventtimes tie, the row kept is whichever one the engine numbers first.
        sql = sql + "), inappeventdata as (" +
                " select distinct a.eventtime, a.tracker, a.networkname, a.campaignname, " +
                "a.campaignid, a.adgroup, a.adgroupid, a.creativename, a.creativeid, a.platform, a.partner, " +
                "a.accountid, a.trackid, a.trackname " +
                "from (select max(eventtime) as eventtime, tracker, networkname, campaignname, " +
                "campaignid, adgroup, adgroupid, creativename, creativeid, platform, "+partnerExpr+" partner, " +
                "accountid, ifnull(trackid, '') as trackid, ifnull(trackname, '') as trackname from inappevent " +
                "where "+timeFilter+" group by tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, " +
                "platform, partner, accountid, ifnull(trackid, ''), ifnull(trackname, ''))a " +
                "left join (select distinct tracker from tmp)b on a.tracker = b.tracker " +
                "left join (select distinct tracker from adv_config_view)c on a.tracker = c.tracker " +
                "where b.tracker is null and c.tracker is null), " +
                "tmpresult as( " +
                "select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, " +
                "creativename, creativeid, platform, partner, accountid, trackid, trackname from tmp union " +
                "select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, " +
                "creativename, creativeid, platform, partner, accountid, trackid, trackname from inappeventdata) " +
                "select '"+logday+"', a.tracker, a.networkname, a.campaignname, a.campaignid, a.adgroup," +
                " a.adgroupid, a.creativename, a.creativeid, a.platform, a.partner, case when " +
                "(b.account_id is not null and b.account_id != '') then b.account_id else a.accountid end, " +
                "a.trackid, a.trackname, ifnull(b.material_name, ''), ifnull(b.material_md5, ''), " +
                "ifnull(b.external_action, ''), ifnull(b.agent_name, ''), ifnull(b.material_type, 0), ifnull(b.delivery_mode_name, ''), " +
                "ifnull(b.bid_type_name, '') from " +
                " (select tracker, networkname, campaignname, campaignid, adgroup, adgroupid, " +
                "creativename, creativeid, platform, partner, accountid, trackid, trackname from " +
                " (select eventtime, tracker, networkname, campaignname, campaignid, adgroup, adgroupid, " +
                "creativename, creativeid, platform, partner, accountid, trackid, trackname, " +
                "row_number() over (partition by tracker order by eventtime desc) as rn from tmpresult)a " +
                "where a.rn = 1)a left join (select * from adv_config_view)b on a.tracker = b.tracker";
        // The finished query returns, in order: logday, tracker, networkname, campaignname,
        // campaignid, adgroup, adgroupid, creativename, creativeid, platform, partner, account id
        // and trackid. Then come trackname, material_name, material_md5, external_action,
        // agent_name, material_type, delivery_mode_name and bid_type_name, the last seven from
        // adv_config_view and empty or 0 when the tracker has no entry there. A non-empty account
        // id from adv_config_view wins over the event's own. computeData reads these columns by
        // position, so the select list and its getters must change together.
        computeSql(logday, statementId, timezone,sql,"");
        // useTime covers the query and every step in computeSql, since computeSql returns only
        // after all of them have committed and upserted.
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    /**
     * Runs the whole write pipeline for one query result. Every step binds its rows to the insert
     * text sqlOne and commits; the steps after computeData add to or correct rows already in
     * adv_config. trackId is raw SQL text passed on to computeAgentNameWithTrack and
     * computeAdvCommonInsight, and the daily run passes the empty string. If a step throws, the
     * remaining steps are skipped and the finally block still runs, while batches committed by
     * earlier steps stay in place.
     */
    public void computeSql(String logday, String statementId, String timezone, String sql, String trackId) throws Exception {
        PreparedStatement mysqlStatement = null;
        PreparedStatement mysqlStatementOne = null;
        PreparedStatement mysqlStatementTwo = null;
        Statement readStatement = null;
        Statement readStatementOne = null;
        PreparedStatement mysqlStatementFive = null;
        PreparedStatement mysqlStatementThree = null;
        PreparedStatement mysqlStatementSix = null;
        PreparedStatement mysqlStatementFour = null;
        PreparedStatement mysqlStatementTwoNotNull = null;
        Statement readStatementTwo = null;
        Statement readStatementThree = null;
        Statement readStatementFour = null;
        PreparedStatement mysqlStatementFiveNotNull = null;
        PreparedStatement mysqlStatementThreeNotNull = null;
        PreparedStatement mysqlStatementSixNotNull = null;
        PreparedStatement mysqlStatementFourNotNull = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSetOne = null;
        ResultSet resultSetTwo = null;
        ResultSet resultSetThree = null;
        ResultSet resultSetFour = null;
        ResultSet resultSetFive = null;
        ResultSet resultSetSix = null;
        ResultSet resultSetSeven = null;
        ResultSet resultSetEight = null;
        ResultSet resultSetNine = null;
        try {
            // Agent names keyed by account id, computed once by AmmpCompute. computeData,
            // computeAgentNameWithTrack, computeAdvCommonInsight and computeAdvMaterialInsight all
            // read this one map, so every step that sets agent_name from an account id sees the
            // same values.
            Map<String, String> accountAgent = new AmmpCompute().computeAgentName();
            // The big-data statement chosen by statementId runs the day's query; its result set is
            // read once, row by row, in computeData.
            statement = getBigDataStatement(statementId);
            resultSet = statement.executeQuery(sql);
            // sqlOne has 24 placeholders in this order: logday, timezone, tracker,
            // campaign_platform, media, account_id, networkname, campaignname, campaign_id,
            // adgroup, adgroup_id, creativename, creative_id, delivery_mode, agent_name, track_id,
            // track_name, agent_type, material_name, material_md5, external_action, material_type,
            // delivery_mode_name, bid_type_name. Every step binds positions 1 to 24 in this order.
            // When a row hits an existing key, every column in the update list takes the new
            // value, but delivery_mode and timezone keep their stored values because they are
            // absent from that list.
            String sqlOne = "insert into adv_config (logday, timezone, tracker, campaign_platform, " +
                    "media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, " +
                    "creative_id, delivery_mode,agent_name, track_id, track_name, agent_type, material_name, material_md5, " +
                    "external_action, material_type, delivery_mode_name, bid_type_name) values " +
                    "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) on duplicate key update " +
                    "campaign_platform=values(campaign_platform), media=values(media), " +
                    "account_id=values(account_id), networkname=values(networkname), campaignname=values(campaignname), " +
                    "campaign_id=values(campaign_id), adgroup=values(adgroup), adgroup_id=values(adgroup_id), " +
                    "creativename=values(creativename),creative_id=values(creative_id)," +
                    "agent_name=values(agent_name), track_id=values(track_id),track_name=values(track_name)," +
                    "agent_type=values(agent_type), material_name=values(material_name)," +
                    "material_md5=values(material_md5), external_action=values(external_action)," +
                    "material_type=values(material_type), delivery_mode_name=values(delivery_mode_name)," +
                    "bid_type_name=values(bid_type_name),logday=values(logday)";
            // Only this first statement is prepared here; each later step prepares its own copy of
            // sqlOne through getMysqlStatement, which is why sqlOne is passed to them as text.
            mysqlStatement = getMysqlStatement(sqlOne);
            // computeData has to run first: it writes the day's trackers, and every later step
            // reads adv_config to decide which rows to add or rewrite.
            computeData(mysqlStatement, mysqlStatementOne, resultSet, resultSetOne, logday, timezone, accountAgent);
            // In china_project runs, agent names still missing after computeData are filled from
            // track-level and account-level agents before the insight steps run.
            if ("true".equals(china_project)) {
                computeAgentNameWithTrack(mysqlStatementFive, resultSetSix, mysqlStatementFiveNotNull, sqlOne, trackId, accountAgent);
            }
            // First pass: adds campaigns found in adv_common_insights for logday that adv_config
            // does not hold yet. myMedia is empty here.
            computeAdvCommonInsight(mysqlStatementTwo, resultSetTwo, mysqlStatementTwoNotNull, sqlOne, logday, timezone, accountAgent, trackId, "");
            // advConfigFromCost is a comma-separated media list; a null or empty value skips the
            // second pass.
            if (advConfigFromCost != null && !"".equals(advConfigFromCost)) {
                StringBuilder mediaStr = new StringBuilder();
                String[] mediaArray = advConfigFromCost.split(",");
                for (String message : mediaArray) {
                    mediaStr.append(message).append("','");
                }
                // Builds the IN list by joining with "','" and dropping the trailing three
                // characters: "m1,m2" becomes "m1','m2','", then "m1','m2", giving " and media in
                // ('m1','m2')". computeAdvCommonInsight applies this text only when its trackId
                // argument is non-empty.
                String sqlMedia = " and media in ('"+mediaStr.substring(0, mediaStr.length() - 3)+"')";
                computeAdvCommonInsight(mysqlStatementTwo, resultSetTwo, mysqlStatementTwoNotNull, sqlOne, logday, timezone, accountAgent, trackId, sqlMedia);
            }
            // China runs fill material from the non-tiktok, non-google insights. Then they fill
            // external_action from the toutiao, tencent and kuaishou tables, in that order, and
            // finally the kuaishou delivery mode names. Each of these steps selects only rows
            // whose target field is the empty string at read time. Running them in this order lets
            // a later step pick a row only if the earlier ones left it empty.
            if ("true".equals(china_project)) {
                computeMaterial(mysqlStatementThree, resultSetSeven, mysqlStatementThreeNotNull,sqlOne, logday);
                computeToutiaoExternalAction(mysqlStatementFour, resultSetNine, mysqlStatementFourNotNull, sqlOne);
                computeTencentExternalAction(mysqlStatementFour, resultSetNine, mysqlStatementFourNotNull,sqlOne);
                computeKuaishouExternalAction(mysqlStatementFour, resultSetNine, mysqlStatementFourNotNull,sqlOne);
                computeKuaishouOther(mysqlStatementFour, resultSetNine, mysqlStatementFourNotNull,sqlOne);
            } else {
                computeAdvMaterialInsight(mysqlStatementTwo, resultSetTwo, mysqlStatementTwoNotNull, sqlOne, logday, timezone, accountAgent, trackId);
                computeMaterial(mysqlStatementThree, resultSetSeven, mysqlStatementThreeNotNull,sqlOne, logday);
                computeTiktokMaterial(mysqlStatementThree, resultSetSeven, mysqlStatementThreeNotNull,sqlOne, logday);
            }
            // A non-empty advCostMedia, a comma-separated media list, turns on filling missing
            // campaign and adgroup ids from adv_common_insights by creative id.
            if (advCostMedia != null && !"".equals(advCostMedia)) {
                advCommonInsightForLossInfo(mysqlStatementThree, resultSetSeven, mysqlStatementThreeNotNull, sqlOne, logday, advCostMedia);
            }
            // Account ids are filled from insights by campaign only in china_project runs with a
            // non-empty advUpdateAccountByCampaign list.
            if ("true".equals(china_project) && advUpdateAccountByCampaign != null && !"".equals(advUpdateAccountByCampaign)) {
                insertAccountByCampaign(mysqlStatementSix, resultSetEight, mysqlStatementSixNotNull, sqlOne, logday, advUpdateAccountByCampaign);
            }
        } finally {
            // closeAllConnection receives the statements and result sets declared at the top,
            // three at a time; this block runs whether or not a step threw.
            closeAllConnection(mysqlStatement, statement, resultSet);
            closeAllConnection(mysqlStatementTwoNotNull, mysqlStatementTwo, resultSet);
            closeAllConnection(mysqlStatementOne, resultSetOne, resultSetTwo);
            closeAllConnection(null, readStatementThree, resultSetFour);
            closeAllConnection(readStatementOne, readStatementFour, resultSetFive);
            closeAllConnection(mysqlStatementFive, mysqlStatementFiveNotNull, resultSetSix);
            closeAllConnection(mysqlStatementThree, mysqlStatementThreeNotNull, resultSetSeven);
            closeAllConnection(mysqlStatementFour, mysqlStatementFourNotNull, resultSetNine);
            closeAllConnection(readStatement, readStatementTwo, resultSetThree);
            closeAllConnection(mysqlStatementSix, mysqlStatementSixNotNull, resultSetEight);
        }
    }

    /**
     * Writes the day's query result into adv_config. It first adds a fixed placeholder row with
     * tracker "1". Then, for each result row, it cleans names, derives missing ids, media,
     * account, agent and delivery mode, binds the 24 parameters, adds them to the batch and
     * appends the same values to chunked strings for upsertKudu. The batch is executed and
     * committed once at the end, and only then is each chunk upserted.
     */
    public void computeData(PreparedStatement mysqlStatement, PreparedStatement mysqlStatementOne, ResultSet resultSet,
                  ResultSet resultSetOne, String logday, String timezone, Map<String, String> accountAgent) throws Exception {
        // Chunks of upsert values. A HashSet of StringBuilder compares builders by identity, so
        // each new builder is a separate element; iteration order is unspecified, so chunks may be
        // upserted in any order.
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        // limit counts rows in the current chunk, and the check in the loop runs before a row is
        // appended. Row 8000 sees limit 8000, opens a new builder, resets limit to 1 and lands in
        // the new chunk. The first chunk therefore holds the placeholder plus rows 1 to 7999, and
        // each later chunk holds 8000 rows (rows 8000 to 15999, and so on).
        int limit = 1;
        // Campaign-to-account lookup from adv_common_insights, used when a day's row has no
        // account id. If a campaign_id appears with several account ids, the one read last wins
        // because put overwrites.
        String sqlTwo = "select distinct account_id, campaign_id from adv_common_insights";
        ResultSet resultSetTwo = getMysqlStatement(sqlTwo).executeQuery();
        Map<String, String> accountMap = new HashMap<String, String>();
        while (resultSetTwo.next()) {
            accountMap.put(resultSetTwo.getString(2), resultSetTwo.getString(1));
        }
        // Binds the placeholder row: tracker "1", platform "9", a fixed network name, and empty
        // strings or zero elsewhere. It is batched before any query row, so it is written even
        // when the query returns nothing.
        mysqlStatement.setString(1, logday);
        mysqlStatement.setString(2, timezone);
        mysqlStatement.setString(3, "1");
        mysqlStatement.setString(4, "9");
        mysqlStatement.setString(5, "");
        mysqlStatement.setString(6, "");
        mysqlStatement.setString(7, "无归因");
        mysqlStatement.setString(8, "");
        mysqlStatement.setString(9, "");
        mysqlStatement.setString(10, "");
        mysqlStatement.setString(11, "");
        mysqlStatement.setString(12, "");
        mysqlStatement.setString(13, "");
        mysqlStatement.setInt(14, 0);
        mysqlStatement.setString(15, "");
        mysqlStatement.setString(16, "");
        mysqlStatement.setString(17, "");
        mysqlStatement.setString(18, "");
        mysqlStatement.setString(19, "");
        mysqlStatement.setString(20, "");
        mysqlStatement.setString(21, "");
        mysqlStatement.setInt(22, 0);
        mysqlStatement.setString(23, "");
        mysqlStatement.setString(24, "");
        mysqlStatement.addBatch();
        // The placeholder's tuple opens the first upsert chunk; like every tuple, it ends with a
        // comma that upsertKudu strips from the last one.
        getInsertValueData(values,"1","","","","无归因",
                "","","","","","",1,"","",
                "","","","","",0,"","",logday, timezone);
        // Reads the 21 columns in the order of the final select in selectAndInsertMysql; column 11
        // is partner, held here as deliveryMode.
        while (resultSet.next()) {
            String dayString = resultSet.getString(1);
            String tracker = resultSet.getString(2);
            String networkName = StringUtil.filterEmoji(resultSet.getString(3), null);
            String media = "";
            String campaignId = resultSet.getString(5);
            // A name falls back to its id when the name column is null. Otherwise emoji are
            // filtered, every '%' is removed and the rest is URL-decoded as UTF-8. With no '%'
            // left, decoding only turns '+' into a space: "Summer+Sale%202" becomes
            // "Summer+Sale202", then "Summer Sale202". Adgroup and creative names follow the same
            // rule.
            String campaignName = resultSet.getString(4) == null ? campaignId:
                    URLDecoder.decode(StringUtil.filterEmoji(resultSet.getString(4), null).replaceAll("%", ""), "utf-8");
            String adgroupId = resultSet.getString(7);
            String adgroupName = resultSet.getString(6) == null ? adgroupId:
                    URLDecoder.decode(StringUtil.filterEmoji(resultSet.getString(6), null).replaceAll("%", ""),"utf-8");
            String creativeId = resultSet.getString(9);
            String creativeName = resultSet.getString(8) == null ? creativeId:
                    URLDecoder.decode(StringUtil.filterEmoji(resultSet.getString(8), null).replaceAll("%", ""),"utf-8");
            String platform = resultSet.getString(10);
            String deliveryMode = resultSet.getString(11);
            // A non-empty account id from the row, which already prefers adv_config_view, is kept.
            // Otherwise the campaign lookup from adv_common_insights is tried, and the empty
            // string is used when that also finds nothing.
            String accountId = (resultSet.getString(12) == null || resultSet.getString(12).isEmpty()) ?
                    (accountMap.get(campaignId) == null ? "" : accountMap.get(campaignId)) : resultSet.getString(12);
            String trackId = resultSet.getString(13);
            String trackName = StringUtil.filterEmoji(resultSet.getString(14), null);
            String materialName = resultSet.getString(15);
            String materialMd5 = resultSet.getString(16);
            String externalAction = resultSet.getString(17);
            String agentName = resultSet.getString(18);
            // getInt yields 0 for a NULL value, which agrees with the ifnull(b.material_type, 0)
            // in the query.
            Integer materialType = resultSet.getInt(19);
            String deliveryModeName = resultSet.getString(20);
            String bidTypeName = resultSet.getString(21);
            // agent_name
            if (accountAgent.get(accountId) != null) {
                // An agent known for the account overrides the agent_name from adv_config_view.
                // Without one, the stored name is kept, with null normalised to the empty string
                // so later string calls on agentName work.
                agentName = accountAgent.get(accountId);
            } else if (StringUtil.isEmpty(agentName)) {
                agentName = "";
            }
            //agent_type
            String agentType = "";
            if ("true".equals(china_project)) {
                // agent_type is the third dash-separated part of the agent name, e.g. "x-y-z"
                // gives "z"; indexing [2] requires at least three parts. Outside china_project
                // runs agent_type stays empty.
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            mysqlStatement.setString(1, dayString);
            mysqlStatement.setString(2, timezone);
            mysqlStatement.setString(3, tracker);
            // media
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
            // media comes from the networkName tests above, checked in order with the first match
            // winning. Names containing "facebook" or "instagram" in any case, or exactly
            // "Unattributed", give "facebook". "adwords" or "google ads" give "google", and
            // "twitter" gives "twitter". A "tt_" or "bytedance" prefix gives "tiktok", and "apple
            // search ads" gives "asa". Anything else leaves media empty. Example: "Instagram
            // Installs" gives "facebook".
            mysqlStatement.setString(5, media);
            mysqlStatement.setString(7, networkName);
            // A missing campaign id is taken from the text between the last '(' and the last ')'
            // of the name, provided ')' comes after '('. For example, "Spring Promo (12345)" gives
            // "12345". Without such a pair, the whole name becomes the id. Adgroup and creative
            // ids below use the same rule.
            if (StringUtil.isEmpty(campaignId)) {
                campaignId = ((campaignName.lastIndexOf("(") != -1) && (campaignName.lastIndexOf(")") > campaignName.lastIndexOf("("))) ?
                        campaignName.substring(campaignName.lastIndexOf("(") + 1, campaignName.lastIndexOf(")")) : campaignName;
            }
            mysqlStatement.setString(6, accountId);
            mysqlStatement.setString(15, agentName);
            mysqlStatement.setString(4, platform);
            //campaignname
            String tempName = campaignName.isEmpty() ? campaignId : campaignName;
            mysqlStatement.setString(8, tempName);
            mysqlStatement.setString(9, campaignId);
            if (StringUtil.isEmpty(adgroupId)) {
                adgroupId = ((adgroupName.lastIndexOf("(") != -1) && (adgroupName.lastIndexOf(")") > adgroupName.lastIndexOf("("))) ?
                        adgroupName.substring(adgroupName.lastIndexOf("(") + 1, adgroupName.lastIndexOf(")")) : adgroupName;
            }
            String adgroup = adgroupName.isEmpty() ? adgroupId : adgroupName;
            mysqlStatement.setString(10, adgroup);
            mysqlStatement.setString(11, adgroupId);
            if (StringUtil.isEmpty(creativeId)) {
                creativeId = ((creativeName.lastIndexOf("(") != -1) && (creativeName.lastIndexOf(")") > creativeName.lastIndexOf("("))) ?
                        creativeName.substring(creativeName.lastIndexOf("(") + 1, creativeName.lastIndexOf(")")) : creativeName;
            }
            String creative = creativeName.isEmpty() ? creativeId : creativeName;
            mysqlStatement.setString(12, creative);
            mysqlStatement.setString(13, creativeId);
            //delivery_mode
            int deliveryMode1 = (deliveryMode != null && !"".equals(deliveryMode)) ? 2 : 1;
            // delivery_mode is 2 when the partner column is non-empty and 1 otherwise. In
            // china_project runs every source selects an empty partner, so those rows all get 1.
            mysqlStatement.setInt(14, deliveryMode1);
            mysqlStatement.setString(16, trackId);
            mysqlStatement.setString(17, trackName);
            mysqlStatement.setString(18, agentType);
            mysqlStatement.setString(19, materialName);
            mysqlStatement.setString(20, materialMd5);
            mysqlStatement.setString(21, externalAction);
            mysqlStatement.setInt(22, materialType);
            mysqlStatement.setString(23, deliveryModeName);
            mysqlStatement.setString(24, bidTypeName);
            mysqlStatement.addBatch();
            // Starts a new upsert chunk as described at limit; the MySQL batch itself is not split
            // and is executed once after the loop.
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, platform, media, accountId, networkName, tempName, campaignId,
                    adgroup, adgroupId, creative, creativeId, deliveryMode1, agentName, trackId, trackName, agentType,
                    materialName, materialMd5, externalAction, materialType, deliveryModeName, bidTypeName, logday, timezone);
        }
        // executeBatch sends all rows, and the commit goes through the statement's connection. The
        // upserts run only after the commit, so an upsert failure leaves the committed MySQL rows
        // in place.
        mysqlStatement.executeBatch();
        mysqlStatement.getConnection().commit();
        // Each chunk becomes one upsert statement; an empty chunk is skipped by the length check
        // in upsertKudu.
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills agent_name on adv_config rows that lack it, across all logdays. For each such row the
     * agent is looked up first by track id in the map from AmmpCompute.computeAgentNameWithTrack,
     * then by account id in accountAgent. All other columns are written back as stored, with
     * agent_type derived from the name found.
     */
    public void computeAgentNameWithTrack(PreparedStatement mysqlStatementSix, ResultSet resultSetFive,
                  PreparedStatement mysqlStatementFive,String sql,String trackId, Map<String, String> accountAgent) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        Map<String, String> trackAgent = new AmmpCompute().computeAgentNameWithTrack();
        // trackId is spliced in as raw SQL right after "where" and before the agent condition, so
        // a non-empty value has to end in a connective such as "and". The daily run passes "",
        // which selects every adv_config row whose agent_name is null or empty.
        String sqlTwo = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, " +
                "a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, " +
                "a.creative_id, a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, " +
                "a.material_md5, a.external_action, a.material_type, a.delivery_mode_name, a.bid_type_name from " +
                "adv_config a where " + trackId + " agent_name is null or agent_name = ''";
        // Reads go through a read statement while writes use a freshly prepared copy of sqlOne;
        // positions 1 to 23 follow the select list above.
        ResultSet resultSetThree = getMysqlReadStatement(sqlTwo).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetThree.next()) {
            String travelId = resultSetThree.getString(16);
            String accountId = resultSetThree.getString(6);
            // The track id (column 16, held in travelId) takes precedence; the account-level agent
            // is only a fallback.
            String agentName = trackAgent.get(travelId);
            if (agentName == null) agentName = accountAgent.get(accountId);
            // A row with no agent from either map is left untouched in both MySQL and the upsert
            // target.
            if (agentName == null) continue;
            String logday = resultSetThree.getString(1);
            String timezone = resultSetThree.getString(2);
            String tracker = resultSetThree.getString(3);
            String campaignPlatform = resultSetThree.getString(4);
            String media = resultSetThree.getString(5);
            String networkName = resultSetThree.getString(7);
            String campaignName = resultSetThree.getString(8);
            String campaignId = resultSetThree.getString(9);
            String adgroupName = resultSetThree.getString(10);
            String adgroupId = resultSetThree.getString(11);
            String creativeName = resultSetThree.getString(12);
            String creativeId = resultSetThree.getString(13);
            Integer deliveryMode = resultSetThree.getInt(14);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackName = resultSetThree.getString(17);
            String materialName = resultSetThree.getString(18);
            String materialMd5 = resultSetThree.getString(19);
            String externalAction = resultSetThree.getString(20);
            Integer materialType = resultSetThree.getInt(21);
            String deliveryModeName = resultSetThree.getString(22);
            String bidTypeName = resultSetThree.getString(23);
            // Positions 1 to 24 mirror sqlOne. logday and timezone come from the stored row, so
            // the update keeps the row under its original day.
            mysqlStatementFour.setString(1, logday);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, travelId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName, campaignId,
                    adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, travelId, trackName, agentType,
                    materialName, materialMd5, externalAction, materialType, deliveryModeName, bidTypeName, logday, timezone);
        }
        // Same commit-then-upsert order as computeData: the batch is committed before any chunk is
        // upserted.
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Adds rows to adv_config for ads found in adv_common_insights on logday. The tracker is
     * computed here, not read: it is the md5 of networkName, campaignId, adgroupId and creativeId
     * joined by '-', so the same ad always yields the same tracker. Track and material fields are
     * written empty, and delivery_mode comes from the campaign name.
     */
    public void computeAdvCommonInsight(PreparedStatement mysqlStatementTwo, ResultSet resultSetTwo,
                  PreparedStatement mysqlStatementTwoNotNull, String sql,String logday,String timezone, Map<String, String> accountAgent, String trackId, String myMedia) throws Exception {
        Map<String,String> medaiMap = AdvCampaignEnum.getMap();
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        // Default anti-join: an insight row is kept only when its campaign_id has no match in
        // adv_config.
        String sqlTwo = " (select distinct campaign_id, account_id from adv_config) b" +
                " on a.campaign_id = b.campaign_id where b.campaign_id is null";
        String myLogday = "";
        // The filters depend on trackId first. With an empty trackId neither branch runs, so
        // myMedia is ignored and the default campaign anti-join applies. With a trackId, a
        // non-empty myMedia becomes the extra condition. Otherwise, in china_project runs, the
        // anti-join switches to ad_id against creative_id and only platform 4 rows are read.
        if (!trackId.isEmpty()) {
            if (!myMedia.isEmpty()) {
                myLogday = myMedia;
            } else if ("true".equals(china_project)) {
                sqlTwo = " (select distinct creative_id, account_id from adv_config) b" +
                        " on a.ad_id = b.creative_id where b.creative_id is null";
                myLogday = " and platform = 4 ";
            }
        }
        // logday is pasted in as a literal for the day filter, and myLogday follows it directly,
        // so any text it holds must begin with " and".
        String sqlThree = "select distinct a.day, a.platform, a.media, case when (b.account_id is not null " +
                "and b.account_id != '') then b.account_id else a.account_id end, a.campaign_name, a.campaign_id, a.adgroup_name, " +
                "a.adgroup_id, a.ad_name, a.ad_id from (select distinct day, platform, media, " +
                "campaign_name, campaign_id, adgroup_name, account_id, adgroup_id, ad_name," +
                " ad_id from adv_common_insights where day = '" + logday + "' " + myLogday + " ) a left join" + sqlTwo;

        ResultSet resultSetThree = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementThree = getMysqlStatement(sql);
        while (resultSetThree.next()) {
            String dayString = resultSetThree.getString(1);
            String platform = resultSetThree.getString(2);
            String media = resultSetThree.getString(3);
            String accountId = resultSetThree.getString(4);
            String networkName;
            // Outside china_project runs the media code is mapped through AdvCampaignEnum.getMap;
            // a media code with no entry falls back to the media value itself a few lines below.
            if ("true".equals(china_project)) {
                networkName = resultSetThree.getString(3);
            } else {
                networkName = medaiMap.get(resultSetThree.getString(3));
            }
            String campaignName = resultSetThree.getString(5);
            String campaignId = resultSetThree.getString(6);
            String adgroupName = resultSetThree.getString(7);
            String adgroupId = resultSetThree.getString(8);
            String creativeName = resultSetThree.getString(9);
            String creativeId = resultSetThree.getString(10);
            // agent_name
            String agentName = accountAgent.get(accountId)==null?"":accountAgent.get(accountId);
            // agent_type
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            // The fallback runs before the hash, so the network part of the tracker is the media
            // code rather than the text "null" when the map has no entry.
            if (networkName == null) networkName = media;
            // Example: networkName "net", campaign "11", adgroup "22" and creative "33" hash the
            // text "net-11-22-33". A null id would enter as the text "null" through string
            // concatenation.
            String tracker = StringUtil.md5(networkName + "-" + campaignId + "-" + adgroupId + "-" + creativeId);
            int deliveryMode = 2;
            // Campaign names containing the literal in this check get delivery_mode 1, all others
            // 2.
            if (campaignName.contains("自投")) deliveryMode = 1;

            mysqlStatementThree.setString(1, dayString);
            mysqlStatementThree.setString(2, timezone);
            mysqlStatementThree.setString(3, tracker);
            mysqlStatementThree.setString(4, platform);
            mysqlStatementThree.setString(5, media);
            mysqlStatementThree.setString(6, accountId);
            mysqlStatementThree.setString(7, networkName);
            mysqlStatementThree.setString(8, campaignName);
            mysqlStatementThree.setString(9, campaignId);
            mysqlStatementThree.setString(10, adgroupName);
            mysqlStatementThree.setString(11, adgroupId);
            mysqlStatementThree.setString(12, creativeName);
            mysqlStatementThree.setString(13, creativeId);
            mysqlStatementThree.setInt(14, deliveryMode);
            mysqlStatementThree.setString(15, agentName);
            // Insights supply no track, material, external action or mode-name values, so these
            // are written as empty strings with material_type 0. If the insert hits an existing
            // key, sqlOne's update list sets these columns to the empty values as well.
            mysqlStatementThree.setString(16, "");
            mysqlStatementThree.setString(17, "");
            mysqlStatementThree.setString(18, agentType);
            mysqlStatementThree.setString(19, "");
            mysqlStatementThree.setString(20, "");
            mysqlStatementThree.setString(21, "");
            mysqlStatementThree.setInt(22, 0);
            mysqlStatementThree.setString(23, "");
            mysqlStatementThree.setString(24, "");
            mysqlStatementThree.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, platform, media, accountId, networkName, campaignName, campaignId,
                    adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, "", "", agentType,
                    "", "", "", 0, "", "", dayString,timezone);
        }
        mysqlStatementThree.executeBatch();
        mysqlStatementThree.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Used only in non-china_project runs. Adds a row for every creative in adv_material_insights
     * whose ad id is not yet a creative_id in adv_config, over every day in that table, since
     * there is no day filter. Trackers, agent fields and delivery_mode are derived as in
     * computeAdvCommonInsight, and creative names are emoji-filtered.
     */
    public void computeAdvMaterialInsight(PreparedStatement mysqlStatementTwo, ResultSet resultSetTwo,
                                          PreparedStatement mysqlStatementTwoNotNull, String sql,String logday,String timezone, Map<String, String> accountAgent, String trackId) throws Exception {
        Map<String,String> medaiMap = AdvCampaignEnum.getMap();
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        // For tiktok rows the ad id is the first entry of ad_id_list ("701,702" gives "701"), and
        // tiktok rows with an empty list are dropped; other media use ad_id directly. The
        // anti-join on creative_id then drops ads already known.
        String sqlThree = "select distinct a.day, a.platform, a.media, case when (b.account_id is not null " +
                "and b.account_id != '') then b.account_id else a.account_id end, a.campaign_name, a.campaign_id, " +
                "a.adgroup_name, a.adgroup_id, a.ad_name, a.ad_id from (select distinct day, platform, media, " +
                "campaign_name, campaign_id, adgroup_name, account_id, adgroup_id, ad_name, " +
                "case when media = 'tiktok' then substring_index(ad_id_list, ',', 1) else ad_id end as ad_id from adv_material_insights where  " +
                "(media != 'tiktok' or (media = 'tiktok' and ad_id_list != ''))) a left join (select distinct " +
                "creative_id, account_id from adv_config) b on a.ad_id = b.creative_id where b.creative_id is null";

        ResultSet resultSetThree = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementThree = getMysqlStatement(sql);
        while (resultSetThree.next()) {
            String dayString = resultSetThree.getString(1);
            String platform = resultSetThree.getString(2);
            String media = resultSetThree.getString(3);
            String accountId = resultSetThree.getString(4);
            String networkName;
            if ("true".equals(china_project)) {
                networkName = media;
            } else {
                networkName = medaiMap.get(media);
            }
            String campaignName = resultSetThree.getString(5);
            String campaignId = resultSetThree.getString(6);
            String adgroupName = resultSetThree.getString(7);
            String adgroupId = resultSetThree.getString(8);
            String creativeName = StringUtil.filterEmoji(resultSetThree.getString(9), null);
            String creativeId = resultSetThree.getString(10);
            // agent_name
            String agentName = accountAgent.get(accountId)==null?"":accountAgent.get(accountId);
            // agent_type
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            if (networkName == null) networkName = media;
            // Same tracker formula as computeAdvCommonInsight, so an ad with the same network and
            // ids gets the same tracker from either insight table.
            String tracker = StringUtil.md5(networkName + "-" + campaignId + "-" + adgroupId + "-" + creativeId);
            int deliveryMode = 2;
            if (campaignName.contains("自投")) deliveryMode = 1;
            mysqlStatementThree.setString(1, dayString);
            mysqlStatementThree.setString(2, timezone);
            mysqlStatementThree.setString(3, tracker);
            mysqlStatementThree.setString(4, platform);
            mysqlStatementThree.setString(5, media);
            mysqlStatementThree.setString(6, accountId);
            mysqlStatementThree.setString(7, networkName);
            mysqlStatementThree.setString(8, campaignName);
            mysqlStatementThree.setString(9, campaignId);
            mysqlStatementThree.setString(10, adgroupName);
            mysqlStatementThree.setString(11, adgroupId);
            mysqlStatementThree.setString(12, creativeName);
            mysqlStatementThree.setString(13, creativeId);
            mysqlStatementThree.setInt(14, deliveryMode);
            mysqlStatementThree.setString(15, agentName);
            mysqlStatementThree.setString(16, "");
            mysqlStatementThree.setString(17, "");
            mysqlStatementThree.setString(18, agentType);
            mysqlStatementThree.setString(19, "");
            mysqlStatementThree.setString(20, "");
            mysqlStatementThree.setString(21, "");
            mysqlStatementThree.setInt(22, 0);
            mysqlStatementThree.setString(23, "");
            mysqlStatementThree.setString(24, "");
            mysqlStatementThree.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, platform, media, accountId, networkName, campaignName, campaignId,
                    adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, "", "", agentType,
                    "", "", "", 0, "", "", dayString,timezone);
        }
        mysqlStatementThree.executeBatch();
        mysqlStatementThree.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills campaign and adgroup names and ids on adv_config rows where campaign_id or adgroup_id
     * is empty or null. It matches their creative_id to ad_id in adv_common_insights for the
     * listed media, over a window ending at logday. All other columns are copied back from
     * adv_config unchanged.
     */
    public void advCommonInsightForLossInfo(PreparedStatement mysqlStatement, ResultSet resultSet, PreparedStatement mysqlReadStatement, String sql, String logday, String advCostMedia) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        // Lower bound of the insight window from DateUtil.getFewDaysAgoString(logday, -30); both
        // bounds are inclusive in the query.
        String lastday = DateUtil.getFewDaysAgoString(logday, -30);
        StringBuilder mediaStr = new StringBuilder();
        String[] mediaArray = advCostMedia.split(",");
        for (String message : mediaArray) {
            mediaStr.append(message).append("','");
        }
        // Same IN-list construction as in computeSql: "a,b" becomes " and media in ('a','b')".
        String sqlMedia = " and media in ('"+mediaStr.substring(0, mediaStr.length() - 3)+"')";
        // Columns 8 to 13 come from insights (b) and the rest from adv_config (a). The inner join
        // leaves rows without a matching ad in the window untouched. If one ad_id appears with
        // several campaign or adgroup values in the window, each combination is batched for the
        // same tracker.
        String sqlTwo = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, a.networkname, b.campaign_name, b.campaign_id, b.adgroup_name, b.adgroup_id, b.ad_name, b.ad_id, a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, a.material_md5, a.external_action, a.material_type, a.delivery_mode_name, a.bid_type_name from (select * from adv_config where campaign_id = '' or campaign_id is null or adgroup_id = '' or adgroup_id is null)a inner join (select distinct campaign_id, campaign_name, adgroup_id, adgroup_name, ad_id, ad_name from adv_common_insights where day >= '"+lastday+"' and day <= '"+logday+"'" + sqlMedia + ")b on a.creative_id = b.ad_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlTwo).executeQuery();
        PreparedStatement mysqlStatementTwo = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementTwo.setString(1, logday2);
            mysqlStatementTwo.setString(2, timezone);
            mysqlStatementTwo.setString(3, tracker);
            mysqlStatementTwo.setString(4, campaignPlatform);
            mysqlStatementTwo.setString(5, media);
            mysqlStatementTwo.setString(6, accountId);
            mysqlStatementTwo.setString(7, networkName);
            mysqlStatementTwo.setString(8, campaignName);
            mysqlStatementTwo.setString(9, campaignId);
            mysqlStatementTwo.setString(10, adgroupName);
            mysqlStatementTwo.setString(11, adgroupId);
            mysqlStatementTwo.setString(12, creativeName);
            mysqlStatementTwo.setString(13, creativeId);
            mysqlStatementTwo.setInt(14, deliveryMode);
            mysqlStatementTwo.setString(15, agentName);
            mysqlStatementTwo.setString(16, trackId);
            mysqlStatementTwo.setString(17, trackName);
            mysqlStatementTwo.setString(18, agentType);
            mysqlStatementTwo.setString(19, materialName);
            mysqlStatementTwo.setString(20, materialMd5);
            mysqlStatementTwo.setString(21, externalAction);
            mysqlStatementTwo.setInt(22, materialType);
            mysqlStatementTwo.setString(23, deliveryModeName);
            mysqlStatementTwo.setString(24, bidTypeName);
            mysqlStatementTwo.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        // Each row keeps its stored logday (logday2), which is also the dt value of its upsert
        // tuple.
        mysqlStatementTwo.executeBatch();
        mysqlStatementTwo.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills account_id on adv_config rows of the listed networks from adv_common_insights, joining
     * on campaign_id over a window ending at logday. Column 6, the account id, is the only value
     * taken from insights; everything else is written back as stored.
     */
    public void insertAccountByCampaign(PreparedStatement mysqlStatement, ResultSet resultSet, PreparedStatement mysqlReadStatement, String sql, String logday, String advUpdateAccountByCampaign) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        // Inclusive lower bound from getFewDaysAgoString(logday, -30), the same window as
        // advCommonInsightForLossInfo.
        String lastday = DateUtil.getFewDaysAgoString(logday, -30);
        StringBuilder mediaStr = new StringBuilder();
        String[] mediaArray = advUpdateAccountByCampaign.split(",");
        for (String message : mediaArray) {
            mediaStr.append(message).append("','");
        }
        // No "and media in" prefix here, because the list is used twice: against
        // adv_config.networkname and against insights media. For example, "a,b" gives "
        // ('a','b')".
        String sqlMedia = " ('"+mediaStr.substring(0, mediaStr.length() - 3)+"')";
        // If a campaign_id maps to several account ids in the window, the join yields one row per
        // account, and each is batched for the same tracker.
        String sqlTwo = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, b.account_id, a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, a.creative_id, a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, a.material_md5, a.external_action, a.material_type, a.delivery_mode_name, a.bid_type_name from (select * from adv_config where networkname in " + sqlMedia + " and account_id = '' or account_id is null)a inner join (select distinct campaign_id, account_id from adv_common_insights where day >= '"+lastday+"' and day <= '"+logday+"' and media in " + sqlMedia + ")b on a.campaign_id = b.campaign_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlTwo).executeQuery();
        PreparedStatement mysqlStatementTwo = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementTwo.setString(1, logday2);
            mysqlStatementTwo.setString(2, timezone);
            mysqlStatementTwo.setString(3, tracker);
            mysqlStatementTwo.setString(4, campaignPlatform);
            mysqlStatementTwo.setString(5, media);
            mysqlStatementTwo.setString(6, accountId);
            mysqlStatementTwo.setString(7, networkName);
            mysqlStatementTwo.setString(8, campaignName);
            mysqlStatementTwo.setString(9, campaignId);
            mysqlStatementTwo.setString(10, adgroupName);
            mysqlStatementTwo.setString(11, adgroupId);
            mysqlStatementTwo.setString(12, creativeName);
            mysqlStatementTwo.setString(13, creativeId);
            mysqlStatementTwo.setInt(14, deliveryMode);
            mysqlStatementTwo.setString(15, agentName);
            mysqlStatementTwo.setString(16, trackId);
            mysqlStatementTwo.setString(17, trackName);
            mysqlStatementTwo.setString(18, agentType);
            mysqlStatementTwo.setString(19, materialName);
            mysqlStatementTwo.setString(20, materialMd5);
            mysqlStatementTwo.setString(21, externalAction);
            mysqlStatementTwo.setInt(22, materialType);
            mysqlStatementTwo.setString(23, deliveryModeName);
            mysqlStatementTwo.setString(24, bidTypeName);
            mysqlStatementTwo.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementTwo.executeBatch();
        mysqlStatementTwo.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills material_name, material_md5 and material_type on adv_config rows whose material data
     * is missing or a placeholder. Those are rows with an empty name, an empty or null md5, a name
     * or md5 made only of digits, or the name "--". Values come from adv_material_insights in a
     * window ending at logday, excluding tiktok and google, matched on campaign, adgroup and ad id
     * together. This step runs in both project modes.
     */
    public void computeMaterial(PreparedStatement mysqlStatementThree, ResultSet resultSetThree,
            PreparedStatement mysqlStatementThreeNot, String sql,String logday) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        // Inclusive lower bound from getFewDaysAgoString(logday, -10), a shorter window than the
        // -30 offset used by the account and loss-info steps.
        String lastday = DateUtil.getFewDaysAgoString(logday, -10);
        // For "facebook" insight rows a null material_md5 falls back to material_id; other media
        // pass material_md5 as is. Columns 18, 19 and 21 come from insights, and the rest is
        // copied from adv_config.
        String sqlThree = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, " +
                "a.account_id, a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, " +
                "a.creative_id, a.delivery_mode, a.agent_name, a.track_id, a.track_name, b.material_name, " +
                "b.material_md5, a.external_action, b.material_type, a.delivery_mode_name, a.bid_type_name from " +
                "(select * from adv_config where material_name = '' or material_md5 = '' or material_md5 is null or material_name REGEXP '^[0-9]+$' or " +
                "material_md5 REGEXP '^[0-9]+$' or material_name = '--')a inner join (select distinct campaign_id, " +
                "adgroup_id, ad_id, material_name, case when media = 'facebook' then ifnull(material_md5, " +
                "material_id) else material_md5 end as material_md5, material_type from adv_material_insights where day >= '"+lastday+"' " +
                "and day <= '"+logday+"' and media not in ('tiktok', 'google'))b on a.campaign_id = b.campaign_id and " +
                "a.adgroup_id = b.adgroup_id and a.creative_id = b.ad_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementFour.setString(1, logday2);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, trackId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Non-china material fill from tiktok rows of adv_material_insights, whose ad_id_list holds
     * several comma-separated ad ids. A row qualifies when its material_name or material_md5 is
     * empty or its name is all digits. Unlike computeMaterial, a null md5 or the name "--" does
     * not qualify. It runs after computeMaterial in computeSql.
     */
    public void computeTiktokMaterial(PreparedStatement mysqlStatementThree, ResultSet resultSetThree, PreparedStatement mysqlStatementThreeNot, String sql,String logday) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        String lastday = DateUtil.getFewDaysAgoString(logday, -10);
        // FIND_IN_SET matches the creative id as a whole list element: creative "702" against
        // "701,702" returns position 2, so the row joins, while "70" would not match. Insight rows
        // with an empty material_name are excluded, so they never supply an empty name.
        String sqlThree = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, " +
                "a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, " +
                "a.creative_id, a.delivery_mode, a.agent_name, a.track_id, a.track_name, b.material_name, " +
                "b.material_md5, a.external_action, b.material_type, a.delivery_mode_name, a.bid_type_name " +
                "from (select * from adv_config where material_name = '' or material_md5 = '' or " +
                "material_name REGEXP '^[0-9]+$')a inner join (select distinct ad_id_list, material_name, material_md5, " +
                "material_type from adv_material_insights where day >= '"+lastday+"' " +
                "and day <= '"+logday+"' and media = 'tiktok' and ad_id_list != '' " +
                "and material_name != '')b on FIND_IN_SET(a.creative_id, b.ad_id_list) > 0";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementFour.setString(1, logday2);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, trackId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills external_action, delivery_mode_name and bid_type_name on adv_config rows whose
     * external_action is the empty string. The values come from toutiao_ad_project rows whose
     * project_id equals the row's campaign_id. The deep external action name is used when
     * non-empty, otherwise external_action_name. A NULL external_action does not satisfy the = ''
     * test, so such rows are not selected.
     */
    public void computeToutiaoExternalAction(PreparedStatement mysqlStatementThree, ResultSet resultSetThree,
            PreparedStatement mysqlStatementThreeNot, String sql) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        // Only columns 20, 22 and 23 come from b; a project with several distinct combinations
        // yields one row each, all for the same tracker.
        String sqlThree = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, " +
                "a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, a.creative_id, " +
                "a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, " +
                "a.material_md5, b.external_action, a.material_type, b.delivery_mode_name, b.bid_type_name from " +
                "(select logday, timezone, tracker, campaign_platform, media, account_id, networkname, " +
                "campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, " +
                "agent_name, track_id, track_name, material_name, " +
                "material_md5, material_type from adv_config where external_action = '')a inner join" +
                " (select distinct project_id, delivery_mode_name, if (deep_external_action_name = '' or deep_external_action_name is null, external_action_name, deep_external_action_name) as external_action, bid_type_name from toutiao_ad_project)b on a.campaign_id = b.project_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementFour.setString(1, logday2);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, trackId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills external_action and bid_type_name from tencent_ad_adgroup for adv_config rows whose
     * external_action is the empty string, matching the table's adgroup_id against the row's
     * campaign_id. The deep optimization goal name is preferred, with optimization_goal_name as
     * the fallback, and bid_scene_name is written as bid_type_name.
     */
    public void computeTencentExternalAction(PreparedStatement mysqlStatementThree, ResultSet resultSetThree,
            PreparedStatement mysqlStatementThreeNot, String sql) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        String sqlThree = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, " +
                "a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, a.creative_id, " +
                "a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, a.material_md5, " +
                "b.external_action, a.material_type, '', b.bid_scene_name from (select logday, timezone, tracker, " +
                "campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, " +
                "adgroup_id, creativename, creative_id, delivery_mode, agent_name, track_id, track_name, material_name, " +
                "material_md5, material_type from adv_config where external_action = '')a inner join " +
                "(select distinct adgroup_id, if (deep_optimization_goal_name = '' or deep_optimization_goal_name is null, optimization_goal_name, deep_optimization_goal_name) as external_action, bid_scene_name from tencent_ad_adgroup)b on a.campaign_id = b.adgroup_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            // Column 22 is the '' literal from the select, so delivery_mode_name is set to the
            // empty string on every matched row.
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementFour.setString(1, logday2);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, trackId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills external_action and bid_type_name from kuaishou_ad_unit, matching unit_id against the
     * adv_config row's adgroup_id, not its campaign_id, for rows whose external_action is the
     * empty string. deep_conversion_type_name is preferred when non-empty, otherwise
     * ocpx_action_type_name. delivery_mode_name is copied back from adv_config.
     */
    public void computeKuaishouExternalAction(PreparedStatement mysqlStatementThree, ResultSet resultSetThree,
            PreparedStatement mysqlStatementThreeNot, String sql) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        String sqlThree = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, " +
                "a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, a.creative_id, " +
                "a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, a.material_md5, " +
                "b.external_action, a.material_type, a.delivery_mode_name, b.bid_type from (select logday, " +
                "timezone, tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, " +
                "adgroup_id, creativename, creative_id, delivery_mode, agent_name, track_id, track_name, " +
                "material_name, material_md5, material_type, delivery_mode_name from adv_config where external_action = '')a " +
                "inner join (select distinct unit_id, bid_type, if (deep_conversion_type_name = '' or deep_conversion_type_name is null, " +
                "ocpx_action_type_name, deep_conversion_type_name) as external_action from kuaishou_ad_unit)b on a.adgroup_id = b.unit_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            String agentType = "";
            if ("true".equals(china_project)) {
                agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            }
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            // bid_type from kuaishou_ad_unit is written into the bid_type_name column at position
            // 24.
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementFour.setString(1, logday2);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, trackId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Fills delivery_mode_name from kuaishou_ad_campaign for adv_config rows where it is the empty
     * string, matched on campaign_id. external_action and bid_type_name are copied back as stored,
     * so values set by the earlier external-action steps are kept.
     */
    public void computeKuaishouOther(PreparedStatement mysqlStatementThree, ResultSet resultSetThree,
            PreparedStatement mysqlStatementThreeNot, String sql) throws Exception {
        Set<StringBuilder> sqlValues = new HashSet<StringBuilder>();
        StringBuilder values = new StringBuilder();
        sqlValues.add(values);
        int limit = 1;
        String sqlThree = "select a.logday, a.timezone, a.tracker, a.campaign_platform, a.media, a.account_id, " +
                "a.networkname, a.campaignname, a.campaign_id, a.adgroup, a.adgroup_id, a.creativename, a.creative_id, " +
                "a.delivery_mode, a.agent_name, a.track_id, a.track_name, a.material_name, a.material_md5, " +
                "a.external_action, a.material_type, b.delivery_mode_name, a.bid_type_name from (select logday, timezone, " +
                "tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, " +
                "adgroup_id, creativename, creative_id, delivery_mode, agent_name, track_id, track_name, material_name, " +
                "material_md5, material_type, external_action, bid_type_name from adv_config where " +
                "delivery_mode_name = '')a inner join (select distinct campaign_id, delivery_mode_name " +
                "from kuaishou_ad_campaign)b on a.campaign_id = b.campaign_id";
        ResultSet resultSetTwo = getMysqlReadStatement(sqlThree).executeQuery();
        PreparedStatement mysqlStatementFour = getMysqlStatement(sql);
        while (resultSetTwo.next()) {
            String logday2 = resultSetTwo.getString(1);
            String timezone = resultSetTwo.getString(2);
            String tracker = resultSetTwo.getString(3);
            String campaignPlatform = resultSetTwo.getString(4);
            String media = resultSetTwo.getString(5);
            String accountId = resultSetTwo.getString(6);
            String networkName = resultSetTwo.getString(7);
            String campaignName = resultSetTwo.getString(8);
            String campaignId = resultSetTwo.getString(9);
            String adgroupName = resultSetTwo.getString(10);
            String adgroupId = resultSetTwo.getString(11);
            String creativeName = resultSetTwo.getString(12);
            String creativeId = resultSetTwo.getString(13);
            Integer deliveryMode = resultSetTwo.getInt(14);
            String agentName = resultSetTwo.getString(15);
            // Here agent_type is derived without a china_project check; computeSql calls this
            // method only in china_project runs, so the outcome matches the other steps.
            String agentType = agentName.isEmpty() ? "" : agentName.split("-")[2];
            String trackId = resultSetTwo.getString(16);
            String trackName = resultSetTwo.getString(17);
            String materialName = resultSetTwo.getString(18);
            String materialMd5 = resultSetTwo.getString(19);
            String externalAction = resultSetTwo.getString(20);
            Integer materialType = resultSetTwo.getInt(21);
            String deliveryModeName = resultSetTwo.getString(22);
            String bidTypeName = resultSetTwo.getString(23);
            mysqlStatementFour.setString(1, logday2);
            mysqlStatementFour.setString(2, timezone);
            mysqlStatementFour.setString(3, tracker);
            mysqlStatementFour.setString(4, campaignPlatform);
            mysqlStatementFour.setString(5, media);
            mysqlStatementFour.setString(6, accountId);
            mysqlStatementFour.setString(7, networkName);
            mysqlStatementFour.setString(8, campaignName);
            mysqlStatementFour.setString(9, campaignId);
            mysqlStatementFour.setString(10, adgroupName);
            mysqlStatementFour.setString(11, adgroupId);
            mysqlStatementFour.setString(12, creativeName);
            mysqlStatementFour.setString(13, creativeId);
            mysqlStatementFour.setInt(14, deliveryMode);
            mysqlStatementFour.setString(15, agentName);
            mysqlStatementFour.setString(16, trackId);
            mysqlStatementFour.setString(17, trackName);
            mysqlStatementFour.setString(18, agentType);
            mysqlStatementFour.setString(19, materialName);
            mysqlStatementFour.setString(20, materialMd5);
            mysqlStatementFour.setString(21, externalAction);
            mysqlStatementFour.setInt(22, materialType);
            mysqlStatementFour.setString(23, deliveryModeName);
            mysqlStatementFour.setString(24, bidTypeName);
            mysqlStatementFour.addBatch();
            if (limit++ >= 8000) {
                values = new StringBuilder();
                sqlValues.add(values);
                limit = 1;
            }
            getInsertValueData(values, tracker, campaignPlatform, media, accountId, networkName, campaignName,
                    campaignId, adgroupName, adgroupId, creativeName, creativeId, deliveryMode, agentName, trackId,
                    trackName, agentType, materialName, materialMd5, externalAction, materialType, deliveryModeName,
                    bidTypeName, logday2, timezone);
        }
        mysqlStatementFour.executeBatch();
        mysqlStatementFour.getConnection().commit();
        if (sqlValues.size() != 0) {
            for (StringBuilder value : sqlValues) {
                upsertKudu(value.toString());
            }
        }
    }

    /**
     * Appends one parenthesised tuple plus a trailing comma to the chunk. Values follow the column
     * order of the upsert in upsertKudu, not the MySQL order: tracker first, logday and timezone
     * last. String fields are quoted and escaped by replaceData, while deliveryMode and
     * materialType are appended as bare numbers.
     */
    private void getInsertValueData(StringBuilder values, String tracker, String campaignPlatform, String media,
                                    String accountId, String networkName, String campaignName, String campaignId,
                                    String adgroupName, String adgroupId, String creativeName, String creativeId,
                                    Integer deliveryMode, String agentName, String trackId, String trackName,
                                    String agentType, String materialName, String materialMd5, String externalAction,
                                    Integer materialType, String deliveryModeName, String bidTypeName, String logday,
                                    String timezone) throws SQLException {
        values.append("(");
        // tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup,
        // adgroup_id, creativename, creative_id, delivery_mode, agent_name, track_id, track_name, agent_type, material_name,
        // material_md5, external_action, material_type, delivery_mode_name, bid_type_name, dt, timezone
        values.append(replaceData(tracker)).append(",");
        values.append(replaceData(campaignPlatform)).append(",");
        values.append(replaceData(media)).append(",");
        values.append(replaceData(accountId)).append(",");
        values.append(replaceData(networkName)).append(",");
        values.append(replaceData(campaignName)).append(",");
        values.append(replaceData(campaignId)).append(",");
        values.append(replaceData(adgroupName)).append(",");
        values.append(replaceData(adgroupId)).append(",");
        values.append(replaceData(creativeName)).append(",");
        values.append(replaceData(creativeId)).append(",");
        values.append(deliveryMode).append(",");
        values.append(replaceData(agentName)).append(",");
        values.append(replaceData(trackId)).append(",");
        values.append(replaceData(trackName)).append(",");
        values.append(replaceData(agentType)).append(",");
        values.append(replaceData(materialName)).append(",");
        values.append(replaceData(materialMd5)).append(",");
        values.append(replaceData(externalAction)).append(",");
        values.append(materialType).append(",");
        values.append(replaceData(deliveryModeName)).append(",");
        values.append(replaceData(bidTypeName)).append(",");
        // logday is wrapped in single quotes without escaping, and timezone is appended bare, so a
        // timezone of "8" becomes the numeric literal 8 in the upsert.
        values.append("'" + logday + "',").append(timezone);
        // Every tuple ends with a comma, including the last; upsertKudu removes the final one.
        values.append("),");
    }

    /**
     * Turns a string into a quoted SQL literal, with null and empty both becoming ''. Backslashes
     * are doubled first, and then each single quote gets a backslash in front. The order matters,
     * since doubling afterwards would also double the backslashes just added. Example: O'Ne\il
     * becomes 'O\'Ne\\il'.
     */
    private String replaceData(String data) {
        if (data != null && !"".equals(data)) {
            // The Java literals are escaped twice over: the first pattern matches one backslash
            // and its replacement writes two, and the quote replacement writes a backslash
            // followed by the quote.
            return "'" + data.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'";
        }
        return "''";
    }

    /**
     * Runs one upsert statement for a chunk of tuples from getInsertValueData. It always uses the
     * big-data statement with id "3", not the statementId of the run. An empty chunk does nothing,
     * and the statement is closed right after execute.
     */
    public void upsertKudu(String values) throws Exception {
        if (values.length() > 0) {
            // The 24 column names here must stay in the order in which getInsertValueData appends
            // values; dt receives the logday value and substring drops the trailing comma.
            String sql = "upsert into adv_config (tracker, campaign_platform, media, account_id, " +
                    "networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, " +
                    "delivery_mode, agent_name, track_id, track_name, agent_type, material_name, material_md5, " +
                    "external_action, material_type, delivery_mode_name, bid_type_name, dt, timezone) values " +
                    values.substring(0, values.length() - 1);
            Statement statement = getBigDataStatement("3");
            statement.execute(sql);
            statement.close();
        }
    }

    /**
     * Command-line entry that expects exactly logday, statementId and timezone. With any other
     * argument count, or a logday for which DateUtil.getDay returns null, main returns without
     * doing anything and without any message.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                AdvTrackerConfigAggregateNew advTrackerConfigAggregate = new AdvTrackerConfigAggregateNew();
                advTrackerConfigAggregate.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }

}
