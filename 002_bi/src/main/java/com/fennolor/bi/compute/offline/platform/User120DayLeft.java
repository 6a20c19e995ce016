/*
 * Computes 120-day user retention per platform. It counts the users created on the date found by
 * shifting day by -119, then counts how many of them are seen active on day. Both result sets go
 * through ComputeUtil into one map of UserDayLeftBean, and each bean becomes a row of
 * user_120day_left. These rows are batched after a delete of that date's platform rows and dated
 * at the creation date.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计120日留存
 *
 */
public class User120DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String tableType) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, tableType);
        TimeUtil totalTime = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // Creation date of the cohort. The delete and the stored day also use it, so each row
        // describes a cohort rather than the run day.
        String date = DateUtil.getFewDaysAgoString(day, -119);
        // The method returns before opening anything when the cohort date precedes the opening
        // date.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            st = getBigDataStatement(tableType);
            // Only rows with a non-zero platform, serverid 0 and channel '0' are counted, one
            // count of distinct users per platform.
            rs = st.executeQuery("select " +
                    "platform,count(distinct userid) from totalusercreate " +
                    "where dt = '" + date + "' and platform != 0 and serverid = 0 and channel = '0' group by platform");
            Map<String, UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(rs, map);
            // Uses the same filter on the cohort, keeping a user only when it also appears in
            // dayuseractive on day. The not-null test makes the left join act as an inner join.
            rs1 = st.executeQuery("select a.platform,count(distinct a.userid) from " +
                    "(select distinct platform,userid from totalusercreate where dt = '" + date + "'  and platform != 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "') b on a.userid = b.userid " +
                    "where b.userid is not null group by a.platform");
            // Both helpers receive the same map, and the loop below writes whatever beans they
            // leave in it.
            ComputeUtil.computeLeftLoginUserNum(rs1, map);
            ps = getMysqlStatement("insert into user_120day_left (day,platformid,usercreatenum,loginusernum,leftnum) values (?,?,?,?,?)");
            ps.addBatch("delete from user_120day_left where day = '" + date + "' and serverid = '0' and channelid = '0' and platformid != '0'");

            Timestamp recordDate = new Timestamp(DateUtil.getDay(date).getTime());
            for (Map.Entry<String, UserDayLeftBean> item : map.entrySet()) {
                UserDayLeftBean bean = item.getValue();
                ps.setTimestamp(1, recordDate);
                ps.setString(2, bean.getId());
                ps.setInt(3, bean.getUserCreateNum());
                ps.setInt(4, bean.getLoginUserNum());
                // leftnum takes the bean's getDayLeft value; this method computes no ratio itself.
                ps.setFloat(5, bean.getDayLeft());
                ps.addBatch();
            }
            ps.executeBatch();
            // The delete and all inserts are committed together when the connection is not
            // auto-committing.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", totalTime.getTimeAndReset());
        } finally {
            closeAllConnection(ps, st, rs, rs1);
        }

    }


    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments, a parseable day followed by the table type; anything else
        // exits silently.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new User120DayLeft().selectAndInsertMysql(args[0], args[1]);
    }
}
