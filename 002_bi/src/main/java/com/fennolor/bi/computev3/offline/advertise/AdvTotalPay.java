/*
 * Fills one day's partition of ad_adv_totalpay_tracker with the day's payments, grouped by the
 * attribution of the paying accounts. A single insert overwrite sums each user's cashadd and
 * counts distinct logid per user and server from addcash. It joins these to ad_adv_totalusercreate
 * rows from mOpenDate through cheakDay by userid, then groups by account creation day and
 * attribution.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	广告业务-充值
 */
public class AdvTotalPay extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    //按新增账号的归因维度聚合计算日的充值
    @Override
    public void selectAndInsertMysql(String cheakDay, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", cheakDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement kylinSQLStatement = null;
        Statement bigDatastatement = null;
        ResultSet kylinSQLResultSet = null;
        String PayWhere;
        try{
            // The single-timezone case filters by dt alone; otherwise dt spans the day before to
            // the day after, and eventtime trims it to cheakDay in timezone.
            if(!is_multi_timezone.equals("true") && time_zone.equals("20")) {
                PayWhere = " dt = '"+cheakDay+"' ";
            } else {
                String yday = DateUtil.getFewDaysAgoString(cheakDay, -1);
                String tday = DateUtil.getFewDaysAgoString(cheakDay, 1);
                long starttime = TimeUtil.strToTimestamp(cheakDay + " 00:00:00", timezone);
                long endtime = TimeUtil.strToTimestamp(cheakDay + " 23:59:59", timezone);
                PayWhere = " dt >= '" + yday  + "' and dt <= '" + tday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            }
            bigDatastatement = getBigDataStatement(statementId);
            // createdate is the ad_adv_totalusercreate partition day, so pay is split by the day
            // each account was created, and a null platform becomes an empty string after the
            // cast. Because this is an overwrite, a rerun replaces the day's rows instead of
            // adding to them.
            bigDatastatement.execute("insert overwrite table ad_adv_totalpay_tracker partition(dt = '" + cheakDay + "', timezone = " + timezone + ") " +
                    "select createdate, ifnull(cast(platform as string),'') platform, country, tracker, sum(tp) as totalpay, sum(nums) as nums," +
                    " serverid, appid, siteid, placement " +
                    "from (select userid, sum(cashadd) as tp, count(distinct logid) as nums from addcash where " + PayWhere +
                    " group by userid,serverid ) a inner join (select distinct dt as createdate, platform, country, tracker," +
                    " appid, siteid, placement, userid ,serverid from ad_adv_totalusercreate where dt >= '" + mOpenDate + "'" +
                    " and dt <= '" + cheakDay + "' and timezone = " + timezone + ")b on b.userid = a.userid " +
                    "group by createdate, platform, country, tracker, serverid, appid, siteid, placement");
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(kylinSQLStatement, bigDatastatement, kylinSQLResultSet);
        }
    }

    /**
     * Returns silently unless given exactly day, statementId and timezone, with a day that
     * DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        AdvTotalPay advrevivedactive = new AdvTotalPay();
        advrevivedactive.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
