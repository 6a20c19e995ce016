/*
 * Builds a daily report of advertising activations, new devices, new users and payments from
 * big-data tables, and writes it into MySQL in place of any rows already stored for that day. The
 * single method runs two phases in order. The first aggregates by tracker key into
 * ad_adv_active_tracker when the inherited tracker flag is "true", and otherwise by network,
 * campaign, ad group and creative into ad_adv_active. The second phase runs only under the tracker
 * flag and repeats the tracker aggregation split by serverid into ad_adv_server_active_tracker.
 * Each phase builds one SQL string, reads its rows through getBigDataStatement and copies them
 * into a batched MySQL statement from getMysqlStatement; main runs the whole job for a day given
 * on the command line.
 */
package com.fennolor.bi.compute.offline.advertise.adjust;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends SQLBase, which supplies the tracker and time_zone settings, the big-data and MySQL
 * statement factories, and closeAllConnection.
 */
public class AdvActiveTran  extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Replaces the report rows for day. The day string is spliced as-is into every dt filter and
     * delete, so it must match the form of the dt values in the source tables. statementId is
     * passed only to getBigDataStatement. An exception in the first phase also skips the second,
     * because the second try block only starts after the first one's finally.
     */
    @Override
    public  void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        // Times the phase for the end log line; getTimeAndReset is read once at the end of each
        // phase.
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;

        try {
            // tracker is compared as a string, so only the exact value "true" selects the tracker
            // layout, and any other value falls through to the network and campaign layout.
            if(tracker.equals("true")){
                statement = getBigDataStatement(statementId);
                StringBuilder sb = new StringBuilder();
                // The outer select sums every measure per key because the full-join chain can emit
                // the same key more than once. Each join compares only against b, so a key missing
                // from b but present in both c and d arrives as two rows, one with c's newmac and
                // one with d's newuser, and this grouping folds them into one. A null platform
                // becomes an empty string.
                sb.append("select ifnull(cast(platform as string),'') platform, country, tracker, appid, sum(tdactivate)tdactivate, sum(matchins)matchins, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice, sum(rolecreatedevice)rolecreatedevice from (");
                // Each key takes the first non-null value among the joined subqueries, because a
                // full join leaves the key columns null on every side that had no matching row.
                sb.append("select coalesce(b.platform,b1.platform,c.platform,d.platform,e.platform,f.platform,g.platform) platform, coalesce(b.country,b1.country,c.country,d.country,e.country,f.country,g.country) country, coalesce(b.tracker,b1.tracker,c.tracker,d.tracker,e.tracker,f.tracker,g.tracker) tracker, coalesce(b.appid,b1.appid,c.appid,d.appid,e.appid,f.appid,g.appid) appid, ");
                // Measures that are missing on a side become 0, so the outer sums and the later
                // getInt calls see numbers instead of nulls.
                sb.append("nvl(tdactivate,0)tdactivate, nvl(matchins,0)matchins, nvl(cm,0)newmac, nvl(cu,0)newuser, nvl(tp,0)paymoney, nvl(pu,0)payuser, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice, nvl(rcd,0)rolecreatedevice from ( ");
                // When time_zone is exactly "20", the activation count reads only the dt partition
                // equal to day; any other value takes the widened window below.
                if(time_zone.equals("20")) {
                    sb.append("select platform, country, tracker, appid, nvl(count(distinct adid),0)tdactivate from adevent where dt = '" + day + "' ");
                }else{
                    // The dt range is bounded by DateUtil offsets -1 and 1 around day, and the
                    // eventtime bounds are computed for day's 00:00:00 to 23:59:59 in time_zone by
                    // TimeUtil.strToTimestamp. The partition scan is therefore wider than day, and
                    // eventtime trims it back to that span, with both ends inclusive.
                    String begintime = DateUtil.getFewDaysAgoString(day, -1);
                    String overtime = DateUtil.getFewDaysAgoString(day, 1);
                    long dtbegintime = TimeUtil.strToTimestamp(day + " 00:00:00", time_zone);
                    long dtovertime = TimeUtil.strToTimestamp(day + " 23:59:59", time_zone);
                    sb.append("select platform, country, tracker, appid, nvl(count(distinct adid),0)tdactivate from adevent where dt >= '" + begintime + "' and dt <= '" + overtime + "' and eventtime >= " + dtbegintime + " and eventtime <= " + dtovertime + " ");
                }
                sb.append("group by platform, country, tracker, appid)b ");
                sb.append("full join( ");
                if(time_zone.equals("20")) {
                    // matchins counts distinct adid values in the same window that also appear
                    // anywhere in addeviceidaggregate. The window logic mirrors the tdactivate
                    // subquery, so both counts cover the same events.
                    sb.append("select platform, country, tracker, appid, nvl(count(distinct adid),0)matchins from adevent where dt = '" + day + "' and adid in (select distinct adid from addeviceidaggregate) ");
                }else{
                    String begintime = DateUtil.getFewDaysAgoString(day, -1);
                    String overtime = DateUtil.getFewDaysAgoString(day, 1);
                    long dtbegintime = TimeUtil.strToTimestamp(day + " 00:00:00", time_zone);
                    long dtovertime = TimeUtil.strToTimestamp(day + " 23:59:59", time_zone);
                    sb.append("select platform, country, tracker, appid, nvl(count(distinct adid),0)matchins from adevent where dt >= '" + begintime + "' and dt <= '" + overtime + "' and eventtime >= " + dtbegintime + " and eventtime <= " + dtovertime + " and adid in (select distinct adid from addeviceidaggregate) ");
                }
                sb.append("group by platform, country, tracker, appid)b1 ");
                // Joins on all four keys against b. A null in any key column never compares equal,
                // so such rows stay unmatched here and are merged only by the outer grouping.
                sb.append("on b.platform = b1.platform and b.country = b1.country and b.tracker = b1.tracker and b.appid = b1.appid ");
                sb.append("full join( ");
                // New devices come from the single dt partition equal to day, with no time-zone
                // widening.
                sb.append("select platform, country, tracker, appid, count(distinct deviceid)cm from ad_adv_totalmaccreate ");
                sb.append("where dt = '" + day + "' ");
                sb.append("group by platform, country, tracker, appid ");
                sb.append(")c ");
                sb.append("on b.platform = c.platform and b.country = c.country and b.tracker = c.tracker and b.appid = c.appid ");
                sb.append("full join( ");
                sb.append("select platform, country, tracker, appid, count(distinct userid)cu from ad_adv_totalusercreate ");
                sb.append("where dt = '" + day + "' ");
                sb.append("group by platform, country, tracker, appid ");
                sb.append(")d ");
                sb.append("on b.platform = d.platform and b.country = d.country and b.tracker = d.tracker and b.appid = d.appid ");
                sb.append("full join( ");
                // Paying new users: users created on day are inner-joined to their addcash summed
                // for day, so only users with a cash row appear. pu counts them and tp adds their
                // totals; for example, two new users paying 3 and 5 give pu = 2 and tp = 8, while
                // a new user with no cash row adds nothing.
                sb.append("select platform, country, tracker, appid, count(distinct userid)pu, sum(totalpay)tp from ( ");
                sb.append("select platform, country, tracker, appid, a.userid, totalpay from ");
                sb.append("(select distinct platform, country, tracker, appid, userid from ad_adv_totalusercreate ");
                sb.append("where dt = '" + day + "')a ");
                sb.append("inner join ( ");
                sb.append("select userid, sum(cashadd) totalpay from addcash ");
                sb.append("where dt = '" + day + "' ");
                sb.append("group by userid ");
                sb.append(")b on a.userid = b.userid)c ");
                sb.append("group by platform, country, tracker, appid ");
                sb.append(")e ");
                sb.append("on b.platform = e.platform and b.country = e.country and b.tracker = e.tracker and b.appid = e.appid ");
                sb.append("full join( ");
                // The same computation keyed by deviceid: new devices joined to day's cash summed
                // per device give paydevice and devicepaymoney.
                sb.append("select platform, country, tracker, appid, count(distinct deviceid)pd, sum(totalpay)dtp from ( ");
                sb.append("select platform, country, tracker, appid, a.deviceid, totalpay from ");
                sb.append("(select distinct platform, country, tracker, appid, deviceid from ad_adv_totalmaccreate ");
                sb.append("where dt = '" + day + "')a ");
                sb.append("inner join ( ");
                sb.append("select deviceid, sum(cashadd) totalpay from addcash ");
                sb.append("where dt = '" + day + "' ");
                sb.append("group by deviceid ");
                sb.append(")b on a.deviceid = b.deviceid)c ");
                sb.append("group by platform, country, tracker, appid ");
                sb.append(")f ");
                sb.append("on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker and b.appid = f.appid ");
                sb.append("full join( ");
                // Counts new devices of day that also have a rolecreate row for day. The distinct
                // on both inputs keeps a device with several roles counted once.
                sb.append("select platform, country, tracker, appid, count(distinct deviceid)rcd from ( ");
                sb.append("select platform, country, tracker, appid, a.deviceid from ");
                sb.append("(select distinct platform, country, tracker, appid, deviceid from ad_adv_totalmaccreate ");
                sb.append("where dt = '" + day + "')a ");
                sb.append("inner join ( ");
                sb.append("select distinct deviceid from rolecreate ");
                sb.append("where dt = '" + day + "' ");
                sb.append(")b on a.deviceid = b.deviceid)c ");
                sb.append("group by platform, country, tracker, appid ");
                sb.append(")g ");
                sb.append("on b.platform = g.platform and b.country = g.country and b.tracker = g.tracker and b.appid = g.appid ");
                sb.append(")a group by platform, country, tracker, appid");

                // Prints the full query text to standard output before running it; only this
                // branch prints.
                System.out.println(sb);
                rs = statement.executeQuery(sb.toString());

                // Fourteen placeholders: day first, then the four key columns and nine measures in
                // the query's select order.
                ps = getMysqlStatement("insert into ad_adv_active_tracker values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");


                // The delete is queued ahead of every insert in the same batch, so executeBatch
                // clears day's earlier rows before writing new ones, and a rerun replaces rather
                // than duplicates. If the query returns no rows, the batch still holds and runs
                // the delete.
                ps.addBatch("delete from ad_adv_active_tracker where logdate = '"+day+"' ");

                // Result columns 1 to 13 map one-to-one onto parameters 2 to 14. Every measure,
                // including the money sums, is read with getInt and written with setInt.
                while(rs.next()){
                    ps.setString(1,day);
                    ps.setString(2,rs.getString(1));
                    ps.setString(3,rs.getString(2));
                    ps.setString(4,rs.getString(3));
                    ps.setString(5,rs.getString(4));
                    ps.setInt(6,rs.getInt(5));
                    ps.setInt(7,rs.getInt(6));
                    ps.setInt(8,rs.getInt(7));
                    ps.setInt(9,rs.getInt(8));
                    ps.setInt(10,rs.getInt(9));
                    ps.setInt(11,rs.getInt(10));
                    ps.setInt(12,rs.getInt(11));
                    ps.setInt(13,rs.getInt(12));
                    ps.setInt(14,rs.getInt(13));
                    ps.addBatch();
                }

                // The delete and the inserts are sent together, then committed explicitly through
                // the statement's connection.
                ps.executeBatch();
                ps.getConnection().commit();

            }else{
                statement = getBigDataStatement(statementId);
                StringBuilder sb = new StringBuilder();
                // Non-tracker layout: keyed by platform, country, networkname, campaignname,
                // adgroup and creativename, with activations, new devices, new users and the
                // user-based payment pair. The outer select lists country before networkname, and
                // that order decides which columns are read below.
                sb.append("select ifnull(cast(platform as string),'') platform, country, networkname, campaignname, adgroup, creativename, sum(tdactivate)tdactivate, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser from (");
                sb.append("select coalesce(b.platform,c.platform,d.platform,e.platform) platform, coalesce(b.networkname,c.networkname,d.networkname,e.networkname) networkname, coalesce(b.country,c.country,d.country,e.country) country, coalesce(b.campaignname,c.campaignname,d.campaignname,e.campaignname) campaignname, coalesce(b.adgroup,c.adgroup,d.adgroup,e.adgroup) adgroup, coalesce(b.creativename,c.creativename,d.creativename,e.creativename) creativename, ");
                sb.append("nvl(tdactivate,0)tdactivate, nvl(cm,0)newmac, nvl(cu,0)newuser, nvl(tp,0)paymoney, nvl(pu,0)payuser from ( ");
                if(time_zone.equals("20")) {
                    sb.append("select platform, networkname, country, campaignname, adgroup, creativename, nvl(count(distinct adid),0)tdactivate from adevent where dt = '" + day + "' ");
                }else{
                    // Uses the same widened window as the tracker branch: DateUtil offsets for the
                    // dt range, and eventtime held to day in time_zone.
                    String begintime = DateUtil.getFewDaysAgoString(day, -1);
                    String overtime = DateUtil.getFewDaysAgoString(day, 1);
                    long dtbegintime = TimeUtil.strToTimestamp(day + " 00:00:00", time_zone);
                    long dtovertime = TimeUtil.strToTimestamp(day + " 23:59:59", time_zone);
                    sb.append("select platform, networkname, country, campaignname, adgroup, creativename, nvl(count(distinct adid),0)tdactivate from adevent where dt >= '"+begintime+"' and dt <= '"+overtime+"' and eventtime >= "+dtbegintime+" and eventtime <= "+dtovertime+" ");
                }
                sb.append("group by platform, networkname, country, campaignname, adgroup, creativename)b ");
                sb.append("full join( ");
                sb.append("select platform, networkname, country, campaignname, adgroup, creativename, count(distinct deviceid)cm from bi_ad_adv_totalmaccreate ");
                // The bi_ tables are filtered on both dt and createday equal to day, so only
                // records created on day itself are counted.
                sb.append("where dt = '" + day + "' and createday = '" + day + "' ");
                sb.append("group by platform, networkname, country, campaignname, adgroup, creativename ");
                sb.append(")c ");
                // Joins on all six keys against b only; keys present only in c, d or e are merged
                // by the outer grouping, as in the tracker branch.
                sb.append("on b.platform = c.platform and b.networkname = c.networkname and b.country = c.country and b.campaignname = c.campaignname and b.adgroup = c.adgroup and b.creativename = c.creativename ");
                sb.append("full join( ");
                sb.append("select platform, networkname, country, campaignname, adgroup, creativename, count(distinct userid)cu from bi_ad_adv_totalusercreate ");
                sb.append("where dt = '" + day + "' and createday = '" + day + "' ");
                sb.append("group by platform, networkname, country, campaignname, adgroup, creativename ");
                sb.append(")d ");
                sb.append("on b.platform = d.platform and b.networkname = d.networkname and b.country = d.country and b.campaignname = d.campaignname and b.adgroup = d.adgroup and b.creativename = d.creativename ");
                sb.append("full join( ");
                // Only user-based payment is computed in this layout; there is no per-device
                // payment or role-creation subquery.
                sb.append("select platform, networkname, country, campaignname, adgroup, creativename, count(distinct userid)pu, sum(totalpay)tp from ( ");
                sb.append("select platform, networkname, country, campaignname, adgroup, creativename, a.userid, totalpay from ");
                sb.append("(select distinct platform, networkname, country, campaignname, adgroup, creativename, userid from bi_ad_adv_totalusercreate ");
                sb.append("where dt = '" + day + "' and createday = '" + day + "')a ");
                sb.append("inner join ( ");
                sb.append("select userid, sum(cashadd) totalpay from addcash ");
                sb.append("where dt = '" + day + "' ");
                sb.append("group by userid ");
                sb.append(")b on a.userid = b.userid)c ");
                sb.append("group by platform, networkname, country, campaignname, adgroup, creativename ");
                sb.append(")e ");
                sb.append("on b.platform = e.platform and b.networkname = e.networkname and b.country = e.country and b.campaignname = e.campaignname and b.adgroup = e.adgroup and b.creativename = e.creativename ");
                sb.append(")a group by platform, networkname, country, campaignname, adgroup, creativename");


                rs = statement.executeQuery(sb.toString());

                // Twelve placeholders: day, the six keys and five measures.
                ps = getMysqlStatement("insert into ad_adv_active values (?,?,?,?,?,?,?,?,?,?,?,?)");


                // Uses the same delete-first batch, aimed at ad_adv_active, so a rerun for day
                // replaces its rows.
                ps.addBatch("delete from ad_adv_active where logdate = '"+day+"' ");

                while(rs.next()){
                    ps.setString(1,day);
                    ps.setString(2,rs.getString(1));
                    ps.setString(3,rs.getString(2));
                    // The four free-text attribution names pass through StringUtil.filterEmoji
                    // before insertion; platform and country are written as read.
                    ps.setString(4,StringUtil.filterEmoji(rs.getString(3),null));
                    ps.setString(5,StringUtil.filterEmoji(rs.getString(4),null));
                    ps.setString(6, StringUtil.filterEmoji(rs.getString(5), null));
                    ps.setString(7,StringUtil.filterEmoji(rs.getString(6),null));
                    ps.setInt(8,rs.getInt(7));
                    ps.setInt(9,rs.getInt(8));
                    ps.setInt(10,rs.getInt(9));
                    ps.setInt(11,rs.getInt(10));
                    ps.setInt(12,rs.getInt(11));
                    ps.addBatch();
                }

                ps.executeBatch();
                ps.getConnection().commit();
            }


            // Logged only when the chosen branch finished without an exception.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // Releases the MySQL statement, the big-data statement and the result set, even when
            // the query or batch fails, before the per-server phase begins.
            closeAllConnection(ps, statement,rs);
        }

        //======分服统计===================
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        // The per-server phase keeps its own timer and handles, separate from those closed above.
        TimeUtil ttt = new TimeUtil();
        PreparedStatement mysqlStatement1 = null;
        Statement aStatement = null;
        ResultSet rsq = null;
        try {
            // Per-server figures are produced only under the tracker layout; with any other
            // tracker value, this phase only logs start and end.
            if(tracker.equals("true")) {
                aStatement = getBigDataStatement(statementId);
                StringBuilder asb = new StringBuilder();
                // Adds serverid to the key and has no adevent subquery, so there are no tdactivate
                // or matchins columns. c, the new-device counts, is the side every later join
                // compares against, and the outer sum merges keys that c lacks.
                asb.append("select ifnull(cast(platform as string),'') platform, country, tracker,serverid, appid, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice, sum(rolecreatedevice)rolecreatedevice from ( ");
                asb.append("select coalesce(c.platform,d.platform,e.platform,f.platform,g.platform) platform, coalesce(c.country,d.country,e.country,f.country,g.country) country, coalesce(c.tracker,d.tracker,e.tracker,f.tracker,g.tracker) tracker, coalesce(c.serverid,d.serverid,e.serverid,f.serverid,g.serverid) serverid, coalesce(c.appid,d.appid,e.appid,f.appid,g.appid) appid, ");
                asb.append("nvl(cm,0)newmac, nvl(cu,0)newuser, nvl(tp,0)paymoney, nvl(pu,0)payuser, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice, nvl(rcd,0)rolecreatedevice from ( ");
                // The subqueries list serverid and appid after the counts. The joins, coalesce and
                // outer select refer to columns by name, so this order does not change the result
                // columns.
                asb.append("select platform, country, tracker, count(distinct deviceid)cm,serverid,appid from ad_adv_totalmaccreate ");
                asb.append("where dt = '" + day + "' ");
                asb.append("group by platform, country, tracker,serverid, appid ");
                asb.append(")c ");
                asb.append("full join( ");
                asb.append("select platform, country, tracker, count(distinct userid)cu,serverid, appid from ad_adv_totalusercreate ");
                asb.append("where dt = '" + day + "' ");
                asb.append("group by platform, country, tracker,serverid,appid ");
                asb.append(")d ");
                // Joins on all five keys including serverid; null keys never match and are left to
                // the outer grouping.
                asb.append("on c.platform = d.platform and c.country = d.country and c.tracker = d.tracker and c.serverid = d.serverid and c.appid = d.appid ");
                asb.append("full join( ");
                asb.append("select platform, country, tracker, count(distinct userid)pu, sum(totalpay)tp,serverid,appid from ( ");
                asb.append("select platform, country, tracker, a.userid, totalpay,serverid,appid from ");
                asb.append("(select distinct platform, country, tracker, userid,serverid,appid from ad_adv_totalusercreate ");
                asb.append("where dt = '" + day + "')a ");
                asb.append("inner join ( ");
                asb.append("select userid, sum(cashadd) totalpay from addcash ");
                asb.append("where dt = '" + day + "' ");
                asb.append("group by userid  ");
                asb.append(")b on a.userid = b.userid)c ");
                asb.append("group by platform, country, tracker,serverid,appid ");
                asb.append(")e ");
                asb.append("on c.platform = e.platform and c.country = e.country and c.tracker = e.tracker and c.serverid = e.serverid and c.appid = e.appid ");
                asb.append("full join( ");
                asb.append("select platform, country, tracker, count(distinct deviceid)pd, sum(totalpay)dtp,serverid,appid from ( ");
                asb.append("select platform, country, tracker, a.deviceid, totalpay,serverid,appid from ");
                asb.append("(select distinct platform, country, tracker, deviceid,serverid,appid from ad_adv_totalmaccreate ");
                asb.append("where dt = '" + day + "')a ");
                asb.append("inner join ( ");
                asb.append("select deviceid, sum(cashadd) totalpay  from addcash ");
                asb.append("where dt = '" + day + "' ");
                asb.append("group by deviceid  ");
                asb.append(")b on a.deviceid = b.deviceid)c ");
                asb.append("group by platform, country, tracker,serverid,appid ");
                asb.append(")f ");
                asb.append("on c.platform = f.platform and c.country = f.country and c.tracker = f.tracker  and c.serverid = f.serverid   and c.appid = f.appid ");
                asb.append("full join( ");
                asb.append("select platform, country, tracker, count(distinct deviceid)rcd,serverid, appid from ( ");
                asb.append("select platform, country, tracker, a.deviceid,serverid,appid from ");
                asb.append("(select distinct platform, country, tracker, deviceid,serverid,appid from ad_adv_totalmaccreate ");
                asb.append("where dt = '" + day + "')a ");
                asb.append("inner join ( ");
                asb.append("select distinct deviceid from rolecreate ");
                asb.append("where dt = '" + day + "' ");
                asb.append(")b on a.deviceid = b.deviceid)c ");
                asb.append("group by platform, country, tracker,serverid,appid ");
                asb.append(")g ");
                asb.append("on c.platform = g.platform and c.country = g.country and c.tracker = g.tracker  and c.serverid = g.serverid and c.appid = g.appid   ");
                asb.append(")a group by platform, country, tracker,serverid,appid ");
                rsq = aStatement.executeQuery(asb.toString());
                // Thirteen placeholders: day, then platform, country, tracker, serverid and appid,
                // then seven measures, matching result columns 1 to 12.
                mysqlStatement1 = getMysqlStatement("insert into ad_adv_server_active_tracker values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
                // Uses the same delete-first batch, so day's per-server rows are replaced on each
                // run.
                mysqlStatement1.addBatch("delete from ad_adv_server_active_tracker where logdate = '" + day + "' ");
                while (rsq.next()) {
                    mysqlStatement1.setString(1,day);
                    mysqlStatement1.setString(2, rsq.getString(1));
                    mysqlStatement1.setString(3, rsq.getString(2));
                    mysqlStatement1.setString(4, rsq.getString(3));
                    mysqlStatement1.setString(5,rsq.getString(4));
                    mysqlStatement1.setString(6,rsq.getString(5));
                    mysqlStatement1.setInt(7, rsq.getInt(6));
                    mysqlStatement1.setInt(8, rsq.getInt(7));
                    mysqlStatement1.setInt(9, rsq.getInt(8));
                    mysqlStatement1.setInt(10, rsq.getInt(9));
                    mysqlStatement1.setInt(11, rsq.getInt(10));
                    mysqlStatement1.setInt(12, rsq.getInt(11));
                    mysqlStatement1.setInt(13, rsq.getInt(12));
                    mysqlStatement1.addBatch();
                }
                mysqlStatement1.executeBatch();
                mysqlStatement1.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", ttt.getTimeAndReset());
        }finally {
            closeAllConnection(mysqlStatement1, aStatement,rsq);
        }
    }

    /**
     * Runs one day's job when given exactly two arguments: a day that DateUtil.getDay accepts, and
     * a statement id. Any other input returns without output or error.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new AdvActiveTran().selectAndInsertMysql(args[0],args[1]);
        }
    }

}
