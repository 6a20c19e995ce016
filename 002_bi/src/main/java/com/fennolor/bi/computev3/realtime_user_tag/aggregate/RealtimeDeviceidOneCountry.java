package com.fennolor.bi.computev3.realtime_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 单一国家设备标签：当天活跃设备中，首个登录IP属于one_country的设备
public class RealtimeDeviceidOneCountry extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_deviceid_tag";

    /**
     * Recomputes the last one_country_days days, ending with day itself; with the value unset
     * only day is computed.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();

        // Despite its name this is a count of days. "3" runs day-2, day-1 and day, oldest first.
        // "0" or a negative value runs nothing, and a non-numeric value throws.
        int startDay = 1;
        if (one_country_days != null) {
            startDay = Integer.parseInt(one_country_days);
        }
        // Days run oldest first and each write overwrites, so a device matching on several days
        // ends up with the latest of those days.
        for (int i = (1 - startDay); i <= 0; i++) {
            // Each day commits on its own, so a failure on a later day leaves earlier days
            // written.
            doCompute(DateUtil.getFewDaysAgoString(day, i), timeZone);
        }

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    /**
     * Tags each device active on the given local day with one_country when the country of its
     * earliest login IP from that day is one_country, replacing the tag DeviceCountryDetails gave.
     */
    public void doCompute(String day, String timeZone) throws Exception {
        PreparedStatement readStatement = null;
        PreparedStatement writeStatement = null;
        ResultSet resultSet = null;
        // logday is widened one day either side because the local day in timeZone can fall across
        // two logday partitions; eventtime then trims to the exact local day.
        String previousDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
        long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
        try {
            // Same earliest-IP pick as DeviceCountryDetails. There is no anti-join: the country
            // tag table is shared with DeviceCountryDetails, which runs first in the manager.
            readStatement = getMysqlReadStatement("select a.deviceid, a.loginip from (select substring_index(group_concat(distinct loginip order by eventtime),',',1) as loginip,deviceid from realtime_activeuser where logday >=" + previousDay + " and logday <= " + nextDay + " and eventtime >= " + beginTimestamp + " and eventtime <= " + endTimestamp + "  and loginip != '0.0.0.0' group by deviceid) a");
            resultSet = readStatement.executeQuery();
            // The upsert replaces an existing tag and keeps a rerun from adding duplicates.
            writeStatement = getMysqlStatement("insert into " + TABLE + " (deviceid, tagvalue, day) values (?,?,?) on duplicate key update "
                    + "tagvalue = values(tagvalue), "
                    + "day = values(day)");
            while (resultSet.next()) {
                String country = IpUtil.instance().getCountryByIp(resultSet.getString(2));
                // Only devices whose country equals one_country are written; others keep whatever
                // tag they had. A null country never matches and is skipped.
                if (!one_country.equals(country)) {
                    continue;
                }
                writeStatement.setString(1, resultSet.getString(1));
                writeStatement.setString(2, country);
                writeStatement.setString(3, day);
                writeStatement.addBatch();
            }
            writeStatement.executeBatch();
            writeStatement.getConnection().commit();
        } finally {
            closeAllConnection(readStatement, writeStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only when one_country is set to something other than "false".
        if (args.length == 3 && DateUtil.getDay(args[0]) != null
                && !one_country.equals("false")) {
            new RealtimeDeviceidOneCountry().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
