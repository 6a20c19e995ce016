/*
 * Computes, for one day dt, per-channel counts of returning devices over 7, 14 and 30 day windows
 * and writes them to the MySQL tables back_mac_7day, back_mac_14day and back_mac_30day.
 * selectAndInsertMysql opens one big-data Statement and calls getBackMacInfo three times, with
 * offsets -7, -14 and -30. For each non-null result it then replaces that day's channel rows in
 * the matching table in one batch. getBackMacInfo runs four grouped queries on the shared
 * Statement and merges them by channel into BackMacDTO objects, whose rate getters derive the two
 * ratios written alongside the counts. The finally block hands every statement to
 * closeAllConnection whether or not a step fails.
 */
package com.fennolor.bi.compute.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渠道回流设备量计算
 */
public class BackMacDays extends SQLBase {
    
    /**
     * Uses the shared logger name "calculate" instead of the class name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Runs one day's job. dt must be a day string that DateUtil.getDay accepts, because its result
     * is dereferenced at once to build ts, and statementId picks the big-data statement through
     * getBigDataStatement. All three windows are queried before any MySQL write, so a failing
     * query leaves every table untouched.
     */
    @Override
    public void selectAndInsertMysql(String dt, String statementId)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}", dt, statementId);
        // Started here so that the closing log line reports the run's elapsed time through
        // getTimeAndReset.
        TimeUtil timeUtil = new TimeUtil();

        Statement statementSrc = null;
        // Passed into getBackMacInfo, but Java passes the reference by value, so the helper's
        // assignments never reach this variable; the helper closes each result set it opens
        // itself.
        ResultSet resultSetSrc = null;

        PreparedStatement pst7 = null;
        PreparedStatement pst14 = null;
        PreparedStatement pst30 = null;
        // The day column value shared by every inserted row of all three tables.
        Timestamp ts = new Timestamp(DateUtil.getDay(dt).getTime());
        try {
            // One Statement serves up to twelve queries in sequence, four per accepted window.
            statementSrc = getBigDataStatement(statementId);

            // 7日回流
            Map<String, BackMacDTO> retMap7 = getBackMacInfo(statementSrc, resultSetSrc, dt, -7);
            // 14日回流
            Map<String, BackMacDTO> retMap14 = getBackMacInfo(statementSrc, resultSetSrc, dt, -14);
            // 30日回流
            Map<String, BackMacDTO> retMap30 = getBackMacInfo(statementSrc, resultSetSrc, dt, -30);

            // 7日回流
            if(null != retMap7){
                // serverid and platformid are literal '0' in the SQL, so parameter 2 is channelid
                // and parameters 3 to 8 are the four counts and the two rates. A null map skips
                // this table entirely, while an empty map still runs the delete and commits with
                // no inserts.
                pst7 = getMysqlStatement("insert into back_mac_7day (day,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) "
                        + "values (?,'0','0',?,?,?,?,?,?,?)");
                // Added to the batch before any insert, so executeBatch first removes the day's
                // existing rows with serverid and platformid '0' and channelid other than '0'. A
                // rerun for the same dt therefore replaces those rows instead of duplicating them;
                // rows with channelid '0' are left alone.
                pst7.addBatch("delete from back_mac_7day where day = '" + dt
                        + "' and serverid ='0' and platformid = '0' and channelid !='0'");

                for (Map.Entry<String, BackMacDTO> entry : retMap7.entrySet()) {
                    // All parameters are set again for every entry, and each addBatch() captures
                    // the current values as one insert.
                    pst7.setTimestamp(1, ts);
                    pst7.setString(2, entry.getKey());
                    pst7.setInt(3, entry.getValue().getDayMacOldUser());
                    pst7.setInt(4, entry.getValue().getDayMacNewUser());
                    pst7.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pst7.setInt(6, entry.getValue().getActiveNewUserMacs());
                    // Both rates come from DTO getters rather than stored fields; a channel whose
                    // denominator is zero gets 0.
                    pst7.setDouble(7, entry.getValue().getOldUserMacRate());
                    pst7.setDouble(8, entry.getValue().getNewUserMacRate());
                    pst7.addBatch();
                }
                pst7.executeBatch();
                // Commit is called on the statement's connection after each table, so the 7-day
                // table can already be committed when a later 14- or 30-day write fails.
                pst7.getConnection().commit();
            }

            // 14日回流
            if(null != retMap14){
                // Same layout and delete-then-insert order as the 7-day block, against
                // back_mac_14day.
                pst14 = getMysqlStatement("insert into back_mac_14day (day,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) "
                        + "values (?,'0','0',?,?,?,?,?,?,?)");
                pst14.addBatch("delete from back_mac_14day where day = '" + dt
                        + "' and serverid ='0' and platformid = '0' and channelid !='0'");

                for (Map.Entry<String, BackMacDTO> entry : retMap14.entrySet()) {
                    pst14.setTimestamp(1, ts);
                    pst14.setString(2, entry.getKey());
                    pst14.setInt(3, entry.getValue().getDayMacOldUser());
                    pst14.setInt(4, entry.getValue().getDayMacNewUser());
                    pst14.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pst14.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pst14.setDouble(7, entry.getValue().getOldUserMacRate());
                    pst14.setDouble(8, entry.getValue().getNewUserMacRate());
                    pst14.addBatch();
                }
                pst14.executeBatch();
                pst14.getConnection().commit();
            }

            // 30日回流
            if(null != retMap30){
                // Same again for back_mac_30day.
                pst30 = getMysqlStatement("insert into back_mac_30day (day,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) "
                        + "values (?,'0','0',?,?,?,?,?,?,?)");
                pst30.addBatch("delete from back_mac_30day where day = '" + dt
                        + "' and serverid ='0' and platformid = '0' and channelid !='0'");

                for (Map.Entry<String, BackMacDTO> entry : retMap30.entrySet()) {
                    pst30.setTimestamp(1, ts);
                    pst30.setString(2, entry.getKey());
                    pst30.setInt(3, entry.getValue().getDayMacOldUser());
                    pst30.setInt(4, entry.getValue().getDayMacNewUser());
                    pst30.setInt(5, entry.getValue().getActiveOldUserMacs());
                    pst30.setInt(6, entry.getValue().getActiveNewUserMacs());
                    pst30.setDouble(7, entry.getValue().getOldUserMacRate());
                    pst30.setDouble(8, entry.getValue().getNewUserMacRate());
                    pst30.addBatch();
                }
                pst30.executeBatch();
                pst30.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success and on failure; resultSetSrc is still null here because the helper
            // never assigns this variable.
            closeAllConnection(pst7, pst14, pst30, statementSrc, resultSetSrc);
        }
    }

    /**
     *  统计时间范围内的设备回流
     * @param statementSrc
     * @param resultSetSrc
     * @param dt
     * @param scope 时间范围
     * @return
     * @throws SQLException 
     */
    private Map<String, BackMacDTO> getBackMacInfo(Statement statementSrc, ResultSet resultSetSrc,
            String dt, int scope) throws SQLException {
        
        // The window start is dt shifted by scope days. When DateUtil.isOpenedDate rejects it, the
        // method returns null, and the caller writes nothing for that table, not even the delete.
        String dateInScope = DateUtil.getFewDaysAgoString(dt, scope);
        if(!DateUtil.isOpenedDate(dateInScope)){
            return null;
        }
        
        // Keyed by channel. Each of the four queries fills one field, and a channel absent from a
        // query keeps 0 for that field.
        Map<String, BackMacDTO> retMap = new HashMap<String, BackMacDTO>();
        
        // dt shifted by -1. It selects the last-login snapshot partition and is the upper bound of
        // the creation range for old users.
        String srcDate = DateUtil.getFewDaysAgoString(dt, -1);
        // -1 用于排除dt日激活的设备
        String scopeDate = DateUtil.getFewDaysAgoString(dt, scope) + " 23:59:59";
        
        // 历史老号回流设备量
        resultSetSrc = statementSrc.executeQuery("select " + "c.channel,count(distinct "
                + "a.deviceid) from " + "(select distinct channel,userid,deviceid from dayuseractive "
                + "where dt = '" + dt + "') as a  join (select distinct channel,deviceid from "
                + "totalmaclastlogin where dt ='" + srcDate + "' and serverid = 0 and platform = 0 and "
                + "channel !='0' and lastlogintime<='" + scopeDate
                + "') b on a.deviceid = b.deviceid and a.channel = b.channel join "
                + "(select distinct channel,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + srcDate
                + "' and serverid = 0 and platform = 0 and channel != '0') as c on a.userid = c.userid "
                + "group by c.channel;");

        // Old-user returning devices: devices active on dt whose device-and-channel pair has a
        // last login no later than scopeDate in the srcDate snapshot, and whose user was created
        // between mOpenDate and srcDate. They are counted distinct per creation channel. For
        // example, with scope -7 a device qualifies only if its recorded last login is no later
        // than 23:59:59 of the date getFewDaysAgoString gives for -7.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            // Get-or-create, so the four queries merge into one DTO per channel no matter which
            // query reports the channel first.
            BackMacDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackMacDTO();
                retMap.put(channel, bm2);
            }
            
            bm2.setDayMacOldUser(resultSetSrc.getInt(2));
        }
        // Closed and nulled before the next executeQuery reuses the same Statement.
        resultSetSrc.close();
        resultSetSrc = null;
        
        // 历史老号活跃设备量
        resultSetSrc = statementSrc.executeQuery("select b.channel,count(distinct "
                + "a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                + dt + "' ) as a  join (select distinct channel,userid from "
                + "totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + srcDate
                + "' and serverid = 0 and platform = 0 and channel != '0') as b on a.userid = b.userid "
                + "group by b.channel");

        // Old-user active devices: every device active on dt whose user was created between
        // mOpenDate and srcDate, with no last-login condition. This count is the denominator of
        // getOldUserMacRate.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackMacDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackMacDTO();
                retMap.put(channel, bm2);
            }
            
            bm2.setActiveOldUserMacs(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;
        
        // 新号回流设备量
        resultSetSrc = statementSrc.executeQuery("select c.channel,count(distinct "
                + "a.deviceid) from (select distinct channel,userid, deviceid from dayuseractive "
                + "where dt = '" + dt + "') as a  join (select distinct channel,deviceid from totalmaclastlogin "
                + "where dt = '" + srcDate + "' and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<='" + scopeDate
                + "') b on a.deviceid = b.deviceid and a.channel = b.channel join "
                + "(select distinct channel,userid from totalusercreate where dt='" + dt + "' and serverid = 0 and platform = 0 and channel != '0') as c "
                + "on a.userid = c.userid group by c.channel;");

        // New-user returning devices: same joins as the old-user query, but only users whose
        // creation partition is dt itself.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackMacDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackMacDTO();
                retMap.put(channel, bm2);
            }
            
            bm2.setDayMacNewUser(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;
        
        // 新号活跃设备量
        resultSetSrc = statementSrc.executeQuery("select b.channel,count(distinct "
                + "a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
                + dt + "' ) as a  join (select distinct channel,userid from "
                + "totalusercreate where dt='" + dt + "' and serverid = 0 and platform = 0 and channel != '0') as b "
                + "on a.userid = b.userid group by b.channel");

        // New-user active devices: devices active on dt of users created on dt. This count is the
        // denominator of getNewUserMacRate.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackMacDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackMacDTO();
                retMap.put(channel, bm2);
            }
            
            bm2.setActiveNewUserMacs(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;
        

        // Never null once the window is accepted, but empty when no query returns rows.
        return retMap;
    }

    /**
     * Runs only with exactly a day string and a statementId; with any other argument count, or a
     * day that getDay returns null for, it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            BackMacDays bd = new BackMacDays();
            bd.selectAndInsertMysql(args[0], args[1]);
        }
    }

    /**
     * Per-channel holder for the four device counts. Every count starts at 0, so a channel missing
     * from a query writes 0 for that count.
     */
    private static final class BackMacDTO {

        private int dayMacOldUser = 0;
        private int dayMacNewUser = 0;
        private int activeOldUserMacs = 0;
        private int activeNewUserMacs = 0;

        public BackMacDTO() {
        }

        /**
         * 获取dayMacOldUser的值
         * @return dayMacOldUser
         */
        public int getDayMacOldUser() {
            return dayMacOldUser;
        }

        /**
         * 设置dayMacOldUser的值
         * @param dayMacOldUser 要设置的 dayMacOldUser
         */
        public void setDayMacOldUser(int dayMacOldUser) {
            this.dayMacOldUser = dayMacOldUser;
        }

        /**
         * 获取dayMacNewUser的值
         * @return dayMacNewUser
         */
        public int getDayMacNewUser() {
            return dayMacNewUser;
        }

        /**
         * 设置dayMacNewUser的值
         * @param dayMacNewUser 要设置的 dayMacNewUser
         */
        public void setDayMacNewUser(int dayMacNewUser) {
            this.dayMacNewUser = dayMacNewUser;
        }

        /**
         * 获取activeOldUserMacs的值
         * @return activeOldUserMacs
         */
        public int getActiveOldUserMacs() {
            return activeOldUserMacs;
        }

        /**
         * 设置activeOldUserMacs的值
         * @param activeOldUserMacs 要设置的 activeOldUserMacs
         */
        public void setActiveOldUserMacs(int activeOldUserMacs) {
            this.activeOldUserMacs = activeOldUserMacs;
        }

        /**
         * 获取activeNewUserMacs的值
         * @return activeNewUserMacs
         */
        public int getActiveNewUserMacs() {
            return activeNewUserMacs;
        }

        /**
         * 设置activeNewUserMacs的值
         * @param activeNewUserMacs 要设置的 activeNewUserMacs
         */
        public void setActiveNewUserMacs(int activeNewUserMacs) {
            this.activeNewUserMacs = activeNewUserMacs;
        }
        
        /**
         * Example: 3 returning old-user devices over 12 active gives 0.25. A zero denominator
         * returns 0 instead of dividing.
         */
        public double getOldUserMacRate(){
            if(activeOldUserMacs == 0){
                return 0;
            }
            
            return dayMacOldUser * 1.0 / activeOldUserMacs;
        }
        
        /**
         * The * 1.0 forces double division: 1 over 4 gives 0.25 rather than the integer 0.
         */
        public double getNewUserMacRate(){
            if(activeNewUserMacs == 0){
                return 0;
            }
            
            return dayMacNewUser * 1.0 / activeNewUserMacs;
        }

        @Override
        public String toString() {
            return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser
                    + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
        }
    }
}
