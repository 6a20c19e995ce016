/*
 * Aggregates the day's bigr_base_message rows into per-channel and per-category totals in
 * bigr_total_situation, so that table must already be filled for the same day by BigRBaseMessage.
 * One read query counts all, recently active and same-day-active big spenders, plus channel
 * revenue. A second query finds users with no row on the previous day for the same channel and is
 * loaded into a map keyed by channel and category. Each row of the first query is matched to that
 * map in Java, and ratios come from getPercent. The day's old rows are deleted in the same batch
 * ahead of the inserts.
 */
package com.fennolor.bi.compute.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.NewUserNumAndQian;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大R总体情况汇总表
 */
public class BigRGatherGeneralSituation extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * These are instance fields, not locals, so they keep their values across calls on one object;
     * the finally block closes them on each run.
     */
    PreparedStatement mysqlStatement = null, sql001Statement = null;
    PreparedStatement sql3Statement = null;
    Statement sql2Statement = null;
    ResultSet resultSet1 = null, resultSet2 = null;

    @Override
    public void selectAndInsertMysql(String day, String strId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, strId);
        TimeUtil time = new TimeUtil();
        // 如果计算日期早于开服日期
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            sql2Statement = getBigDataStatement(strId);
            // 中间表 大R汇总情况 新增大R汇总情况的日期半径
            String fewDaysAgoMonth = DateUtil.getFewDaysAgoString(day, -29);
            // 计算大R汇总的多个数值
            StringBuilder sql001 = new StringBuilder();
            // Columns: channel, category, all users, users whose maxlgdt lies from fewDaysAgoMonth
            // (or mOpenDate when that is before the open date) through the day, users whose
            // maxlgdt equals the day, their summed dayqian, and the channel's rounded total_cash
            // for the day. Missing counts and sums become 0.
            sql001.append("select distinct a.channel, a.category, a.usernumber, IFNULL(b.usernumber,0), "
                    + "IFNULL(c.usernumber,0), IFNULL(c.qian,0), IFNULL(e.qian, 0) from (select channel,category," + "count(distinct userid) usernumber from bigr_base_message  where day='" + day
                    + "' group by channel,category) a left outer join (select channel,category, count(userid) usernumber from " + "bigr_base_message where day='" + day + "' and maxlgdt>='"
                    + (DateUtil.isOpenedDate(fewDaysAgoMonth) ? fewDaysAgoMonth : mOpenDate) + "' and maxlgdt<='" + day + "' group by channel,category) b on " + "a.channel=b.channel and a.category=b.category "
                    + "left outer join (select channel,category, count(userid) usernumber, sum(dayqian) qian from bigr_base_message " + "where day='" + day + "' and maxlgdt='" + day
                    + "' group by channel,category) c on a.channel=c.channel and a.category=c.category " + "left outer join "
                    + "(select channelid,round(sum(total_cash)) qian from total_cash where day='" + day + "' group by channelid) e on a.channel=e.channelid ");
            sql001Statement = getMysqlReadStatement(sql001.toString());
            resultSet1 = sql001Statement.executeQuery();
            // 中间表 大R汇总情况 获取大R总充值和新增大R
            String fewDaysAgo = DateUtil.getFewDaysAgoString(day, -1);
            // Keeps a user of the day only when no previous-day row has the same userid and
            // channel, then sums dayqian and counts users per channel and category. A user who
            // changes channel therefore counts as new under the new channel. Before the open date
            // the lookup day becomes '1900-01-01'.
            String sql2 = "select achan,acate,sum(aqian) newqian,count(auid) newnumber from (select a.userid auid,a.channel achan,"
                    + "a.category acate,a.dayqian aqian,b.userid buid,b.channel bchan,b.category " + "bcate,b.dayqian bqian from ((select userid,channel,category,dayqian from bigr_base_message "
                    + "where day='" + day + "') a left outer join (select userid,channel,category,dayqian from bigr_base_message " + "where day='"
                    + (DateUtil.isOpenedDate(fewDaysAgo) ? fewDaysAgo : "1900-01-01") + "') b on a.userid=b.userid and a.channel=b.channel)) "
                    + "c where bchan is null and buid is null group by achan,acate ";
            // sql3Statement runs the sql2 text; its result fills the map below.
            sql3Statement = getMysqlReadStatement(sql2);
            resultSet2 = sql3Statement.executeQuery();
            // insert sql
            String insertSql = "insert into bigr_total_situation (day, channel, category, totalusernumber, thirtydayusernumber, " + "dayactiveusernumber, userpercent, newusernumber, "
                    + "newuserqian, activeuserqian, newuserqianpercent, activeuserqianpercent)" + " values (?,?,?,?,?,?,?,?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(insertSql);
            // get delete sql
            String deleteSql = "delete from bigr_total_situation where day = '" + day + "'";
            // Queued before the inserts, so rerunning the day replaces its rows.
            mysqlStatement.addBatch(deleteSql);
            Map<String, NewUserNumAndQian> map = new HashMap<String, NewUserNumAndQian>();
            while (resultSet2.next()) {
                NewUserNumAndQian numAndQian = new NewUserNumAndQian();
                // Key is channel, underscore, category: channel A in category 2 gives "A_2". The
                // lookup below builds the same form.
                String id = resultSet2.getString(1) + "_" + resultSet2.getInt(2);
                int newnumber = resultSet2.getInt(4), totalqian = resultSet2.getInt(3);
                numAndQian.setId(id);
                numAndQian.setNewNumber(newnumber);
                numAndQian.setTotalQian(totalqian);
                map.put(id, numAndQian);
            }
            while (resultSet1.next()) {
                String channel = resultSet1.getString(1);
                int category = resultSet1.getInt(2), usernumber = resultSet1.getInt(3);
                int allqian = resultSet1.getInt(7), thirtynumber = resultSet1.getInt(4);
                int todaynumber = resultSet1.getInt(5), todayqian = resultSet1.getInt(6);
                int newnumber = 0, newqian = 0;
                // Pairs with no new users keep newnumber and newqian at 0.
                NewUserNumAndQian numAndQian = map.get(channel + "_" + category);
                if (numAndQian != null) {
                    newnumber = numAndQian.getNewNumber();
                    newqian = numAndQian.getTotalQian();
                }
                mysqlStatement.setString(1, day);
                mysqlStatement.setString(2, channel);
                mysqlStatement.setInt(3, category);
                mysqlStatement.setInt(4, usernumber);
                mysqlStatement.setInt(5, thirtynumber);
                mysqlStatement.setInt(6, todaynumber);
                // userpercent is same-day active users over recently active users. The two qian
                // ratios below divide by the channel's whole total_cash, not only the big-spender
                // sum.
                mysqlStatement.setFloat(7, getPercent(todaynumber, thirtynumber));
                mysqlStatement.setInt(8, newnumber);
                mysqlStatement.setInt(9, newqian);
                mysqlStatement.setInt(10, todayqian);
                mysqlStatement.setFloat(11, getPercent(newqian, allqian));
                mysqlStatement.setFloat(12, getPercent(todayqian, allqian));
                mysqlStatement.addBatch();
            }
            // 执行插入删除操作
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, sql001Statement, sql3Statement, sql2Statement, resultSet1, resultSet2);
        }
    }

    /**
     * Returns num/total as a fraction, not times 100: 3 and 12 give 0.25. If either value is zero
     * or negative it returns 0, which also avoids dividing by zero.
     */
    public float getPercent(int num, int total) {
        float r = 0;
        if (num > 0 && total > 0) {
            r = (float) num / (float) total;
        }
        return r;
    }

    /**
     * Needs exactly two arguments, a day DateUtil.getDay accepts and a statement id; otherwise it
     * does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            BigRGatherGeneralSituation bigRGatherGeneralSituation = new BigRGatherGeneralSituation();
            bigRGatherGeneralSituation.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
