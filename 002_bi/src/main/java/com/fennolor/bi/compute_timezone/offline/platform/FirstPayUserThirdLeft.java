/*
 * Computes per-platform three-day retention of first-day payers: users who first paid two days
 * before the given day and were active on that day. selectAndInsertMysql runs a per-platform payer
 * count and a returning-user count against the big-data store. ComputeUtil gathers both into one
 * UserDayLeftBean per key in map3days_up. Each bean then becomes one row of
 * firstpay_user_third_left. The stale rows for the pay day are deleted in the same batch, which is
 * committed once at the end.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首日充值用户三日留存
 * @Package com.fennolor.bi.compute_timezone.offline.platform
 */
public class FirstPayUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,
                                     String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Validates timezone before it is concatenated into the queries and the insert template.
        checkTimezone(timezone);
        TimeUtil timer = new TimeUtil();

        PreparedStatement insert_ps = null;
        Statement select_bd_stmt = null;
        ResultSet select_bd_rst = null;
        ResultSet select_bd_rst2 = null;
        // The offset is added to day, so running for D looks at payers from D-2. D-2, D-1 and D
        // make the three days.
        String target_day = DateUtil.getFewDaysAgoString(day, -2);
        // If the pay day falls before the open date, nothing is queried or written.
        if(!DateUtil.isOpenedDate(target_day)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            select_bd_stmt = getBigDataStatement(statementId);

            String select_bd_sql = "select platform,count(distinct userid) from payuser where dt= '"
                    + target_day +
                    "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform order by platform";
            // Per-platform distinct payers on target_day, within the serverid 0 / channel '0' /
            // nonzero-platform slice.
            select_bd_rst = select_bd_stmt.executeQuery(select_bd_sql);
            HashMap<String, UserDayLeftBean> map3days_up = new HashMap<String, UserDayLeftBean>();
            // Seeds map3days_up with one bean per result row. The next query's counts are added to
            // these beans.
            ComputeUtil.computeLeftUserCreateNum(select_bd_rst, map3days_up);

            String select_bd_sql2 = "select a.platform,count(distinct a.userid) from (select distinct platform,userid from payuser where dt= '"
                    + target_day +
                    "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive where dt = '"
                    + day +
                    "' and timezone=" + timezone + " and platform != 0) b on a.userid = b.userid where b.userid is not null group by a.platform";

            // The "b.userid is not null" filter turns the left join into a match-only join. It
            // counts payers from target_day who are in dayuseractive on day, so platforms with
            // zero returners produce no row.
            select_bd_rst2 = select_bd_stmt.executeQuery(select_bd_sql2);
            // Writes the returning-user counts into the beans seeded from the first query.
            ComputeUtil.computeLeftLoginUserNum(select_bd_rst2, map3days_up);

            String insert_sql = "insert into firstpay_user_third_left (day,timezone,platformid,beforenum,afternum,firstpay_user_third_left) values (?,"
                    + timezone + ",?,?,?,?)";
            insert_ps = getMysqlStatement(insert_sql);
            String delete_exist_data = "delete from firstpay_user_third_left where day = '"
                    + target_day
                    + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"";
            // Queued first so the old rows for this pay day and timezone are removed before the
            // new ones are inserted. This makes a rerun idempotent.
            insert_ps.addBatch(delete_exist_data);

            // The stored day is the pay day, target_day.
            Timestamp ts = new Timestamp(DateUtil.getDay(target_day).getTime());
            for (Map.Entry<String, UserDayLeftBean> obj : map3days_up.entrySet()) {
                UserDayLeftBean userDayLeftBean = obj.getValue();

                insert_ps.setTimestamp(1, ts);
                insert_ps.setString(2, userDayLeftBean.getId());
                insert_ps.setInt(3, userDayLeftBean.getUserCreateNum());
                insert_ps.setInt(4, userDayLeftBean.getLoginUserNum());
                // The bean's retention value fills the firstpay_user_third_left column.
                insert_ps.setFloat(5, userDayLeftBean.getDayLeft());
                insert_ps.addBatch();
            }

            insert_ps.executeBatch();
            // Commits the delete and the inserts together.
            insert_ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Frees the insert statement, the query statement and both result sets, even after an
            // exception.
            closeAllConnection(insert_ps, select_bd_stmt, select_bd_rst,select_bd_rst2);
        }
    }

    //timezone is used as a numeric value in the queries
    private static void checkTimezone(String timezone) {
        // Only the NumberFormatException matters here: text BigDecimal cannot parse stops the run
        // before any SQL is built.
        new BigDecimal(timezone);
    }

    /**
     * Needs exactly three arguments with a parseable day; otherwise it returns without doing
     * anything.
     */
    public static void main(String[] args) throws Exception {
        //args[0] day
        //args[1] statement id
        //args[2] timezone
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            FirstPayUserThirdLeft t = new FirstPayUserThirdLeft();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
