/*
 * Builds per-server device retention figures for look-back windows of 7, 14 and 30 days and writes
 * each window to its own table. For each window, getBackMacInfo runs four queries against the
 * big-data source and merges their per-server distinct-device counts into one BackMacDTO per
 * serverid. Windows whose start day is not an opened date yield null and are skipped. Each
 * remaining map replaces that day's server-level rows in its table through a delete-then-insert
 * batch that is committed on its own.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按服务器统计7,14,30天的设备(mac)数据，写入back_mac_7day/back_mac_14day/back_mac_30day
 * 
 */
public class BackMacDays extends SQLBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dataEnv, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dataEnv, timezone);
        // 记录时间
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt2 = null;
        PreparedStatement pstmt3 = null;
        Statement stmt = null;
        ResultSet rs = null;

        // The same day timestamp is bound as the first parameter of every insert in all three
        // tables.
        Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());

        try
        {
            stmt = getBigDataStatement(dataEnv);

            // The three windows run one after another on the shared Statement, four queries each.
            Map<String, BackMacDTO> map7 = getBackMacInfo(stmt, rs, day, -7, timezone);
            Map<String, BackMacDTO> map14 = getBackMacInfo(stmt, rs, day, -14, timezone);
            Map<String, BackMacDTO> map30 = getBackMacInfo(stmt, rs, day, -30, timezone);

            // The job returns before any write only when none of the three look-back days counts
            // as opened.
            if (null == map7 && null == map14 && null == map30)
            {
                LOGGER.info("result is empty, skip!");
                return;
            }

            // A null map leaves that table's existing rows untouched, while the other windows are
            // still written.
            if (null != map7)
            {

                // The timezone is spliced in as literal text, and platformid and channelid are
                // fixed to '0'. Parameter 1 is therefore the day, 2 is the serverid and 3 to 8 are
                // the four counts followed by the two rates.
                pstmt1 = getMysqlStatement("insert into back_mac_7day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"
                        +timezone+",?,'0','0',?,?,?,?,?,?)");

                // Queued before the inserts so it runs first within executeBatch; only rows with
                // serverid other than '0' are removed, so the all-server row is kept.
                pstmt1.addBatch("delete from back_mac_7day where day = '" + day
                        + "' and platformid = '0' and channelid='0' and serverid !='0' and timezone="+timezone+"");
                Iterator<Entry<String, BackMacDTO>> it = map7.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, BackMacDTO> entry = it.next();

                    pstmt1.setTimestamp(1, timestamp);
                    pstmt1.setString(2, entry.getKey());
                    pstmt1.setInt(3, entry.getValue().getDayMacOldUser());
                    pstmt1.setInt(4, entry.getValue().getDayMacNewUser());
                    pstmt1.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pstmt1.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pstmt1.setDouble(7, entry.getValue().getOldUserMacRate());
                    pstmt1.setDouble(8, entry.getValue().getNewUserMacRate());

                    pstmt1.addBatch();
                }

                // Each table is committed separately, so a failure in a later window leaves the
                // earlier tables already updated.
                pstmt1.executeBatch();
                pstmt1.getConnection().commit();

            }

            if (null != map14)
            {

                pstmt2 = getMysqlStatement("insert into back_mac_14day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"
                        +timezone+",?,'0','0',?,?,?,?,?,?)");

                pstmt2.addBatch("delete from back_mac_14day where day = '" + day
                        + "' and platformid = '0' and channelid='0' and serverid !='0' and timezone="+timezone+"");
                Iterator<Entry<String, BackMacDTO>> it = map14.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, BackMacDTO> entry = it.next();
                    pstmt2.setTimestamp(1, timestamp);
                    pstmt2.setString(2, entry.getKey());
                    pstmt2.setInt(3, entry.getValue().getDayMacOldUser());
                    pstmt2.setInt(4, entry.getValue().getDayMacNewUser());
                    pstmt2.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pstmt2.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pstmt2.setDouble(7, entry.getValue().getOldUserMacRate());
                    pstmt2.setDouble(8, entry.getValue().getNewUserMacRate());
                    pstmt2.addBatch();
                }

                pstmt2.executeBatch();
                pstmt2.getConnection().commit();
            }

            if (null != map30)
            {

                pstmt3 = getMysqlStatement("insert into back_mac_30day (day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,"
                        +timezone+",?,'0','0',?,?,?,?,?,?)");

                pstmt3.addBatch("delete from back_mac_30day where day = '" + day
                        + "' and platformid = '0' and channelid='0' and serverid !='0' and timezone="+timezone+"");
                Iterator<Entry<String, BackMacDTO>> it = map30.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, BackMacDTO> entry = it.next();
                    pstmt3.setTimestamp(1, timestamp);
                    pstmt3.setString(2, entry.getKey());
                    pstmt3.setInt(3, entry.getValue().getDayMacOldUser());
                    pstmt3.setInt(4, entry.getValue().getDayMacNewUser());
                    pstmt3.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pstmt3.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pstmt3.setDouble(7, entry.getValue().getOldUserMacRate());
                    pstmt3.setDouble(8, entry.getValue().getNewUserMacRate());
                    pstmt3.addBatch();
                }

                pstmt3.executeBatch();
                pstmt3.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally
        {
            // The prepared statements of skipped windows are still null when they are handed to
            // closeAllConnection.
            this.closeAllConnection(pstmt1, pstmt2, pstmt3, stmt, rs);
        }
    }

    /*
     * day_mac_old_user / day_mac_new_user：当日活跃且在totalmaclastlogin表中最后登录时间不晚于backday天前的mac个数
     * active_old_user_macs / active_new_user_macs：当日活跃的mac个数
     * backday天前未开服时返回null
     */
    private Map<String, BackMacDTO> getBackMacInfo(Statement pstmt, ResultSet resultSet, String day, int backday,String timezone)
            throws SQLException
    {
        // The look-back day is day plus backday, so with backday -7 it is the day seven days
        // earlier.
        if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, backday)))
        {
            return null;
        }

        Map<String, BackMacDTO> map = new HashMap<String, BackMacDTO>();
        // Users created up to the previous day count as old users. The device last-login data is
        // read from the previous day's dt, so it reflects history before today.
        String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
        // With backday -30 the cutoff is 23:59:59 of the day thirty days earlier; only devices
        // whose recorded last login is at or before that moment qualify.
        String beforeDeviceLoginEnd = DateUtil.getFewDaysAgoString(day, backday) + " 23:59:59";

        // 今日mac老用户数
        StringBuilder sql = new StringBuilder(
                "select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = '")
                        .append(day).append("' and timezone=").append(timezone).append(") as a  join (select distinct serverid,deviceid from totalmaclastlogin where dt = '")
                        .append(dayBefore).append("' and timezone=").append(timezone).append(" and serverid > 0 and platform = 0 ")
                        .append("and channel ='0' and lastlogintime<='").append(beforeDeviceLoginEnd)
                        .append("') b on a.deviceid = b.deviceid and a.serverid = b.serverid join (select distinct serverid,userid from totalusercreate")
                        .append(" where dt >= '").append(mOpenDate).append("' and dt <= '").append(dayBefore).append("' and timezone=").append(timezone)
                        .append(" and serverid > 0 and channel = '0' and platform = 0 ) as c on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;");

        // The same Statement runs all four queries, so each ResultSet is read in full and closed
        // before the next query is executed.
        ResultSet dayMacOldUserMacs = pstmt.executeQuery(sql.toString());
        while (dayMacOldUserMacs.next())
        {
            String serverid = dayMacOldUserMacs.getString(1);
            BackMacDTO dto = map.get(serverid);
            if (null == dto)
            {
                dto = new BackMacDTO();
                map.put(serverid, dto);
            }
            dto.setDayMacOldUser(dayMacOldUserMacs.getInt(2));
        }

        dayMacOldUserMacs.close();
        dayMacOldUserMacs = null;

        // 今日活跃的老用户mac数
        sql = new StringBuilder("select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = '")
                .append(day).append("' and timezone=").append(timezone).append(" ) as a  join (select distinct serverid,userid from totalusercreate")
                .append(" where dt >= '").append(mOpenDate).append("' and dt <= '").append(dayBefore).append("' and timezone=").append(timezone)
                .append(" and serverid > 0 ")
                .append("and channel = '0' and platform = 0 ) as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid");

        ResultSet activeOldUserMacs = pstmt.executeQuery(sql.toString());
        while (activeOldUserMacs.next())
        {
            String serverid = activeOldUserMacs.getString(1);
            BackMacDTO dto = map.get(serverid);
            if (null == dto)
            {
                dto = new BackMacDTO();
                map.put(serverid, dto);
            }
            dto.setActiveOldUserMacs(activeOldUserMacs.getInt(2));
        }

        activeOldUserMacs.close();
        activeOldUserMacs = null;

        // 今日mac新用户数
        sql = new StringBuilder(
                "select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = '")
                        .append(day).append("' and timezone=").append(timezone).append(") as a  join (select distinct serverid,deviceid from totalmaclastlogin where dt = '")
                        .append(dayBefore).append("' and timezone=").append(timezone).append(" and serverid > 0 and platform = 0 ")
                        .append("and channel ='0' and lastlogintime<='").append(beforeDeviceLoginEnd)
                        .append("') b on a.deviceid = b.deviceid and a.serverid = b.serverid ")
                        .append("join (select distinct serverid,userid from totalusercreate where dt='").append(day).append("' and timezone=").append(timezone)
                        .append(" and serverid > 0 ").append("and channel = '0' and platform = 0) as c on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;");
        ResultSet dayMacNewUserMacs = pstmt.executeQuery(sql.toString());
        while (dayMacNewUserMacs.next())
        {
            String serverid = dayMacNewUserMacs.getString(1);
            BackMacDTO dto = map.get(serverid);
            if (null == dto)
            {
                dto = new BackMacDTO();
                map.put(serverid, dto);
            }
            dto.setDayMacNewUser(dayMacNewUserMacs.getInt(2));
        }

        dayMacNewUserMacs.close();
        dayMacNewUserMacs = null;

        // 今日活跃的新用户mac数
        sql = new StringBuilder("select a.serverid,count(distinct a.deviceid) from (select distinct serverid,userid,deviceid from dayuseractive where dt = '")
                .append(day).append("' and timezone=").append(timezone).append(") as a  join (select distinct serverid,userid from totalusercreate where dt='").append(day)
                        .append("' and timezone=").append(timezone).append(" and serverid > 0 ")
                .append("and channel = '0' and platform = 0) as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid");

        ResultSet activeNewUserMacs = pstmt.executeQuery(sql.toString());
        while (activeNewUserMacs.next())
        {
            String serverid = activeNewUserMacs.getString(1);
            BackMacDTO dto = map.get(serverid);
            if (null == dto)
            {
                dto = new BackMacDTO();
                map.put(serverid, dto);
            }
            dto.setActiveNewUserMacs(activeNewUserMacs.getInt(2));
        }

        activeNewUserMacs.close();
        activeNewUserMacs = null;

        // A date that passes the opened check always gets a map back, though it may be empty; an
        // empty map still causes that table's server rows for the day to be deleted.
        return map;

    }

    /**
     * Holds the four per-server counts that getBackMacInfo fills one query at a time and derives
     * the two rates from them.
     */
    private static final class BackMacDTO
    {
        private int dayMacOldUser = 0;
        private int dayMacNewUser = 0;
        private int activeOldUserMacs = 0;
        private int activeNewUserMacs = 0;

        public BackMacDTO()
        {
        }

        public int getDayMacOldUser()
        {
            return dayMacOldUser;
        }

        public void setDayMacOldUser(int dayMacOldUser)
        {
            this.dayMacOldUser = dayMacOldUser;
        }

        public int getDayMacNewUser()
        {
            return dayMacNewUser;
        }

        public void setDayMacNewUser(int dayMacNewUser)
        {
            this.dayMacNewUser = dayMacNewUser;
        }

        public int getActiveOldUserMacs()
        {
            return activeOldUserMacs;
        }

        public void setActiveOldUserMacs(int activeOldUserMacs)
        {
            this.activeOldUserMacs = activeOldUserMacs;
        }

        public int getActiveNewUserMacs()
        {
            return activeNewUserMacs;
        }

        public void setActiveNewUserMacs(int activeNewUserMacs)
        {
            this.activeNewUserMacs = activeNewUserMacs;
        }

        public double getOldUserMacRate()
        {
            // The rate is 0 when there were no active old-user devices; otherwise, for example, 30
            // returning devices out of 120 active gives 0.25.
            return activeOldUserMacs == 0 ? 0 : ((double) dayMacOldUser * 1.0) / (double) activeOldUserMacs;
        }

        public double getNewUserMacRate()
        {
            // Follows the same rule for new users: 5 returning devices out of 20 gives 0.25, and 0
            // active devices gives 0.
            return activeNewUserMacs == 0 ? 0 : ((double) dayMacNewUser * 1.0) / (double) activeNewUserMacs;
        }

        @Override
        public String toString()
        {
            // Lists only the four stored counts; the rates are computed on demand and are not
            // included.
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
                    + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
        }

    }

    public static void main(String[] args) throws Exception
    {
        // Runs only with exactly three arguments and a parseable day; otherwise it exits without
        // writing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new BackMacDays().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
