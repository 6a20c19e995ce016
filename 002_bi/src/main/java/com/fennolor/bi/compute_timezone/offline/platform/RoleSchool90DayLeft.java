/*
 * Counts, per platform and occupation, the roles created on one target day and how many of them
 * are active on the reporting day. It writes both counts and their ratio to
 * role_school_90day_left. selectAndInsertMysql collects two grouped big-data queries into maps
 * keyed by platform and then occupation. It then replaces the target day's rows with a single
 * MySQL batch. Because the queries share one Statement, the first result is consumed before the
 * second is run, and main just checks its three arguments and forwards them.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台-职业90天流失
 */
public class RoleSchool90DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Days between the creation day and day; 89 makes day the 90th day when the creation day
     * counts as day 1.
     */
    private int beforeDay = 89;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStat = null;
        Statement bigDataStat = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        // This creation day also fills the day column of the delete and insert, so each stored row
        // belongs to a creation day, not to the run day.
        String targetDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // With targetDay1 this lets dt cover the day before and after targetDay; the eventtime
        // bounds, taken in the given timezone, keep only the target day.
        String targetDay_1 = DateUtil.getFewDaysAgoString(day, -beforeDay-1);
        String targetDay1 = DateUtil.getFewDaysAgoString(day, -beforeDay+1);

        /** 目标日 00:00:00 */
        long targetDayStart = TimeUtil.strToTimestamp(targetDay + " 00:00:00", timezone);
        /** 目标日 23:59:59 */
        long targetDayEnd = TimeUtil.strToTimestamp(targetDay + " 23:59:59", timezone);

		// Placed before the try block, so this exit needs no cleanup and leaves existing rows as
		// they are.
		if (!DateUtil.isOpenedDate(targetDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}

        try {
            // Under JDBC a second executeQuery on this Statement closes rs1, so rs1 must be fully
            // read into a map before rs2 is fetched.
            bigDataStat = getBigDataStatement(statementId);
            /** 当日创角 */
            rs1 = bigDataStat.executeQuery("select " +
                    "platform, occupation, count(distinct roleid) " +
                    "from rolecreate " +
                    "where dt >= '"+targetDay_1+"' and dt <= '"+targetDay1+"' " +
                    "and eventtime >= "+targetDayStart+" and eventtime <= "+targetDayEnd+" " +
                    "group by platform, occupation");

            // GROUP BY guarantees one row per platform and occupation, and getInt reads a NULL
            // occupation as key 0.
            Map<String, Map<Integer, Integer>> rolecreateMap = new HashMap<>();

            while (rs1.next()) {
                String platform = rs1.getString(1);
                int occupation = rs1.getInt(2);
                int count = rs1.getInt(3);

                Map<Integer, Integer> map = rolecreateMap.get(platform);
                if (map == null) {
                    map = new HashMap<Integer, Integer>();
                    rolecreateMap.put(platform, map);
                }
                map.put(occupation, count);
            }


            /** 当日活跃 */
            rs2 = bigDataStat.executeQuery("select c.platform, c.occupation, count(c.roleid) from " +
                    " (select distinct roleid " +
                    "from dayroleactive where dt = '"+day+"' " +
                    "and timezone = "+timezone +
                    ") as b left join " +
                    " (select distinct platform,roleid,occupation from rolecreate " +
                    "where dt >= '"+targetDay_1+"' and dt <= '"+targetDay1+"' " +
                    "and eventtime >= "+targetDayStart+" and eventtime <= "+targetDayEnd +
                    ") as c  " +
                    "on b.roleid = c.roleid  " +
                    "where c.occupation is not null " +
                    "group by c.platform, c.occupation");

            // Filtering out null occupation removes active roles that were not created on
            // targetDay, so each count here covers only roles from the creation counts.
            Map<String, Map<Integer, Integer>> roleactiveMap = new HashMap<>();
            while (rs2.next()){
                String platform = rs2.getString(1);
                int occupation = rs2.getInt(2);
                int count = rs2.getInt(3);

                Map<Integer, Integer> map = roleactiveMap.get(platform);
                if (map == null) {
                    map = new HashMap<Integer, Integer>();
                    roleactiveMap.put(platform, map);
                }
                map.put(occupation, count);
            }


            /** 插入数据库 */
            mysqlStat = getMysqlStatement("insert into role_school_90day_left (day,timezone,platformid,school,rolecreate,roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)");
            // Queued first in the batch so that rerunning the same target day and timezone wipes
            // prior platform-level rows before the new ones are added.
            mysqlStat.addBatch("delete from role_school_90day_left where day = '" + targetDay + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0' ");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(targetDay).getTime());

            Set<Entry<String, Map<Integer, Integer>>> set1 = rolecreateMap.entrySet();

            // Only groups with creations become rows; groups without active roles are stored with
            // roleActive 0.
            for (Entry<String, Map<Integer, Integer>> entry1 : set1) {
                String platform = entry1.getKey();

                Map<Integer, Integer> map1 = entry1.getValue();
                Set<Entry<Integer, Integer>> set2 = map1.entrySet();
                for (Entry<Integer, Integer> entry2 : set2) {
                    int occupationType = entry2.getKey();
                    int roleCreate = entry2.getValue();

                    int roleActive = 0;

                    if (roleactiveMap.get(platform) != null && roleactiveMap.get(platform).get(occupationType) != null) {
                        roleActive = roleactiveMap.get(platform).get(occupationType);
                    }

                    mysqlStat.setTimestamp(1, timestamp);
                    mysqlStat.setString(2, platform);
                    mysqlStat.setInt(3, occupationType);
                    mysqlStat.setInt(4, roleCreate);
                    mysqlStat.setInt(5, roleActive);
                    // The 1.0 avoids integer division: 7 active of 30 created gives 0.23333...,
                    // which goes through ComputeUtil.retainFourDecimal, and the zero guard blocks
                    // a division by zero.
                    float leftRate = roleCreate==0 ? 0 : ComputeUtil.retainFourDecimal((float)(roleActive*1.0/roleCreate));
                    mysqlStat.setFloat(6, leftRate);
                    mysqlStat.addBatch();
                }
            }

            // The delete and all inserts execute as one batch and are committed on the statement's
            // connection.
            mysqlStat.executeBatch();
            mysqlStat.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStat, bigDataStat, rs1, rs2);
        }
    }

    public static void main(String[] args) throws Exception {
        // If the argument count is wrong or the date does not parse, main returns without logging.
        if (args.length != 3) {
            return;
        }

        if (null == DateUtil.getDay(args[0])) {
            return;
        }

        //第一个 参数为日期
        //第二个参数为大数据连接的statementId
        //第三个参数为 时区

        new RoleSchool90DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
