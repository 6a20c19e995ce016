/*
 * Builds per-channel counts of payers recorded in payuser on an earlier date and of those among
 * them present in dayuseractive on the given day, then saves them in firstpay_user_four_left. Both
 * result sets pass through ComputeUtil into one shared map of UserDayLeftBean. That map drives a
 * batch which first deletes and then inserts rows for the earlier date, followed by a commit.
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

public class FirstPayUserFourLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil tu = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet createUserRs = null;
        ResultSet allLoginUserRs = null;
        // DateUtil.getFewDaysAgoString gets -3. The result names the payuser cohort date and the
        // date written, while day names the activity date.
        String beforeDay = DateUtil.getFewDaysAgoString(day, -3);
        // An early return here skips all reads and writes when beforeDay is not an opened date.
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
            // The "b.userid is not null" filter turns the left join into an inner match, counting
            // only cohort users active on day. For example, 60 payers of whom 15 were active
            // yields 60 and then 15.
            String selectDuoUserSql = "select a.channel,count(distinct a.userid) from (select distinct channel,userid from payuser where dt = '" + beforeDay + "' and platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct userid from dayuseractive where dt = '" + day + "' and channel != '0') b on a.userid = b.userid where b.userid is not null group by a.channel";
            allLoginUserRs = statement.executeQuery(selectDuoUserSql);
            ComputeUtil.computeLeftLoginUserNum(allLoginUserRs, map);
            String sql = "insert into firstpay_user_four_left (day,channelid,beforenum,afternum,firstpay_user_four_left) values (?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(sql);
            // Queued ahead of the inserts so earlier rows for beforeDay are cleared before the new
            // ones land, making reruns replace output.
            String deleteDaliyUserSql = "delete from firstpay_user_four_left where day = '" + beforeDay + "' and serverid = '0' and platformid = '0' and channelid != '0'";
            mysqlStatement.addBatch(deleteDaliyUserSql);
            // Rows are dated beforeDay, the cohort date.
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
            // Any of these may be null if an exception came before they were assigned.
            closeAllConnection(mysqlStatement, statement, createUserRs, allLoginUserRs);
        }
    }

    /**
     * With arguments other than exactly two, or an unparsable first one, main does nothing.
     */
    public static void main(String[] args) throws Exception{
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new FirstPayUserFourLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
