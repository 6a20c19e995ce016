/*
 * Rebuilds the user retention partition of ad_adv_newremain_tracker for one day and timezone with
 * a single Hive statement. Users active that day in dayuseractive are joined to their creation
 * rows in ad_adv_totalusercreate from mOpenDate through day. Matches are counted per creation date
 * and attribution dimensions.
 */
package com.fennolor.bi.computev3.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvCreateRemain extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        try {
            bigDataStatement = getBigDataStatement(statementId);
            //用户维度 写入 ad_adv_newremain_tracker
            bigDataStatement.execute("insert overwrite table ad_adv_newremain_tracker partition(dt = '" + day + "', timezone = " + timezone + ")" +
                    "select b.dt, ifnull(cast(platform as string),'') platform, country, tracker, count(distinct b.userid) remainnum, serverid, appid, siteid, placement " +
                    "from (select distinct userid from dayuseractive where dt = '" + day + "'and timezone = " + timezone + " and deviceid != '00000000-0000-0000-0000-000000000000')a " +
                    "inner join " +
                    "(select distinct dt, platform, country, tracker, userid, serverid, appid, siteid, placement from ad_adv_totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + ")b on a.userid = b.userid " +
                    "group by b.dt, platform, country, tracker, serverid, appid, siteid, placement");

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Closes in finally, so the big-data statement is released even if the insert fails.
            closeAllConnection(statement, bigDataStatement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day that DateUtil.getDay parses; otherwise nothing
        // runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvCreateRemain().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
