/*
 * Writes per-user payment trends for the day's big spenders into bigr_pay_situation. One big-data
 * query picks users whose rounded totalcash for the day reaches bigRMoney and who appear in
 * dayuseractive within a recent window. It then attaches addcash sums, distinct paying days and
 * payment counts for two earlier windows, plus two flags for whether the user paid in windows
 * ending on the day. The loop binds those columns, derives category and two ratios with getChange,
 * and queues the inserts after a delete of the day's rows.
 */
package com.fennolor.bi.compute.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大R支付情况 表
 */
public class BigRPaySituation extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String strid) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, strid);
        TimeUtil time = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement sql001Statement = null;
        ResultSet resultSet1 = null;
        // 如果计算日期早于开服日期
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            sql001Statement = getBigDataStatement(strid);
            // 确定所有的半径
            String firstAgoMonday = DateUtil.getLastMondayAndSunday(day, 13);
            String firstAgoSunday = DateUtil.getLastMondayAndSunday(day, 7);
            String lastMonday = DateUtil.getLastMondayAndSunday(day, 6);
            String lastSunday = DateUtil.getLastMondayAndSunday(day, 0);
            String fewDaysAgoMonth = DateUtil.getFewDaysAgoString(day, -29);
            String fewDaysAgoMonday = DateUtil.getFewDaysAgoString(day, -6);
            String fewDaysAgoSunday = DateUtil.getFewDaysAgoString(day, -13);
            // 中间表 大R总体充值情况表 SQL001
            StringBuilder sql001 = new StringBuilder();
            // Columns: userid, channel (latest by lastday in totalrolecash), the day's rounded
            // totalcash sum, then the first window's addcash sum, distinct days and count, and the
            // same three for the second window. Last come two flags, 1 when the user has no
            // addcash from fewDaysAgoMonday, or from fewDaysAgoSunday, through the day, and 2
            // otherwise.
            sql001.append("select distinct a.userid,a.channel,a.qian,IFNULL(b.qian,0),IFNULL(b.ri,0)," + "IFNULL(b.ci,0),IFNULL(c.qian2,0),IFNULL(c.ri2,0),IFNULL(c.ci2,0),(case when d.userid is null " + "then 1 else 2 end),(case when e.userid is null then 1 else 2 end) from (select distinct "
                    + "a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from (select " + "userid,round(sum(totalcash)) qian from totalrolecash where dt='" + day + "' group by userid "
                    + "having round(sum(totalcash))>=" + bigRMoney + ") a inner join (select distinct userid,channel from " + "(select userid,first_value(channel) over (partition by userid order by lastday desc) "
                    + "as channel from totalrolecash where dt='" + day + "') a)b  on a.userid=b.userid ");
            // With selfSupport "1" every specuser since mOpenDate is dropped. The text must
            // precede the ") a join" appended next.
            if (selfSupport.equals("1")) {
                sql001.append(" left outer join (select distinct userid from specuser where dt>='" + mOpenDate + "') c on " + "a.userid=c.userid where c.userid is null ");
            }
            // A lower bound before the open date is raised to mOpenDate. An upper bound before it
            // becomes '1900-01-01', so that window finds no rows and its IFNULL columns give 0.
            sql001.append(") a join (select distinct userid from dayuseractive where dt>='"
                    + (DateUtil.isOpenedDate(fewDaysAgoMonth) ? fewDaysAgoMonth : mOpenDate) + "' and dt<='" + day + "') b"
                    + " on a.userid=b.userid) a left outer join (select userid,round(sum(cashadd)) " + "qian,count(distinct dt) ri,count(userid) ci from addcash where dt>='"
                    + (DateUtil.isOpenedDate(firstAgoMonday) ? firstAgoMonday : mOpenDate) + "' and dt<='"
                    + (DateUtil.isOpenedDate(firstAgoSunday) ? firstAgoSunday : "1900-01-01") + "' "
                    + (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")") + " group "
                    + "by userid) b on a.userid=b.userid left outer join (select userid,round(sum(cashadd))"
                    + " qian2,count(distinct dt) ri2,count(userid) ci2 from addcash where dt>='"
                    + (DateUtil.isOpenedDate(lastMonday) ? lastMonday : mOpenDate) + "' and dt<='"
                    + (DateUtil.isOpenedDate(lastSunday) ? lastSunday : "1900-01-01") + "' "
                    + (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")") + " group "
                    + "by userid) c on a.userid=c.userid left outer join (select distinct userid from "
                    + "addcash where dt>='" + (DateUtil.isOpenedDate(fewDaysAgoMonday) ? fewDaysAgoMonday : mOpenDate)
                    + "' and dt<='" + day + "' " + (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in ("
                    + notinaddtype + ")") + ") d on a.userid=d.userid left outer join (select " + "distinct userid from addcash where dt>='"
                    + (DateUtil.isOpenedDate(fewDaysAgoSunday) ? fewDaysAgoSunday : mOpenDate) + "' and dt<='"
                    + day + "'  " + (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in " + "(" + notinaddtype + ")") + ") e on a.userid=e.userid");
            resultSet1 = sql001Statement.executeQuery(sql001.toString());
            // insert sql
            String insertSql = "insert into bigr_pay_situation (day, userid, channel, category, lastpayday, "
                    + "lastlastpayday, paychange, lastqian, lastlastqian, qianchange, sevennotpay, "
                    + "fourteennotpay, lastpaycount, lastlastpaycount" + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(insertSql);
            // get delete sql
            String deleteSql = "delete from bigr_pay_situation where day = '" + day + "'";
            mysqlStatement.addBatch(deleteSql);
            while (resultSet1.next()) {
                int category;
                String userId = resultSet1.getString(1);
                // Variable names differ from the insert's columns: lastlastqian holds the second
                // window's sum (column 7) and lastqian the first's (column 4). Likewise
                // lastlastpayday is column 8 and lastpayday column 5.
                int totalqian = resultSet1.getInt(3), lastlastqian = resultSet1.getInt(7);
                int lastqian = resultSet1.getInt(4), lastlastpayday = resultSet1.getInt(8);
                int lastpayday = resultSet1.getInt(5);
                // Same threshold as the SQL having clause, applied again to the rounded total.
                if (totalqian < bigRMoney) {
                    continue;
                }
                // Above superRMoney is category 2; a total equal to it stays 1.
                if (totalqian > superRMoney) {
                    category = 2;
                } else {
                    category = 1;
                }
                mysqlStatement.setString(1, day);
                mysqlStatement.setString(2, userId);
                mysqlStatement.setString(3, resultSet1.getString(2));
                mysqlStatement.setInt(4, category);
                // The lastpayday column gets the second window's paying days and lastlastpayday
                // the first's.
                mysqlStatement.setInt(5, lastlastpayday);
                mysqlStatement.setInt(6, lastpayday);
                // Second-window days over first-window days: 6 and 3 give 2.0, and 0 when either
                // window has none.
                mysqlStatement.setFloat(7, getChange(lastlastpayday, lastpayday));
                mysqlStatement.setInt(8, lastlastqian);
                mysqlStatement.setInt(9, lastqian);
                // qianchange divides the second window's sum by the first's under the same rule.
                mysqlStatement.setFloat(10, getChange(lastlastqian, lastqian));
                // sevennotpay and fourteennotpay take the d and e flags. The two count columns get
                // the second window's count (column 9) and then the first's (column 6).
                mysqlStatement.setInt(11, resultSet1.getInt(10));
                mysqlStatement.setInt(12, resultSet1.getInt(11));
                mysqlStatement.setInt(13, resultSet1.getInt(9));
                mysqlStatement.setInt(14, resultSet1.getInt(6));
                mysqlStatement.addBatch();
            }
            // 执行插入删除操作
            mysqlStatement.executeBatch();
            // Commits the delete and all inserts together, after the batch runs.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, sql001Statement, resultSet1);
        }
    }

    /**
     * Float ratio num/total, unbounded above, and 0 when either value is zero or negative.
     */
    public float getChange(int num, int total) {
        float r = 0;
        if (num > 0 && total > 0) {
            r = (float) num / (float) total;
        }
        return r;
    }

    /**
     * Needs exactly two arguments, a day DateUtil.getDay accepts and a statement id; otherwise it
     * returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            BigRPaySituation bigRPaySituation = new BigRPaySituation();
            bigRPaySituation.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
