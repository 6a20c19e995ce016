/*
 * Sums, per hour, channel and tag value, the cash added on one day by users who are active, tagged
 * and have no creation record before that day. It then rewrites
 * realtime_new_user_cashadd_tag_by_hour for that day. The steps follow the numbered comments: an
 * hourly grouping query, conversion through RealTimeComputeUtil.getByHourById, then a batch of one
 * delete plus one insert per result. The batch is committed together and the statements are closed
 * in finally.
 */
package com.fennolor.bi.compute.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hourly cash added by new users per channel and tag for one day, written with serverid and
 * platformid fixed to '0'.
 */
public class RealTimeCountryNewUserCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timer = new TimeUtil();
        PreparedStatement pstmt = null;
        PreparedStatement selectPstmt = null;
        ResultSet rs = null;
        String partitionDay = day.replaceAll("-", "");
        try {
            // 1. 分区统计：将 logtime 以小时截断，并 join 表之后统计。
            String sql = "select substring(ac.logtime,1,13), uc.channelid, uc.tagvalue, sum(ac.cashadd) from realtime_addcash as ac," +
                    "(select distinct a.userid,b.tagvalue,a.channelid from realtime_activeuser a " +
                    "left join realtime_tag b on a.userid=b.userid " +
                    "left join totalusercreate c on a.userid=c.userid and c.createday <'"+day+"'  " +
                    "where a.logday="+partitionDay+" and b.userid is not null and c.userid is null) as uc where ac.userid = uc.userid  and ac.logday = "+partitionDay+" " +
                    "group by substring(ac.logtime,1,13), uc.channelid, uc.tagvalue";
            // uc lists each distinct user, tag and channel, so a user linked to two channels has
            // every recharge summed into both. The hour key is substring(logtime,1,13), which
            // gives yyyy-MM-dd HH.
            selectPstmt = getMysqlReadStatement(sql);
            rs = selectPstmt.executeQuery();
            // 2. 合并结果
            List<UserResultObj> result = RealTimeComputeUtil.getByHourById(rs, day);
            // 3. 写入结果
            String insertSql = "insert into " + TABLE + " (day,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,?,'0',?,'0',?,?)";
            // The delete queued next runs first in the batch and matches only rows with channelid
            // != '0' and platform and server '0'. Channel '0' rows for the day are left in place.
            pstmt = getMysqlStatement(insertSql);
//            清空数据
            pstmt.addBatch("delete from "+TABLE+" where day = '"+day+"' and channelid != '0' and platformid = '0' and serverid = '0'");
            // All inserted rows carry this one day timestamp.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            // An empty result still leaves the delete in the batch, so the day's channel rows are
            // removed and none are rewritten.
            for(UserResultObj e : result) {
                Integer hour = e.getHour();
                String channelid = e.getId();
                String tagvalue = e.getTagvalue();
                Integer new_user_cashadd =  e.getRes();
                pstmt.setTimestamp(1, ts);
                pstmt.setInt(2, hour);
                pstmt.setString(3, channelid);
                pstmt.setString(4, tagvalue);
                // The summed cash from getRes is bound through setInt, so the column receives an
                // integer value.
                pstmt.setInt(5, new_user_cashadd);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            // The commit runs only after executeBatch returns; if the batch throws, the commit is
            // skipped and finally still closes the statements.
            pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(selectPstmt, pstmt, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // main runs the job only for exactly two arguments whose first parses as a day.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryNewUserCashAddByHour tmp = new RealTimeCountryNewUserCashAddByHour();
            tmp.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
