/*
 * Computes, per platform, how many users created three days before the run day were never active
 * on any of the three following days. It writes that count, together with the creation count and a
 * loss value, to user_third_loss. Created users are read from totalusercreate twice: once as
 * per-platform counts and once as a set of platform/user pairs. Users active on each later day are
 * removed from that set, and ComputeUtil merges what is left into the per-platform map. The map is
 * then written as one batch that begins with a delete.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLossBean;
import com.fennolor.bi.model.UserLossBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLoss extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Window length in days: valueDay is the run day minus beforeDay, and the activity loop checks
     * the beforeDay days that follow it.
     */
    private int beforeDay = 3;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertStatement = null;
        Statement statement = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        // A negative offset moves backwards, so for run day D, valueDay is D-3, the creation day
        // being measured.
        String valueDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // Creation days before the opening date are skipped, and the job returns without querying
        // or writing either database.
        if(!DateUtil.isOpenedDate(valueDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            // Timezone is spliced unquoted into every SQL string, so it is reduced to a plain
            // number, e.g. " 8 " becomes "8". A non-numeric value throws NumberFormatException
            // before any query runs.
            timezone = toNumericLiteral(timezone);
            statement = getBigDataStatement(statementId);
            String sql = "select platform,count(distinct userid) from totalusercreate where dt = '" +
                    valueDay + "' and timezone = " + timezone + " and platform != 0 " +
                    "and serverid = 0 and channel = '0' group by platform";
            rs1 = statement.executeQuery(sql);

            Map userLossMap = new HashMap<>();
            // rs1 must be fully read here, because running the next query on the same Statement
            // closes any ResultSet it still has open.
            ComputeUtil.computeLossUserCreateNum(rs1, userLossMap);

            sql = "select distinct platform,userid from totalusercreate where dt = '" +
                    valueDay + "' and timezone = " + timezone + " and platform != 0 " +
                    "and serverid = 0 and channel = '0'";
            rs2 = statement.executeQuery(sql);
            // Starts as every created platform/user pair. Pairs found active are removed, so what
            // remains is the users absent on all checked days.
            Set<UserLossBean> unloginSet = new HashSet<>();
            while (rs2.next()) {
                unloginSet.add(new UserLossBean(rs2.getString(1), rs2.getString(2)));
            }

            // For run day D, i runs 2, 1, 0 and checks D-2, D-1 and D, the three days after
            // valueDay.
            for (int i = beforeDay - 1; i >= 0; i--) {
                String curDay = DateUtil.getFewDaysAgoString(day, -i);
                sql = "select distinct uc.platform,uc.userid from totalusercreate uc , " +
                        "(select distinct userid from dayuseractive where dt = '" + curDay +
                        "' and timezone = " + timezone + ") ul where uc.dt = '" + valueDay +
                        "' and uc.timezone = " + timezone + " and uc.userid = ul.userid " +
                        "and uc.platform != 0 and uc.serverid = 0 and uc.channel = '0'";
                ResultSet rsUl = statement.executeQuery(sql);
                while (rsUl.next()) {
                    UserLossBean bean = new UserLossBean(rsUl.getString(1), rsUl.getString(2));
                    // Removal relies on UserLossBean equality. A user active on several days is
                    // removed once, and later removals do nothing.
                    unloginSet.remove(bean);
                }
                rsUl.close();
            }

            ComputeUtil.computeLossUnLoginUserNum(unloginSet, userLossMap);

            insertStatement = getMysqlStatement("insert into user_third_loss " +
                    "(day,timezone,platformid,usercreatenum,unloginusernum,user_third_loss) values " +
                    "(?," + timezone + ",?,?,?,?)");

            String deleteSql = "delete from user_third_loss where day = '" + valueDay +
                    "' and timezone = " + timezone + " and serverid = '0' and channelid = '0'" +
                    " and platformid != '0'";
            // The delete is queued in the batch ahead of the insert rows and targets the same
            // creation day and timezone with platformid != '0'.
            insertStatement.addBatch(deleteSql);

            // Rows are dated by the creation day valueDay, not by the run day.
            Timestamp ts = new Timestamp(DateUtil.getDay(valueDay).getTime());
            for (Map.Entry entry : (Set<Map.Entry>) userLossMap.entrySet()) {
                UserDayLossBean bean = (UserDayLossBean) entry.getValue();
                insertStatement.setTimestamp(1, ts);
                insertStatement.setString(2, bean.getId());
                insertStatement.setInt(3, bean.getUserCreateNum());
                insertStatement.setInt(4, bean.getUnLoginUserNum());
                insertStatement.setFloat(5, bean.getDayLoss());
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, statement, rs1, rs2);
        }
    }

    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statement id, timezone) and a day that
        // getDay can parse; otherwise it does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserThirdLoss().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
