/*
 * Fills the new-role partition for one log date and time zone by linking roles registered that day
 * to devices in an ad device table. In tracker mode it reseeds ad_adv_totalusercreate from its
 * 1970-01-01 partition and appends roles matched against ad_adv_totalmaccreate from mOpenDate to
 * logDate. Otherwise it copies the previous day's bi_ad_adv_totalusercreate partition forward and
 * appends roles matched against bi_ad_adv_totalmaccreate of logDate, so each dt there holds the
 * roles of that day and every day before. getChannel formats the channel filter for the tracker
 * query.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @PackName: com.fennolor.bi.compute_timezone.offline.advertise
 * @ClassName: AdvNewUser
 * @Description: 新增角色
 **/
public class AdvNewUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String logDate, String bigDataConnection, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", logDate, bigDataConnection, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDataStatement = null;
        try {
            bigDataStatement = getBigDataStatement(bigDataConnection);

            // The offset -1 partition is read only by the non-tracker copy-forward.
            String minDay = DateUtil.getFewDaysAgoString(logDate, -1);

            if (tracker.equals("true")) {
                bigDataStatement.execute("insert overwrite table ad_adv_totalusercreate partition(dt='" + logDate
                        + "', timezone=" + timeZone + ")"
                        + " select null, platform, country, tracker, deviceid, userid,serverid, appid, siteid, placement, channel, trackername from ad_adv_totalusercreate where dt = '"
                        + "1970-01-01" + "' and timezone = " + timeZone);
                StringBuilder sql = new StringBuilder();
                sql.append("insert into table ad_adv_totalusercreate partition(dt='" + logDate
                        + "', timezone=" + timeZone + ")"
                        + " with newuserdata as (select userid from totalusercreate" +
                        " where dt = '" + logDate + "' and timezone = " + timeZone + " ");
                // A non-empty project_channel limits new roles to those channels, e.g. "a,b"
                // becomes channel in ('a','b'); otherwise only channel '0' counts.
                if (project_channel != null && !project_channel.equals(""))
                    sql.append("and serverid = 0 and platform = 0 and channel in " + getChannel(project_channel) + " ");
                else
                    sql.append("and serverid = 0 and platform = 0 and channel = '0' ");
                sql.append(") ");
                // The trailing '' values take the appid, siteid, placement, channel and
                // trackername positions of the seed query's column list.
                sql.append("select distinct null, platform, country, tracker, deviceid, b.userid, serverid, '', '', '', '', '' from ( ");
                sql.append("select platform, country, tracker, d.deviceid, userid,  serverid from ( ");
                sql.append("select distinct platform, country, tracker, deviceid,serverid from ad_adv_totalmaccreate ");
                sql.append("where dt >= '" + mOpenDate + "' and dt <= '" + logDate + "'" + " and timezone = " + timeZone + ")a ");
                sql.append("inner join ( ");
                // first_value ordered by logtime gives every dayuseractive row of a user that
                // user's first device of the day, so repeated rows collapse in the outer distinct.
                // Rows with the zero deviceid literal are removed before the choice.
                sql.append("select userid, first_value(deviceid) over (partition by userid order by logtime)deviceid from dayuseractive " +
                        "where dt = '" + logDate + "' and timezone = " + timeZone + " and deviceid != '00000000-0000-0000-0000-000000000000')d on a.deviceid = d.deviceid)b ");
                sql.append("inner join newuserdata c on b.userid = c.userid");
                bigDataStatement.execute(sql.toString());
            } else {
                //回灌新增角色数据
                bigDataStatement.execute("insert overwrite table bi_ad_adv_totalusercreate partition(dt='" + logDate
                        + "', timezone=" + timeZone + ")"
                        + " select createday, platform, networkname, country, campaignname, adgroup, creativename, deviceid, userid from bi_ad_adv_totalusercreate where dt = '"
                        + minDay + "' and timezone = " + timeZone);
                //插入新增角色数据
                StringBuilder sql = new StringBuilder();
                sql.append("insert into table bi_ad_adv_totalusercreate partition(dt='" + logDate
                        + "', timezone=" + timeZone + ") ");
                sql.append("with newuserdata as ( ");
                // createday is the registration dt, equal to logDate here, and is carried into the
                // output row.
                sql.append("select userid, dt as createday from totalusercreate where dt = '" + logDate + "' and timezone = " + timeZone + " ");
                sql.append("and serverid = 0 and platform = 0 and channel = '0' ");
                sql.append(") ");
                sql.append("select distinct createday, platform, networkname, country, campaignname, adgroup, creativename, deviceid, b.userid from ( ");
                sql.append("select platform, networkname, country, campaignname, adgroup, creativename, d.deviceid, userid from ( ");
                sql.append("select distinct platform, networkname, country, campaignname, adgroup, creativename, deviceid from bi_ad_adv_totalmaccreate ");
                // Only the logDate device partition is matched, unlike the tracker branch, which
                // scans from mOpenDate.
                sql.append("where dt = '" + logDate + "' and timezone = " + timeZone + ")a ");
                sql.append("inner join ( ");
                sql.append("select userid, first_value(deviceid) over (partition by userid order by logtime)deviceid from dayuseractive " +
                        "where dt = '" + logDate + "' and timezone = " + timeZone + " and deviceid != '00000000-0000-0000-0000-000000000000')d on a.deviceid = d.deviceid)b ");
                sql.append("inner join newuserdata c on b.userid = c.userid");
                bigDataStatement.execute(sql.toString());
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(bigDataStatement);
        }
    }


    /**
     * Joins comma-separated channels into a quoted SQL list: "a,b" gives ('a','b') and "a" gives
     * ('a'). The substring cuts the last comma before the closing parenthesis is added.
     */
    private String getChannel(String channels) {
        String[] str = channels.split(",");
        StringBuilder sql = new StringBuilder();
        sql.append("(");
        for (String c : str) {
            sql.append("'" + c + "',");
        }
        String result = sql.substring(0, sql.length() - 1);
        result += ")";
        return result;
    }


    /**
     * Entry point with the same three arguments and the same silent return on bad input as the
     * other jobs.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
