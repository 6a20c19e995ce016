package com.fennolor.bi.compute_timezone.offline.server;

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
 * Computes, per server, how many users who paid on the day two days before strDate are active
 * again on strDate, and writes payer count, returning count and rate to payuser_third_left.
 */
public class PayUserThirdLeft extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String strDate, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", strDate, statementId, timezone);

        TimeUtil util = new TimeUtil();
        PreparedStatement pstmtInsert = null;
        Statement stmtSelect = null;
        ResultSet rs = null;
        ResultSet rs2 = null;

        // twoDaysAgo is two days before strDate, e.g. strDate 2020-01-10 gives
        // 2020-01-08; all payment figures and the stored day use this date.
        String twoDaysAgo = DateUtil.getFewDaysAgoString(strDate, -2);
        // The dt partitions one day either side of twoDaysAgo are read because a local day in a
        // non-zero timezone can fall into neighbouring dt partitions; eventtime then trims to the
        // exact local day.
        String oneDayAgo = DateUtil.getFewDaysAgoString(twoDaysAgo, -1);
        String oneDayAfter = DateUtil.getFewDaysAgoString(twoDaysAgo, 1);
        long beginTime = TimeUtil.strToTimestamp(twoDaysAgo + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(twoDaysAgo + " 23:59:59", timezone);

        // The open-date check is made on twoDaysAgo, the day being written, not on strDate.
        if (! DateUtil.isOpenedDate(twoDaysAgo)) {
            LOGGER.info("earlier than open date, exit!");
            return ;
        }

        try {
            stmtSelect = getBigDataStatement(statementId);
            // Payer counts per server; these seed beanMap, so a server that had no payers that day
            // gets no row even if it has active users.
            String sql0 = "select serverid,count(distinct userid) from addcash where dt>= '" + oneDayAgo + "' and dt<= '" + oneDayAfter + "' and eventtime >=" + beginTime + " and eventtime<=" + endTime + " group by serverid";
            rs = stmtSelect.executeQuery(sql0);
            Map<String, UserDayLeftBean> beanMap = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(rs, beanMap);

            /** paying users of that day who are active again on strDate */
            String sql = "select a.serverid,count(distinct a.userid) from " +
                    "(select distinct serverid,userid from addcash where dt>= '" + oneDayAgo + "' and dt<= '" + oneDayAfter + "'" +
                    " and eventtime >=" + beginTime + " and eventtime<=" + endTime + ") as a " +
                    "inner join (select distinct serverid,userid from dayuseractive where dt = '" + strDate +
                    "' and timezone=" +timezone+ " and serverid != 0 ) b " +
                    "on a.userid = b.userid and a.serverid = b.serverid group by a.serverid";
            rs2 = stmtSelect.executeQuery(sql);
            // Must run after the payer pass, since it fills login counts into the beans created
            // from the first query.
            ComputeUtil.computeLeftLoginUserNum(rs2, beanMap);

            pstmtInsert = getMysqlStatement("insert into payuser_third_left (day,timezone,serverid,payuser,leftuser,payuser_third_left) values (?," + timezone + ",?,?,?,?)");
            // The delete is queued as the first batch entry so it runs before the inserts and a
            // rerun for the same day and timezone replaces old rows instead of duplicating them.
            pstmtInsert.addBatch("delete from payuser_third_left where day = '" + twoDaysAgo + "' and platformid = '0' and channelid = '0' and serverid != '0'" +
                    " and timezone=" + timezone +"");

            // The stored day is twoDaysAgo, matching the delete above, not strDate.
            Timestamp time = new Timestamp(DateUtil.getDay(twoDaysAgo).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : beanMap.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                pstmtInsert.setTimestamp(1, time);
                pstmtInsert.setString(2, bean.getId());
                pstmtInsert.setInt(3, bean.getUserCreateNum());
                pstmtInsert.setInt(4, bean.getLoginUserNum());
                pstmtInsert.setFloat(5, bean.getDayLeft());
                pstmtInsert.addBatch();
            }
            pstmtInsert.executeBatch();
            pstmtInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", util.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtInsert, stmtSelect, rs, rs2);
        }

    }

    /**
     * @params new String[] {day, statementId, timezone}
     * **/
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
