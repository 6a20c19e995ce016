/*
 * Rebuilds the (dt, timezone) partition of adv_device_remain_back with counts of devices active on
 * dt, using one insert overwrite statement built as text and run on a big-data statement. Rows
 * tagged 1 count devices under their latest ad_adv_totalmacback date in the window from dt179 to
 * dt. Rows tagged 2 count devices created in ad_adv_totalmaccreate in that window that have no
 * ad_adv_totalmacback row there. Both branches share the window and the set of devices active in
 * dayuseractive on dt.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvDeviceCreateRemainBack extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        Statement mysqlStatement = null;
        Statement statement = null;

        ResultSet rs = null;

        try {

            statement = getBigDataStatement(statementId);

            // Lower bound of the look-back window, which runs from this date through dt inclusive
            // in both branches.
            String dt179 = DateUtil.getFewDaysAgoString(dt, -179);
            StringBuilder sqlSb = new StringBuilder();

            // insert overwrite replaces the whole partition, so rerunning a day replaces its rows
            // instead of adding to them; timezone is written unquoted.
            sqlSb.append("insert overwrite table adv_device_remain_back partition(dt = '");
            sqlSb.append(dt);
            sqlSb.append("', timezone = ");
            sqlSb.append(timezone);
            sqlSb.append(") ");

            sqlSb.append("select 1, t.dt createdate, ifnull(cast(platform as string),'') platform, country, tracker, count(distinct a.deviceid) remainnum from ( ");
            // Rows are numbered newest first for each device, and the later rn = 1 filter keeps
            // only each device's latest date, so a device listed on several days is counted once.
            sqlSb.append("select dt, platform, country, tracker, deviceid, row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback ");
            sqlSb.append("where dt >= '");
            sqlSb.append(dt179);
            sqlSb.append("' and dt <= '");
            sqlSb.append(dt);
            sqlSb.append("' and timezone = ");
            sqlSb.append(timezone);
            sqlSb.append(")t ");
            sqlSb.append("inner join (");
            sqlSb.append("select distinct deviceid from dayuseractive where dt = '");
            sqlSb.append(dt);
            sqlSb.append("' and timezone = ");
            sqlSb.append(timezone);
            // Only devices seen in dayuseractive on dt itself survive this inner join, and the
            // all-zero id is left out of that set.
            sqlSb.append(" and deviceid != '00000000-0000-0000-0000-000000000000')a on a.deviceid = t.deviceid ");
            sqlSb.append("where t.rn = 1 ");
            sqlSb.append("group by t.dt, platform, country, tracker ");

            // union drops duplicate rows, but the leading tag keeps the two branches' rows
            // distinct.
            sqlSb.append("union ");

            sqlSb.append("select 2, t.dt createdate, ifnull(cast(platform as string),'') platform, country, tracker, count(distinct a.deviceid) remainnum from ( ");
            sqlSb.append("select distinct dt, platform, country, tracker, deviceid from ad_adv_totalmaccreate ");
            sqlSb.append("where dt >= '");
            sqlSb.append(dt179);
            sqlSb.append("' and dt <= '");
            sqlSb.append(dt);
            sqlSb.append("' and timezone = ");
            sqlSb.append(timezone);
            sqlSb.append(")t ");
            sqlSb.append("left join (");
            sqlSb.append("select distinct deviceid from ad_adv_totalmacback where dt >= '");
            sqlSb.append(dt179);
            sqlSb.append("' and dt <= '");
            sqlSb.append(dt);
            sqlSb.append("' and timezone = ");
            sqlSb.append(timezone);
            sqlSb.append(")b on t.deviceid = b.deviceid ");
            sqlSb.append("inner join (");
            sqlSb.append("select distinct deviceid from dayuseractive where dt = '");
            sqlSb.append(dt);
            sqlSb.append("' and timezone = ");
            sqlSb.append(timezone);
            sqlSb.append(" and deviceid != '00000000-0000-0000-0000-000000000000')a on a.deviceid = t.deviceid ");
            // Only rows with no ad_adv_totalmacback match keep a null b.deviceid, so no device is
            // counted by both branches.
            sqlSb.append("where b.deviceid is null ");
            sqlSb.append("group by t.dt, platform, country, tracker");

            statement.execute(sqlSb.toString());

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            closeAllConnection(mysqlStatement, statement, rs);
        }

    }

    /**
     * Does nothing unless given exactly three arguments (day, statement id, timezone) and
     * DateUtil.getDay accepts the day.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvDeviceCreateRemainBack().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
