/*
 * Produces per-channel counts of payers in payuser on an earlier date and of those among them
 * present in dayuseractive on the given day, saved to firstpay_user_second_left. ComputeUtil folds
 * the cohort result and then the active result into one map of UserDayLeftBean. The map becomes a
 * batch that deletes old rows for the earlier date, inserts new ones, and is committed.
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

public class FirstPayUserSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil tu = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet createUserRs = null;
        ResultSet allLoginUserRs = null;
        // The offset -1 is given to DateUtil.getFewDaysAgoString. The result selects the cohort
        // partition and the stored date, while day selects the activity partition.
        String beforeDay = DateUtil.getFewDaysAgoString(day, -1);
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
            // The left join filtered on non-null b counts only cohort users active on day. For
            // example, 40 payers with 12 active gives 40 from the first query and 12 here.
            String selectDuoUserSql = "select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt = '" + beforeDay + "' and platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct userid from dayuseractive where dt = '" + day + "' and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel";
            allLoginUserRs = statement.executeQuery(selectDuoUserSql);
            // This must run after the cohort step because both calls share the same map.
            ComputeUtil.computeLeftLoginUserNum(allLoginUserRs, map);
            String sql = "insert into firstpay_user_second_left (day,channelid,beforenum,afternum,firstpay_user_second_left) values (?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(sql);
            // Queued before the inserts so rows already saved for beforeDay are cleared first,
            // making reruns idempotent for that date.
            String deleteDaliyUserSql = "delete from firstpay_user_second_left where day = '" + beforeDay + "' and serverid = '0' and platformid = '0' and channelid != '0'";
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
            // This still runs on exceptions, when some handles may be null.
            closeAllConnection(mysqlStatement, statement, createUserRs, allLoginUserRs);
        }
    }

    /**
     * With a wrong argument count or an unparsable day, main returns without running.
     */
    public static void main(String[] args) throws Exception{
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new FirstPayUserSecondLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }

}
