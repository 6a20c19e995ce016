/*
 * Writes the day's ad_adv_totalmacback partition for one timezone: devices whose ad attribution
 * was re-attributed within the day and which had already registered before it. Two CTEs are built
 * in a StringBuilder, adreattributiondata for the day's re-attributed devices and backmacdata for
 * earlier registrations, and the final select keeps only the devices found in both. The inherited
 * settings attributionWindowPeriod, china_project, project_channel, mOpenDate, is_multi_timezone
 * and time_zone choose the filters.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告重归因且之前已注册过的回流设备数据
 */
public class AdvBackMac extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        String attributionWindowPeriod_sql = "";
        // A non-zero attributionWindowPeriod limits earlier registrations to attribution = 1, and
        // this filter is applied only in the ad_adv_totalmaccreate branch below.
        if (attributionWindowPeriod != 0) {
            attributionWindowPeriod_sql = " and attribution = 1";
        }
        try {
            statement = getBigDataStatement(statementId);
            String sql;
            // The day window works as in the other jobs: neighbouring dt partitions narrowed by
            // eventtime to the local day, or just dt = day in the single-timezone setup.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
                long stime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long etime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                sql = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + stime
                        + " and eventtime <= " + etime + " ";
            } else {
                sql = " dt = '" + day + "' ";
            }

            String af_channel = "af_channel";//海外的时候
            // For a china_project the placement column is filled with an empty string instead of
            // af_channel.
            if (china_project.equals("true")) {
                af_channel = " ''";
            }

            // Resets the target partition from the dt = '1970-01-01' partition so that the insert
            // into below does not add to a previous run's rows.
            statement.execute("insert overwrite table ad_adv_totalmacback partition(dt='" + day + "', timezone = " + timezone + ") " +
                    "select platform, country, tracker, deviceid, appid, serverid, siteid, placement " +
                    "from ad_adv_totalmacback where dt = '1970-01-01' and timezone = " + timezone);
            StringBuilder sqlStr = new StringBuilder();
            sqlStr.append("insert into table ad_adv_totalmacback partition(dt='" + day + "', timezone = " + timezone + ") ");
            sqlStr.append("with adreattributiondata as ( ");
            sqlStr.append("select distinct platform, country, tracker, b.deviceid, appid, siteid, placement from " +
                    "(select * from (" +
                    "select platform, country, tracker, appid, adid, siteid, " + af_channel + " as placement, ");
            // row_number over adid ordered by eventtime keeps only the earliest re-attribution
            // event of each adid in the window. The adid is then mapped to deviceids through
            // addeviceidaggregate rows flagged reattributed = 1.
            sqlStr.append("row_number() over (partition by adid order by eventtime) as rn from adreattribution " +
                    "where " + sql + ")a where rn=1) a ");
            sqlStr.append("inner join " +
                    "(select adid,deviceid from addeviceidaggregate where dt >= '" + mOpenDate + "' and reattributed = 1" +
                    ")b on a.adid = b.adid), ");
            sqlStr.append("backmacdata as ( ");
            // With project_channel set, earlier devices are those registered before day on one of
            // the listed channels at serverid 0. Each is paired with the first non-zero serverid
            // by logtime from its channel '0' rows, and devices without such a row drop out of the
            // inner join.
            if (project_channel != null && !project_channel.equals("")) {
                sqlStr.append("select distinct deviceid, serverid from (" +
                        "select a.deviceid, first_value(serverid) over (partition by a.deviceid order by logtime) serverid " +
                        "from (select * from totalmaccreate where dt < '" + day + "' and timezone = " + timezone +
                        " and serverid != 0 and platform = 0 and channel = '0'" +
                        ")a inner join (select distinct deviceid from totalmaccreate " +
                        "where dt < '" + day + "' and timezone = " + timezone +
                        " and serverid = 0 and platform = 0 and channel in " + getChannel(project_channel));
                sqlStr.append(")b on a.deviceid = b.deviceid)a) ");
            } else {
                sqlStr.append("select deviceid, serverid from ad_adv_totalmaccreate where dt < '" + day + "' and timezone = " + timezone + attributionWindowPeriod_sql);
                sqlStr.append(") ");
            }
            // Devices missing from either CTE are dropped, and distinct removes the repeats that
            // several matching rows would produce.
            sqlStr.append("select distinct platform, country, tracker, a.deviceid, appid, serverid, siteid, placement from ");
            sqlStr.append("adreattributiondata a " +
                    "inner join backmacdata b on a.deviceid = b.deviceid");
            statement.execute(sqlStr.toString());
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statement);
        }
    }

    /**
     * Turns a comma list into a quoted SQL IN list, so "a,b" becomes ('a','b'). The caller only
     * passes a non-empty value, and split discards trailing empty pieces, so "a," gives ('a').
     */
    private String getChannel(String project_channel) {
        String[] split = project_channel.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (String s : split) {
            sb.append("'").append(s).append("',");
        }
        String substring = sb.substring(0, sb.length() - 1);
        return substring + ")";
    }

    public static void main(String[] args) throws Exception {
        // Exits silently unless given three arguments and a day that DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvBackMac().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
