/*
 * Computes 4-day retention for paying users per platform and saves it to MySQL. The report day is
 * shifted by -3 to get the cohort date. Distinct payuser ids per platform on that date give the
 * starting count. Those ids are then matched against dayuseractive on the report day for the
 * retained count. One map by platform holds both counts, and one batch deletes the cohort date's
 * rows and then inserts fresh ones.
 */
package com.fennolor.bi.compute.offline.platform;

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
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首次充值用户4日留存
 */
public class FirstPayUserFourLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil t = new TimeUtil();
        String sql = "";
        PreparedStatement stmt = null;
        Statement statement = null;
        ResultSet bigDataResultSet = null;
        ResultSet receiveDayResultSet = null;
        // -3 puts the cohort date on day 1 and the report day on day 4.
        String lastDay4 = DateUtil.getFewDaysAgoString(day, -3);
        // Before the open date there is nothing to measure, so the method leaves without touching
        // either database.
        if (!DateUtil.isOpenedDate(lastDay4)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            // 当天新增得大数据库查询语句
            sql = "select platform,count(distinct userid) from payuser where dt = '" + lastDay4
                    + "' and platform != 0 and serverid = 0 and channel = '0'" + " group by platform";
            bigDataResultSet = statement.executeQuery(sql);
            // Both ComputeUtil calls fill this map, joining each platform's two counts in one
            // bean.
            Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
            // 计算结余新增
            ComputeUtil.computeLeftUserCreateNum(bigDataResultSet, map);
            // 计算结余登录用户
            sql = "select a.platform,count(distinct a.userid) from (select distinct platform,userid from payuser"
                    + " where dt = '" + lastDay4 + "' and platform != 0 and serverid = 0 and channel = '0')"
                    + " as a left join (select distinct userid from dayuseractive where dt = '" + day
                    + "' and platform != 0) b on a.userid = b.userid where b.userid is not null group by a.platform";
            // The null check on b.userid drops payers with no activity on day; for example, 150
            // payers with 90 active gives 90.
            receiveDayResultSet = statement.executeQuery(sql);
            ComputeUtil.computeLeftLoginUserNum(receiveDayResultSet, map);
            // 保存至数据库
            sql = "insert into firstpay_user_four_left (day,platformid,beforenum,afternum,firstpay_user_four_left)"
                    + " values (?,?,?,?,?)";
            stmt = getMysqlStatement(sql);
            sql = "delete from firstpay_user_four_left where day = '" + lastDay4
                    + "' and serverid = '0' and channelid = '0' and platformid != '0'";
            // Runs first in the batch so old rows for this cohort date are cleared before the new
            // inserts.
            stmt.addBatch(sql);
            // Every row uses the cohort date as its day.
            Timestamp d = new Timestamp(DateUtil.getDay(lastDay4).getTime());
            for (Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                stmt.setTimestamp(1, d);
                stmt.setString(2, bean.getId());
                stmt.setInt(3, bean.getUserCreateNum());
                stmt.setInt(4, bean.getLoginUserNum());
                stmt.setFloat(5, bean.getDayLeft());
                stmt.addBatch();
            }
            // The commit comes only after the whole batch has executed.
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}",t.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, statement, bigDataResultSet, receiveDayResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Without exactly two arguments and a day that getDay can turn into a non-null value,
        // nothing runs.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new FirstPayUserFourLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
