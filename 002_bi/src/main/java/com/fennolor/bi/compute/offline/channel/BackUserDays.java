/*
 * Computes, for one day dt, per-channel returning-user counts and rates over 7, 14 and 30 day
 * windows and writes them to back_user_7day, back_user_14day and back_user_30day.
 * selectAndInsertMysql opens one big-data Statement and calls getBackUserInfo with offsets -7, -14
 * and -30. For each non-empty result it replaces that day's channel rows in the matching table
 * with one batch. getBackUserInfo runs four grouped queries (active users, returning users, active
 * users with a viplevelup record above level 0, and returning users of that kind) and merges them
 * by channel into BackUserDTO objects, whose getters also supply the two rates.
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
 * 渠道回流用户计算
 */
public class BackUserDays extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * dt must parse through DateUtil.getDay, since ts dereferences the result directly. Every
     * query finishes before the first MySQL write, so a query failure leaves all three tables
     * untouched.
     */
    @Override
    public void selectAndInsertMysql(String dt, String statementId)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}", dt, statementId);
        TimeUtil timeUtil = new TimeUtil();

        Statement statementSrc = null;
        ResultSet resultSetSrc = null;

        PreparedStatement pst7 = null;
        PreparedStatement pst14 = null;
        PreparedStatement pst30 = null;
        // The day column value for every row inserted into the three tables.
        Timestamp ts = new Timestamp(DateUtil.getDay(dt).getTime());
        try {
            statementSrc = getBigDataStatement(statementId);

            // 7日回流
            Map<String, BackUserDTO> retMap7 = getBackUserInfo(statementSrc, resultSetSrc, dt, -7);
            // 14日回流
            Map<String, BackUserDTO> retMap14 = getBackUserInfo(statementSrc, resultSetSrc, dt, -14);
            // 30日回流
            Map<String, BackUserDTO> retMap30 = getBackUserInfo(statementSrc, resultSetSrc, dt, -30);

            // 7日回流
            if(null != retMap7 && !retMap7.isEmpty()){
                // Here an empty map also skips the table, so a window with no rows leaves any
                // earlier rows for dt in place. serverid and platformid are literal '0', parameter
                // 2 is channelid, 3 to 6 are counts and 7 to 8 are rates.
                pst7 = getMysqlStatement("insert into back_user_7day (day,serverid,platformid,channelid,activeuser,backuser,activevipuser,"
                        + "backvipuser,backrate,backviprate) values (?,'0','0',?,?,?,?,?,?,?)");
                // Queued first, so executeBatch deletes the day's rows with channelid other than
                // '0' before inserting, and a rerun replaces rather than duplicates them.
                pst7.addBatch("delete from back_user_7day where day = '" + dt
                        + "' and serverid ='0' and platformid = '0' and channelid !='0'");

                for (Map.Entry<String, BackUserDTO> entry : retMap7.entrySet()) {
                    // Parameters are set again for each entry, and addBatch() captures them as one
                    // insert.
                    pst7.setTimestamp(1, ts);
                    pst7.setString(2, entry.getKey());
                    pst7.setInt(3, entry.getValue().getDayUserActive());
                    pst7.setInt(4, entry.getValue().getDayBackUser());
                    pst7.setInt(5, entry.getValue().getDayVipUserActive());
                    pst7.setInt(6, entry.getValue().getDayVipBackUser());
                    // Both rates are computed by the DTO getters, which return 0 when their
                    // denominator is zero.
                    pst7.setDouble(7, entry.getValue().getDayBackRate());
                    pst7.setDouble(8, entry.getValue().getDayVipBackRate());
                    pst7.addBatch();
                }
                pst7.executeBatch();
                // Committed per table, so an earlier window can stay committed if a later one
                // fails.
                pst7.getConnection().commit();
            }

            // 14日回流
            if(null != retMap14 && !retMap14.isEmpty()){
                // Same delete-then-insert pattern for back_user_14day.
                pst14 = getMysqlStatement("insert into back_user_14day (day,serverid,platformid,channelid,activeuser,backuser,activevipuser,"
                        + "backvipuser,backrate,backviprate) values (?,'0','0',?,?,?,?,?,?,?)");
                pst14.addBatch("delete from back_user_14day where day = '" + dt
                        + "' and serverid ='0' and platformid = '0' and channelid !='0'");

                for (Map.Entry<String, BackUserDTO> entry : retMap14.entrySet()) {
                    pst14.setTimestamp(1, ts);
                    pst14.setString(2, entry.getKey());
                    pst14.setInt(3, entry.getValue().getDayUserActive());
                    pst14.setInt(4, entry.getValue().getDayBackUser());
                    pst14.setInt(5, entry.getValue().getDayVipUserActive());
                    pst14.setInt(6, entry.getValue().getDayVipBackUser());
                    pst14.setDouble(7, entry.getValue().getDayBackRate());
                    pst14.setDouble(8, entry.getValue().getDayVipBackRate());
                    pst14.addBatch();
                }
                pst14.executeBatch();
                pst14.getConnection().commit();
            }

            // 30日回流
            if(null != retMap30 && !retMap30.isEmpty()){
                // Same pattern for back_user_30day.
                pst30 = getMysqlStatement("insert into back_user_30day (day,serverid,platformid,channelid,activeuser,backuser,activevipuser,"
                        + "backvipuser,backrate,backviprate) values (?,'0','0',?,?,?,?,?,?,?)");
                pst30.addBatch("delete from back_user_30day where day = '" + dt
                        + "' and serverid ='0' and platformid = '0' and channelid !='0'");

                for (Map.Entry<String, BackUserDTO> entry : retMap30.entrySet()) {
                    pst30.setTimestamp(1, ts);
                    pst30.setString(2, entry.getKey());
                    pst30.setInt(3, entry.getValue().getDayUserActive());
                    pst30.setInt(4, entry.getValue().getDayBackUser());
                    pst30.setInt(5, entry.getValue().getDayVipUserActive());
                    pst30.setInt(6, entry.getValue().getDayVipBackUser());
                    pst30.setDouble(7, entry.getValue().getDayBackRate());
                    pst30.setDouble(8, entry.getValue().getDayVipBackRate());
                    pst30.addBatch();
                }
                pst30.executeBatch();
                pst30.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success and on failure; resultSetSrc here is the caller's variable, which
            // the helper's assignments do not change.
            closeAllConnection(pst7, pst14, pst30, statementSrc, resultSetSrc);
        }
    }

    /**
     * 统计时间范围内的回流
     * @param statementSrc
     * @param resultSetSrc
     * @param dt
     * @param scope 时间范围
     * @return
     * @throws SQLException 
     */
    private Map<String, BackUserDTO> getBackUserInfo(Statement statementSrc, ResultSet resultSetSrc,
            String dt, int scope) throws SQLException {

        // A window whose start date DateUtil.isOpenedDate rejects returns null, and the caller
        // then writes nothing to that table.
        String dateInScope = DateUtil.getFewDaysAgoString(dt, scope);
        if(!DateUtil.isOpenedDate(dateInScope)){
            return null;
        }
        
        // One DTO per channel, filled field by field by the four queries; missing channels keep 0.
        Map<String, BackUserDTO> retMap = new HashMap<String, BackUserDTO>();

        String srcDate = DateUtil.getFewDaysAgoString(dt, -1);
        // End of the window's start day. The returning queries compare against it with a strict <,
        // so a last login at exactly 23:59:59 of that day does not count.
        String scopeDate = DateUtil.getFewDaysAgoString(dt, scope) + " 23:59:59";

        // 活跃用户量
        resultSetSrc = statementSrc.executeQuery("select channel,count(distinct userid) from dayuseractive "
                        + "where dt = '" + dt + "'  group by channel;");

    
        // Active users: distinct users active on dt per channel, with no channel filter, so every
        // channel present in dayuseractive for dt gets a row. This count is the denominator of
        // getDayBackRate.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackUserDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackUserDTO();
                retMap.put(channel, bm2);
            }

            bm2.setDayUserActive(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;

        // 回流用户量
        resultSetSrc = statementSrc.executeQuery("select a.channel,count(distinct a.userid) from "
                        + "(select distinct channel,userid from dayuseractive where dt = '" + dt + "') as a "
                        + "join (select distinct channel,userid from totaluserlastlogin "
                        + "where dt = '" + srcDate + "' and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<'" + scopeDate
                        + "') b on a.userid = b.userid and a.channel = b.channel group by a.channel;");

        // Returning users: users active on dt who, in the srcDate last-login snapshot for the same
        // channel, last logged in before scopeDate. Example with scope -14: a user counts only if
        // that recorded last login is earlier than 23:59:59 of the date getFewDaysAgoString gives
        // for -14.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackUserDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackUserDTO();
                retMap.put(channel, bm2);
            }

            bm2.setDayBackUser(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;
        
        // 付费玩家活跃数
        resultSetSrc = statementSrc.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,userid from "
                + "dayuseractive where dt = '" + dt + "' ) as a join "
                + "(select distinct channel,userid from viplevelup where dt>='"+mOpenDate+"' and dt<'"+dt+"' and afterlevel>0) b on "
                + "a.userid = b.userid and a.channel = b.channel group by a.channel;");

        // VIP active users: users active on dt with a viplevelup row on the same channel, dated
        // from mOpenDate up to but not including dt, with afterlevel above 0. A level-up on dt
        // itself does not count. This count is the denominator of getDayVipBackRate.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackUserDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackUserDTO();
                retMap.put(channel, bm2);
            }

            bm2.setDayVipUserActive(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;
        
        // 付费玩家回流数
        resultSetSrc = statementSrc.executeQuery("select a.channel,count(distinct a.userid) from (select distinct channel,"
                + "userid from dayuseractive where dt = '" + dt + "') as a join (select distinct channel,userid from totaluserlastlogin "
                + "where dt = '" + srcDate + "' and serverid = 0 and platform = 0 and channel !='0' and lastlogintime<'" + scopeDate
                + "') b on a.userid = b.userid and a.channel = b.channel  join (select distinct channel,userid "
                + "from viplevelup where dt>='"+mOpenDate+"' and dt<'"+dt+"' and afterlevel>0) c on a.userid = c.userid and a.channel = c.channel group by a.channel;");

        // VIP returning users: users meeting both the returning and the VIP conditions, each
        // matched on user and channel.
        while (resultSetSrc.next()) {
            String channel = resultSetSrc.getString(1);
            BackUserDTO bm2 = retMap.get(channel);
            if (null == bm2) {
                bm2 = new BackUserDTO();
                retMap.put(channel, bm2);
            }

            bm2.setDayVipBackUser(resultSetSrc.getInt(2));
        }
        resultSetSrc.close();
        resultSetSrc = null;

        // Empty rather than null when the window is accepted but no rows match.
        return retMap;
    }

    /**
     * Does nothing unless given exactly a day string that getDay parses and a statementId.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            BackUserDays bd = new BackUserDays();
            bd.selectAndInsertMysql(args[0], args[1]);
        }
    }

    /**
     * Per-channel holder for the four user counts, each defaulting to 0 so that channels missing
     * from a query write 0.
     */
    private static final class BackUserDTO {

        private int dayUserActive = 0;
        private int dayBackUser = 0;
        private int dayVipUserActive = 0;
        private int dayVipBackUser = 0;

        public BackUserDTO() {
        }

        /**
         * 获取dayUserActive的值
         * @return dayUserActive
         */
        public int getDayUserActive() {
            return dayUserActive;
        }

        /**
         * 设置dayUserActive的值
         * @param dayUserActive 要设置的 dayUserActive
         */
        public void setDayUserActive(int dayUserActive) {
            this.dayUserActive = dayUserActive;
        }

        /**
         * 获取dayBackUser的值
         * @return dayBackUser
         */
        public int getDayBackUser() {
            return dayBackUser;
        }

        /**
         * 设置dayBackUser的值
         * @param dayBackUser 要设置的 dayBackUser
         */
        public void setDayBackUser(int dayBackUser) {
            this.dayBackUser = dayBackUser;
        }

        /**
         * 获取dayVipUserActive的值
         * @return dayVipUserActive
         */
        public int getDayVipUserActive() {
            return dayVipUserActive;
        }

        /**
         * 设置dayVipUserActive的值
         * @param dayVipUserActive 要设置的 dayVipUserActive
         */
        public void setDayVipUserActive(int dayVipUserActive) {
            this.dayVipUserActive = dayVipUserActive;
        }

        /**
         * 获取dayVipBackUser的值
         * @return dayVipBackUser
         */
        public int getDayVipBackUser() {
            return dayVipBackUser;
        }

        /**
         * 设置dayVipBackUser的值
         * @param dayVipBackUser 要设置的 dayVipBackUser
         */
        public void setDayVipBackUser(int dayVipBackUser) {
            this.dayVipBackUser = dayVipBackUser;
        }
        
        /**
         * Example: 30 returning out of 120 active gives 0.25; zero active users returns 0.
         */
        public double getDayBackRate(){
            if(dayUserActive == 0){
                return 0;
            }
            return dayBackUser * 1.0 / dayUserActive;
        }
        
        /**
         * The VIP ratio. The * 1.0 keeps the division in double, and a zero denominator gives 0.
         */
        public double getDayVipBackRate(){
            if(dayVipUserActive == 0){
                return 0;
            }
            return dayVipBackUser * 1.0 / dayVipUserActive;
        }

        @Override
        public String toString() {
            return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser
                    + ", dayVipUserActive=" + dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
        }

    }

}
