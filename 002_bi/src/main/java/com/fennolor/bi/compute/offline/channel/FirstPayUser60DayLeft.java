/*
 * Counts, per channel, how many payers recorded in payuser on an earlier date also appear in
 * dayuseractive on the given day, and stores the result in firstpay_user_60day_left.
 * selectAndInsertMysql runs two count queries on the big-data statement and merges both into one
 * map of UserDayLeftBean through ComputeUtil. It then replaces the stored rows for the earlier
 * date in a single batch and commit.
 */
package com.fennolor.bi.compute.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUser60DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil tu = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet createUserRs = null;
        ResultSet allLoginUserRs = null;
        // The offset -59 goes to DateUtil.getFewDaysAgoString. The resulting beforeDay picks the
        // payuser partition and the stored row date, while day picks the dayuseractive partition.
        String beforeDay = DateUtil.getFewDaysAgoString(day, -59);
        if (!DateUtil.isOpenedDate(beforeDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            String selectCountSql = "select channel,count(distinct userid) from payuser where dt = '" + beforeDay + "' and platform = 0 and serverid = 0 and channel != '0' group by channel order by channel";
            createUserRs = statement.executeQuery(selectCountSql);
            Map<String, UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(createUserRs, map);
            // The left join plus "b.userid is not null" keeps only cohort users active on day, so
            // it behaves as an inner join. For example, a channel with 200 cohort payers of whom
            // 50 were active yields 200 from the first query and 50 from this one.
            String selectDuoUserSql = "select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt = '" + beforeDay + "' and platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct userid from dayuseractive where dt = '" + day + "' and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel";
            allLoginUserRs = statement.executeQuery(selectDuoUserSql);
            ComputeUtil.computeLeftLoginUserNum(allLoginUserRs, map);
            String sql = "insert into firstpay_user_60day_left (day,channelid,beforenum,afternum,leftnum) values (?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(sql);
            // The delete is queued ahead of the inserts so that rows already stored for beforeDay
            // are cleared first, letting a rerun for the same day replace its output.
            String deleteDaliyUserSql = "delete from firstpay_user_60day_left where day = '" + beforeDay + "' and serverid = '0' and platformid = '0' and channelid != '0'";
            mysqlStatement.addBatch(deleteDaliyUserSql);
            Timestamp timestamp = new Timestamp(DateUtil.getDay(beforeDay).getTime());
            Set<Map.Entry<String,UserDayLeftBean>> set = map.entrySet();
            for(Map.Entry<String,UserDayLeftBean> ett :set){
                UserDayLeftBean bean = ett.getValue();
                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, bean.getId());
                mysqlStatement.setInt(3, bean.getUserCreateNum());
                mysqlStatement.setInt(4, bean.getLoginUserNum());
                mysqlStatement.setFloat(5, bean.getDayLeft());
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            // This runs on early failure too, so some of the four handles can still be null here.
            closeAllConnection(mysqlStatement, statement, createUserRs, allLoginUserRs);
        }
    }

    /**
     * With any argument count but two, or a first argument DateUtil.getDay cannot parse, the job
     * exits without doing anything.
     */
    public static void main(String[] args) throws Exception{
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new FirstPayUser60DayLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
