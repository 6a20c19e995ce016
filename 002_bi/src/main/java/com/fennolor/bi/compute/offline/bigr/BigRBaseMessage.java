/*
 * Builds the day's big-spender (大R) detail rows in bigr_base_message: users whose rounded
 * totalcash for the day reaches bigRMoney, with their highest-level role, channel, creation day,
 * last login, last top-up day, server and main paying role. Three queries run on separate big-data
 * statements. The server and paying-role results are first loaded into maps keyed by userid, then
 * looked up for each row of the wide user query. The day's old rows are deleted in the same batch
 * ahead of the inserts. bigRMoney, superRMoney, selfSupport, mOpenDate and notinaddtype are
 * inherited from SQLBase.
 */
package com.fennolor.bi.compute.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigRBaseMessage extends SQLBase {

    /**
     * The three jobs in this package log to the same logger name, calculate.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigDataID) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, bigDataID);
        TimeUtil time = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement sql001Statement = null, sql3Statement = null, sql2Statement = null;
        ResultSet resultSet1 = null, resultSet2 = null, resultSet3 = null;
        // 如果计算日期早于开服日期
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            // Each query gets its own statement because all three result sets are open at once:
            // sql2 and sql3 are drained into maps while resultSet1 is still unread.
            sql001Statement = getBigDataStatement(bigDataID);
            sql2Statement = getBigDataStatement(bigDataID);
            sql3Statement = getBigDataStatement(bigDataID);
            // 中间表 大R基础信息 SQL001
            StringBuilder sql001 = new StringBuilder();
            // Columns, in order: userid, viplevel, roleid, rolename, rolelevel, fightvalue, the
            // day's rounded totalcash sum, channel, createday, maxlgdt, maxczdt, and the day's
            // rounded addcash sum (0 when absent). Role fields come from the user's
            // highest-rolelevel row in roleinfo, with rolename '0' when totalrolename has none.
            // Channel is the latest one in totalusercreate and createday the earliest dt there.
            sql001.append("select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue," + "a.qian,b.channel,b.createday,b.maxlgdt,b.maxczdt, IFNULL(c.qian,0) from " + "(select distinct a.userid,a.viplevel,a.roleid,a.rolename,a.rolelevel,a.fightvalue,b.qian "
                    + "from (select distinct a.userid,a.qian from (select userid,"
                    + " round(sum(totalcash)) as qian from "
                    + "totalrolecash where dt='" + day + "' group by userid having round(sum(totalcash))>=" + bigRMoney + ") a ");
            // Only when selfSupport is "1" is the anti-join appended, dropping every user in
            // specuser since mOpenDate. It must land inside the first subquery, before the ") b"
            // text appended next.
            if (selfSupport.equals("1")) {
                sql001.append(" left outer join (select distinct userid from specuser where dt>='" + mOpenDate + "') b on a.userid=b.userid"
                        + " where b.userid is null ");
            }
            sql001.append(") b join(select distinct a.userid,a.viplevel,a.roleid,a.rolelevel," + "a.fightvalue,ifnull(b.rolename,'0') as rolename from (select userid,first_value(viplevel) over "
                    + "(partition by userid order by rolelevel desc) as viplevel,first_value(roleid) over (partition by userid order by rolelevel desc) as roleid,"
                    + "first_value(rolelevel) over (partition by userid order by rolelevel desc) as rolelevel,"
                    + "first_value(fightvalue) over (partition by userid order by rolelevel desc) as fightvalue from roleinfo " + "where dt='" + day
                    + "') a left join (select roleid, rolename from totalrolename where dt='" + day + "') b on a.roleid=b.roleid) a " + "on a.userid=b.userid) a join "
                    + "(select distinct a.userid,a.channel,a.createday,b.maxlgdt,c.maxczdt from (select " + "distinct userid,channel,createday from (select userid,first_value(channel) over (partition "
                    + "by userid order by dt desc) as channel,first_value(dt) over (partition by userid order by dt asc ) " + "as createday from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day
                    + "' and channel <>'0' and serverid=0 and platform =0 ) a)a left outer join " + "(select userid,lastlogintime as maxlgdt from totaluserlastlogin where dt='" + day
                    + "' and serverid=0 and platform=0" + " and channel='0') b " + "on a.userid=b.userid left outer join (select userid,max(lastday) as maxczdt from "
                    + "totalrolecash where dt='" + day + "' group by userid) c on a.userid=c.userid) b on a.userid=b.userid " + "left outer join (select userid,round(sum(cashadd)) as qian from addcash "
                    + "where dt='" + day + "' " + (StringUtil.isEmpty(notinaddtype) ? "" : "and addtype not in (" + notinaddtype + ")") + " group by userid) c on a.userid=c.userid " + "where a.qian>=" + bigRMoney + "");
            resultSet1 = sql001Statement.executeQuery(sql001.toString());
            // 中间表 大R的服务器信息
            String sql2 = "select distinct userid,serverid from (select userid," + "first_value(serverid) over (partition by userid order by lastlogintime desc) as serverid " + "from totaluserlastlogin where dt='" + day + "' and serverid!=0 and userid !='')a ";
            // sql2 gives each user one serverid: the one on their latest login among non-zero
            // servers.
            resultSet2 = sql2Statement.executeQuery(sql2);
            // 中间表 大R玩的哪个充值角色
            String sql3 = "select distinct a.userid, b.roleid from " + " (select userid from totalrolecash where dt='" + day + "' group by userid having round(sum(totalcash))>=" + bigRMoney + ") a"
                    + " inner join " + " (select distinct userid, roleid from " + " (select userid, first_value(roleid) over (partition by userid order by totalcash desc) as roleid from totalrolecash"
                    + " where dt='" + day + "' ) a)b on a.userid = b.userid";
            // sql3 gives, for each user over the bigRMoney threshold, the roleid with the largest
            // totalcash that day. It is stored as cashroleid.
            resultSet3 = sql3Statement.executeQuery(sql3);
            // insert sql
            String insertSql = "insert into bigr_base_message (day, userid, channel, createday, roleid, rolename, " + "rolelevel, serverid, viplevel, qian, maxlgdt, "
                    + "category, dayqian, maxczdt, cashroleid" + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(insertSql);
            // Queued ahead of every insert in the same batch, so rerunning a day replaces its rows
            // instead of adding a second copy.
            String deleteSql = "delete from bigr_base_message where day = '" + day + "'";
            mysqlStatement.addBatch(deleteSql);
            Map<String, Integer> serverIdMap = new HashMap<String, Integer>();
            while (resultSet2.next()) {
                // A repeated userid overwrites the earlier entry, so the last row read wins.
                serverIdMap.put(resultSet2.getString(1), resultSet2.getInt(2));
            }
            Map<String, String> cashRoleIdMap = new HashMap<String, String>();
            while (resultSet3.next()) {
                cashRoleIdMap.put(resultSet3.getString(1), resultSet3.getString(2));
            }
            while (resultSet1.next()) {
                // dayqian reads column 7, the rounded totalcash sum. The table's dayqian column is
                // filled from column 12, the addcash sum.
                int category, dayqian = resultSet1.getInt(7);
                String userId = resultSet1.getString(1);
                // Repeats the SQL's >= bigRMoney filter on the same rounded value.
                if (dayqian < bigRMoney) {
                    continue;
                }
                // Strictly above superRMoney is category 2; anything up to and including it is 1.
                // If superRMoney were 5000, a total of 5000 gives 1 and 5001 gives 2.
                if (dayqian > superRMoney) {
                    category = 2;
                } else {
                    category = 1;
                }
                mysqlStatement.setString(1, day);
                mysqlStatement.setString(2, userId);
                mysqlStatement.setString(3, resultSet1.getString(8));
                mysqlStatement.setString(4, resultSet1.getString(9));
                mysqlStatement.setString(5, resultSet1.getString(3));
                mysqlStatement.setString(6, resultSet1.getString(4));
                mysqlStatement.setInt(7, resultSet1.getInt(5));
                // Users with no login on a non-zero server get serverid 0.
                mysqlStatement.setInt(8, serverIdMap.get(userId) != null ? serverIdMap.get(userId) : 0);
                mysqlStatement.setInt(9, resultSet1.getInt(2));
                mysqlStatement.setInt(10, dayqian);
                // maxlgdt here and maxczdt below pass through getFewDaysAgoString with offset 0
                // before being bound.
                mysqlStatement.setString(11, DateUtil.getFewDaysAgoString(resultSet1.getString(10), 0));
                mysqlStatement.setInt(12, category);
                mysqlStatement.setInt(13, resultSet1.getInt(12));
                mysqlStatement.setString(14, DateUtil.getFewDaysAgoString(resultSet1.getString(11), 0));
                // Null when sql3 returned no row for this user.
                mysqlStatement.setString(15, cashRoleIdMap.get(userId));
                mysqlStatement.addBatch();
            }
            // 执行插入删除操作
            mysqlStatement.executeBatch();
            // Commits once, after the whole batch, so the delete and the inserts are committed
            // together.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            // Runs even when a query throws, closing every statement and result set opened above.
            closeAllConnection(mysqlStatement, sql001Statement, sql2Statement, sql3Statement, resultSet1, resultSet2, resultSet3);
        }
    }

    /**
     * Runs only with exactly two arguments, a day DateUtil.getDay accepts and a statement id; any
     * other input returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            BigRBaseMessage bigrBaseMessage = new BigRBaseMessage();
            bigrBaseMessage.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
