/*
 * Computes one day's activation, new-device, new-user and payment totals for ad traffic in one
 * timezone and rewrites them into MySQL. selectAndInsertMysql picks one of two report shapes from
 * the inherited tracker setting. One is grouped by platform, country and tracker, with extra
 * device-payment, adid-match and role-creation counts, written to ad_adv_active_tracker. The other
 * is grouped by platform, country and four attribution name columns, written to ad_adv_active.
 * Each branch builds a single query from full-joined per-key aggregates, reads the result, and
 * sends a batch that deletes the day and timezone before inserting, then commits.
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

/**
 * 传统广告激活(按平台、国家、媒介)
 */
public class AdvActiveTran extends SQLBase {
  private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

  @Override
  public void selectAndInsertMysql(String day, String statementId, String timezone)
      throws Exception {
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    TimeUtil timeUtil = new TimeUtil();
    PreparedStatement pstmtInsert = null;
    Statement stmtSelect = null;
    ResultSet rs = null;
    // Every subquery on event tables shares this window. dt spans beginDateStr to endDateStr, and
    // the inclusive eventtime bounds from the timezone cut it to the local day. The create tables
    // are instead filtered by dt = day and timezone.
    String beginDateStr = DateUtil.getFewDaysAgoString(day, -1);
    String endDateStr = DateUtil.getFewDaysAgoString(day, 1);
    long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
    long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
    try {
      // tracker is not declared in this class, so it comes from SQLBase. equals is called on it,
      // and only the exact text "true" selects the tracker report.
      if (tracker.equals("true")) {
        stmtSelect = getBigDataStatement(statementId);

        // 查询充值用户和按设备去重的激活数
        StringBuilder sqlAdjustTodaySys = new StringBuilder();
        // The outer query sums every metric per key, because the full joins below can split one
        // key across several rows. ifnull turns a null platform into an empty string.
        sqlAdjustTodaySys.append(
            "select ifnull(cast(platform as string),'') platform, country, tracker, sum(tdactivate)tdactivate, sum(matchins)matchins, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser, sum(devicepaymoney)devicepaymoney, sum(paydevice)paydevice, sum(rolecreatedevice)rolecreatedevice from (");
        // coalesce takes each key column from the first subquery that has it. A row present only
        // in subquery e therefore gets its platform, country and tracker from e.
        sqlAdjustTodaySys.append("select coalesce(b.platform,b1.platform,c.platform,d.platform,e.platform,f.platform,g.platform) platform, coalesce(b.country,b1.country,c.country,d.country,e.country,f.country,g.country) country, coalesce(b.tracker,b1.tracker,c.tracker,d.tracker,e.tracker,f.tracker,g.tracker) tracker, ");
        // nvl sets a metric to 0 where the subquery for it had no row for that key, so the outer
        // sums stay numeric.
        sqlAdjustTodaySys.append("nvl(tdactivate,0)tdactivate, nvl(matchins,0)matchins, nvl(cm,0)newmac, nvl(cu,0)newuser, nvl(tp,0)paymoney, nvl(pu,0)payuser, nvl(dtp,0)devicepaymoney, nvl(pd,0)paydevice, nvl(rcd,0)rolecreatedevice from ( ");
        // tdactivate counts distinct adids with an adevent in the day's window.
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, nvl(count(distinct adid),0)tdactivate from adevent ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys.append("group by platform, country, tracker)b ");
        sqlAdjustTodaySys.append("full join( ");
        // matchins repeats that count but keeps only adids also present in addeviceidaggregate.
        // For any key it can never exceed tdactivate.
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, nvl(count(distinct adid),0)matchins from adevent ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys.append("and adid in (select distinct adid from addeviceidaggregate) ");
        sqlAdjustTodaySys.append("group by platform, country, tracker)b1 ");
        // Every join compares against b's columns, never the previous subquery's. Say key (ios,
        // US, X) is missing from b but present in c and d. It then shows up as two rows, one with
        // only newmac and one with only newuser, and the outer group by adds them into one. A key
        // with a null column also fails these equality joins and is merged only by the outer
        // grouping.
        sqlAdjustTodaySys.append("on b.platform = b1.platform and b.country = b1.country and b.tracker = b1.tracker ");
        sqlAdjustTodaySys.append("full join( ");
        // newmac counts distinct devices recorded in ad_adv_totalmaccreate for this dt and
        // timezone.
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, count(distinct deviceid)cm from ad_adv_totalmaccreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(" ");
        sqlAdjustTodaySys.append("group by platform, country, tracker ");
        sqlAdjustTodaySys.append(")c ");
        sqlAdjustTodaySys
            .append("on b.platform = c.platform and b.country = c.country and b.tracker = c.tracker ");
        sqlAdjustTodaySys.append("full join( ");
        // newuser counts distinct users recorded in ad_adv_totalusercreate for this dt and
        // timezone.
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, count(distinct userid)cu from ad_adv_totalusercreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(" ");
        sqlAdjustTodaySys.append("group by platform, country, tracker ");
        sqlAdjustTodaySys.append(")d ");
        sqlAdjustTodaySys
            .append("on b.platform = d.platform and b.country = d.country and b.tracker = d.tracker ");
        sqlAdjustTodaySys.append("full join( ");
        // Covers users created on the day who also paid in the window. The inner join drops
        // non-payers. A user paying 3 and 5 gets totalpay 8, adds 8 to tp and counts once in pu.
        sqlAdjustTodaySys
            .append("select platform, country, tracker, count(distinct userid)pu, sum(totalpay)tp from ( ");
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, a.userid, totalpay from (select distinct platform, country, tracker, userid from ad_adv_totalusercreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(")a ");
        sqlAdjustTodaySys.append("inner join ( ");
        sqlAdjustTodaySys.append("select userid, sum(cashadd) totalpay from addcash ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys.append("group by userid ");
        sqlAdjustTodaySys.append(")b on a.userid = b.userid)c ");
        sqlAdjustTodaySys.append("group by platform, country, tracker ");
        sqlAdjustTodaySys.append(")e ");
        sqlAdjustTodaySys
            .append("on b.platform = e.platform and b.country = e.country and b.tracker = e.tracker ");
        sqlAdjustTodaySys.append("full join( ");
        // The same pattern per device: created devices from ad_adv_totalmaccreate joined to
        // addcash summed by deviceid. It gives paydevice and devicepaymoney.
        sqlAdjustTodaySys
            .append("select platform, country, tracker, count(distinct deviceid)pd, sum(totalpay)dtp from ( ");
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, a.deviceid, totalpay from (select distinct platform, country, tracker, deviceid from ad_adv_totalmaccreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(")a ");
        sqlAdjustTodaySys.append("inner join ( ");
        sqlAdjustTodaySys.append("select deviceid, sum(cashadd) totalpay from addcash ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys.append("group by deviceid ");
        sqlAdjustTodaySys.append(")b on a.deviceid = b.deviceid)c ");
        sqlAdjustTodaySys.append("group by platform, country, tracker ");
        sqlAdjustTodaySys.append(")f ");
        sqlAdjustTodaySys
            .append("on b.platform = f.platform and b.country = f.country and b.tracker = f.tracker ");
        sqlAdjustTodaySys.append("full join( ");
        // rolecreatedevice counts created devices that also have at least one rolecreate event in
        // the day's window.
        sqlAdjustTodaySys
            .append("select platform, country, tracker, count(distinct deviceid)rcd from ( ");
        sqlAdjustTodaySys.append(
            "select platform, country, tracker, a.deviceid from (select distinct platform, country, tracker, deviceid from ad_adv_totalmaccreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(")a ");
        sqlAdjustTodaySys.append("inner join ( ");
        sqlAdjustTodaySys.append("select distinct deviceid from rolecreate ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys.append(")b on a.deviceid = b.deviceid)c ");
        sqlAdjustTodaySys.append("group by platform, country, tracker ");
        sqlAdjustTodaySys.append(")g ");
        sqlAdjustTodaySys
            .append("on b.platform = g.platform and b.country = g.country and b.tracker = g.tracker ");
        // This closing group by is what merges the split rows described above into one row per
        // key.
        sqlAdjustTodaySys.append(")a group by platform, country, tracker");
        rs = stmtSelect.executeQuery(sqlAdjustTodaySys.toString());


        // 插入mysql 数据库
        pstmtInsert = getMysqlStatement(
            "insert into ad_adv_active_tracker (logdate, timezone, platform, country, tracker, appid, tdactivate, matchins, newmac, newuser, paymoney, payuser, devicepaymoney, paydevice, rolecreatedevice) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Queued first, so the batch removes every row of this logdate and timezone before
        // inserting. With an empty result the day is simply cleared.
        pstmtInsert.addBatch(
            "delete from ad_adv_active_tracker where logdate = '" + day + "' and timezone = " + timezone);
        while (rs.next()) {
          pstmtInsert.setString(1, day);
          // Integer.valueOf throws NumberFormatException for non-numeric timezone text, and that
          // happens only here, after the select has already run.
          pstmtInsert.setInt(2, Integer.valueOf(timezone));
          pstmtInsert.setString(3, rs.getString(1));
          pstmtInsert.setString(4, rs.getString(2));
          pstmtInsert.setString(5, rs.getString(3));
          // appid is always bound as an empty string in this report.
          pstmtInsert.setString(6, "");
          // Result columns 4 to 12 feed placeholders 7 to 15 in select order: tdactivate,
          // matchins, newmac, newuser, paymoney, payuser, devicepaymoney, paydevice,
          // rolecreatedevice.
          pstmtInsert.setInt(7, rs.getInt(4));
          pstmtInsert.setInt(8, rs.getInt(5));
          pstmtInsert.setInt(9, rs.getInt(6));
          pstmtInsert.setInt(10, rs.getInt(7));
          pstmtInsert.setInt(11, rs.getInt(8));
          pstmtInsert.setInt(12, rs.getInt(9));
          pstmtInsert.setInt(13, rs.getInt(10));
          pstmtInsert.setInt(14, rs.getInt(11));
          pstmtInsert.setInt(15, rs.getInt(12));
          pstmtInsert.addBatch();
        }

        pstmtInsert.executeBatch();
        pstmtInsert.getConnection().commit();
      } else {
        stmtSelect = getBigDataStatement(statementId);

        // 查询充值用户和按设备去重的激活数
        StringBuilder sqlAdjustTodaySys = new StringBuilder();
        sqlAdjustTodaySys.append(
            "select ifnull(cast(platform as string),'') platform, country, networkname, campaignname, adgroup, creativename, sum(tdactivate)tdactivate, sum(newmac)newmac, sum(newuser)newuser, sum(paymoney)paymoney, sum(payuser)payuser from (");
        // The coalesce and nvl rules match the tracker branch, applied to all six key columns.
        sqlAdjustTodaySys.append("select coalesce(b.platform,c.platform,d.platform,e.platform) platform, coalesce(b.country,c.country,d.country,e.country) country, coalesce(b.networkname,c.networkname,d.networkname,e.networkname) networkname, coalesce(b.campaignname,c.campaignname,d.campaignname,e.campaignname) campaignname, coalesce(b.adgroup,c.adgroup,d.adgroup,e.adgroup) adgroup, coalesce(b.creativename,c.creativename,d.creativename,e.creativename) creativename, ");
        sqlAdjustTodaySys.append("nvl(tdactivate,0)tdactivate, nvl(cm,0)newmac, nvl(cu,0)newuser, nvl(tp,0)paymoney, nvl(pu,0)payuser from ( ");
        sqlAdjustTodaySys.append(
            "select platform, country, networkname, campaignname, adgroup, creativename, nvl(count(distinct adid),0)tdactivate from adevent ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys
            .append("group by platform, country, networkname, campaignname, adgroup, creativename)b ");
        sqlAdjustTodaySys.append("full join( ");
        // These bi_ tables also require createday = day, so only records created on the reported
        // day are counted, on top of the dt and timezone filter.
        sqlAdjustTodaySys.append(
            "select platform, country, networkname, campaignname, adgroup, creativename, count(distinct deviceid)cm from bi_ad_adv_totalmaccreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(" and createday = '").append(day).append("' ");
        sqlAdjustTodaySys.append("group by platform, country, networkname, campaignname, adgroup, creativename ");
        sqlAdjustTodaySys.append(")c ");
        // The join needs all six columns to be equal. A null in any name column keeps rows apart
        // until the outer group by combines them.
        sqlAdjustTodaySys
            .append("on b.platform = c.platform and b.country = c.country and b.networkname = c.networkname and b.campaignname = c.campaignname and b.adgroup = c.adgroup and b.creativename = c.creativename ");
        sqlAdjustTodaySys.append("full join( ");
        sqlAdjustTodaySys.append(
            "select platform, country, networkname, campaignname, adgroup, creativename, count(distinct userid)cu from bi_ad_adv_totalusercreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(" and createday = '").append(day).append("' ");
        sqlAdjustTodaySys.append("group by platform, country, networkname, campaignname, adgroup, creativename ");
        sqlAdjustTodaySys.append(")d ");
        sqlAdjustTodaySys
            .append("on b.platform = d.platform and b.country = d.country and b.networkname = d.networkname and b.campaignname = d.campaignname and b.adgroup = d.adgroup and b.creativename = d.creativename ");
        sqlAdjustTodaySys.append("full join( ");
        // Counts users created that day who paid in the window, and sums their payments the same
        // way as subquery e in the tracker branch.
        sqlAdjustTodaySys.append(
            "select platform, country, networkname, campaignname, adgroup, creativename, count(distinct userid)pu, sum(totalpay)tp from ( ");
        sqlAdjustTodaySys.append(
            "select platform, country, networkname, campaignname, adgroup, creativename, a.userid, totalpay from (select distinct platform, country, networkname, campaignname, adgroup, creativename, userid from bi_ad_adv_totalusercreate ");
        sqlAdjustTodaySys.append("where dt = '").append(day).append("' and timezone = ")
            .append(timezone).append(" and createday = '").append(day).append("')a ");
        sqlAdjustTodaySys.append("inner join ( ");
        sqlAdjustTodaySys.append("select userid, sum(cashadd) totalpay from addcash ");
        sqlAdjustTodaySys.append("where dt >= '").append(beginDateStr).append("' and dt <= '")
            .append(endDateStr).append("' ");
        sqlAdjustTodaySys.append("and eventtime >= ").append(beginTime).append(" ");
        sqlAdjustTodaySys.append("and eventtime <= ").append(endTime).append(" ");
        sqlAdjustTodaySys.append("group by userid ");
        sqlAdjustTodaySys.append(")b on a.userid = b.userid)c ");
        sqlAdjustTodaySys.append("group by platform, country, networkname, campaignname, adgroup, creativename ");
        sqlAdjustTodaySys.append(")e ");
        sqlAdjustTodaySys
            .append("on b.platform = e.platform and b.country = e.country and b.networkname = e.networkname and b.campaignname = e.campaignname and b.adgroup = e.adgroup and b.creativename = e.creativename ");
        // The outer grouping adds up rows of one six-column key that the full joins left separate.
        sqlAdjustTodaySys.append(")a group by platform, country, networkname, campaignname, adgroup, creativename");
        rs = stmtSelect.executeQuery(sqlAdjustTodaySys.toString());


        // 插入mysql 数据库
        pstmtInsert = getMysqlStatement(
            "insert into ad_adv_active (logdate, timezone, platform, country, networkname, campaignname, adgroup, creativename, tdactivate, newmac, newuser, paymoney, payuser) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // This deletes all of this day's rows for the timezone in ad_adv_active before the new
        // rows are inserted.
        pstmtInsert.addBatch(
            "delete from ad_adv_active where logdate = '" + day + "' and timezone = " + timezone);
        while (rs.next()) {
          pstmtInsert.setString(1, day);
          pstmtInsert.setInt(2, Integer.valueOf(timezone));
          pstmtInsert.setString(3, rs.getString(1));
          pstmtInsert.setString(4, rs.getString(2));
          // Only the four attribution name columns go through StringUtil.filterEmoji. platform and
          // country are bound as read.
          pstmtInsert.setString(5, StringUtil.filterEmoji(
              rs.getString(3), null));
          pstmtInsert.setString(6, StringUtil.filterEmoji(
              rs.getString(4), null));
          pstmtInsert.setString(7, StringUtil.filterEmoji(
              rs.getString(5), null));
          pstmtInsert.setString(8, StringUtil.filterEmoji(
              rs.getString(6), null));
          // Result columns 7 to 11 feed placeholders 9 to 13: tdactivate, newmac, newuser,
          // paymoney, payuser.
          pstmtInsert.setInt(9, rs.getInt(7));
          pstmtInsert.setInt(10, rs.getInt(8));
          pstmtInsert.setInt(11, rs.getInt(9));
          pstmtInsert.setInt(12, rs.getInt(10));
          pstmtInsert.setInt(13, rs.getInt(11));
          pstmtInsert.addBatch();
        }

        pstmtInsert.executeBatch();
        pstmtInsert.getConnection().commit();
      }
      LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    } finally {
      closeAllConnection(pstmtInsert, stmtSelect, rs);
    }
    // This follows the finally block, so it is logged only when no exception left the try.
    LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

  }

  public static void main(String[] args) throws Exception {
    // Runs only with exactly three arguments whose first is accepted by DateUtil.getDay. Other
    // input is ignored without output.
    if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
      new AdvActiveTran().selectAndInsertMysql(args[0], args[1], args[2]);
    }
  }
}
