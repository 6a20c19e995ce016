/*
 * Computes, for one day, each project's registration counts: SDK accounts (accounttype 1, 2 or 3),
 * guests (accounttype 4) and one count per third-party platform in thirdPlats. The Hive query is
 * assembled from that array, so the list drives both the join chain and the order of the result
 * columns. Result rows are read from the big-data statement and written into sdk_user in one MySQL
 * batch that first deletes the day's rows. The MySQL connection is then committed. main runs the
 * job only when it is given a parseable day and a package name.
 */
package com.fennolor.bi.computev2.offline.sdkos;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sdk 账号统计
 */
public class AccountStatistics extends SQLBase {
    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Order matters here. Index i becomes subquery alias ci and result column 4+i, and the insert
     * statement lists facebook through line in the same order for placeholders 5 to 15. Adding an
     * entry also means extending the insert column list and the setInt calls.
     */
    private static final String[] thirdPlats = new String[]{"facebook", "gamecenter", "googleplay", "vk", "instagram", "twitter", "apple", "wechat", "qq", "sina", "line"};


    @Override
    public void selectAndInsertMysql(String day, String packageName) throws Exception {
        // The second argument is passed to getBigDataStatement below, even though it is logged
        // under the name statementId.
        LOGGER.info("start, day={}, statementId={}", day, packageName);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementMysql = null;
        Statement statementHive = null;
        ResultSet resultSet = null;

        try {
            statementHive = getBigDataStatement(packageName);
            //mysql执行
            preparedStatementMysql = getMysqlStatement(
                "insert into sdk_user (day,projectid,fennolor,guest,facebook,gamecenter,googleplay,vk,instagram,twitter,apple,wechat,qq,sina,line) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // The delete is queued ahead of the inserts, so executeBatch clears the day before
            // writing it. Rerunning a day therefore replaces its rows instead of doubling them.
            preparedStatementMysql.addBatch("delete from sdk_user where day = '" + day + "' ");

            //hive sql(查询每个项目 sdk 账号, 访客, 各第三方账号的注册量)
            StringBuilder str = new StringBuilder();
            // The chain of full outer joins can spread one project over several rows. Grouping by
            // projectid and taking max of each column merges them back into one row per project,
            // because missing counts are already 0.
            str.append("select projectid, max(fennolor), max(guest) ");
            for(int i = 0; i < thirdPlats.length; i++)
                str.append(" ,max(c" + i + ") ");

            str.append("from(");
            // coalesce takes the first non-null projectid in the list, so a project that appears
            // only in, say, c3 still keeps its id.
            str.append("select coalesce(a.projectid,b.projectid");
            for(int i = 0;i < thirdPlats.length;i++)
                str.append(",c" + i + ".projectid");
            // nvl turns a count missing from a subquery into 0, so the outer max never returns
            // null.
            str.append(") as projectid, nvl(a.fennolor,0) fennolor, nvl(b.guest,0) guest");
            for(int i = 0;i < thirdPlats.length;i++)
                str.append(",nvl(c" + i + ".count,0) c" + i + "");
            str.append(" from ");
            // day is spliced as text into every dt filter, so it has to match the format of the
            // Hive partition values.
            str.append(" (select projectid,count(logtime) as fennolor from loongregister where dt = '" + day + "' and accounttype in (1,2,3) group by projectid) as a ");
            str.append(" full outer join ");
            str.append(" (select projectid,count(logtime) as guest from loongregister where dt = '" + day + "' and accounttype = 4 group by projectid) as b ");
            str.append(" on a.projectid = b.projectid");
            for(int i = 0;i < thirdPlats.length;i++) {
                str.append(" full outer join ");
                str.append(" (select projectid,count(logtime) as count from thirdaccountadd where dt = '" + day + "' and thirdplat = '" + thirdPlats[i] + "' group by projectid) as c" + i + "");
                // The first platform joins on a, and each later one joins on the previous
                // platform's alias. For example, i = 2 gives on c1.projectid = c2.projectid.
                if(i == 0)
                    str.append(" on a.projectid = c" + i + ".projectid");
                else
                    str.append(" on c" + (i - 1) + ".projectid = c" + i + ".projectid");
            }
            // The outer alias reuses the name a; the inner a subquery is not visible at this
            // level.
            str.append(") a group by projectid");
            str.append(";");

            resultSet = statementHive.executeQuery(str.toString());
            // Result columns are projectid, fennolor, guest, then c0..c10, read in that order into
            // placeholders 2..15; no rows means only the delete runs.
            while (resultSet.next()) {
                // Every row gets the same day string; placeholder 2 takes the projectid read as an
                // int.
                preparedStatementMysql.setString(1, day);
                preparedStatementMysql.setInt(2, resultSet.getInt(1));
                preparedStatementMysql.setInt(3, resultSet.getInt(2));
                preparedStatementMysql.setInt(4, resultSet.getInt(3));
                preparedStatementMysql.setInt(5, resultSet.getInt(4));
                preparedStatementMysql.setInt(6, resultSet.getInt(5));
                preparedStatementMysql.setInt(7, resultSet.getInt(6));
                preparedStatementMysql.setInt(8, resultSet.getInt(7));
                preparedStatementMysql.setInt(9, resultSet.getInt(8));
                preparedStatementMysql.setInt(10, resultSet.getInt(9));
                preparedStatementMysql.setInt(11, resultSet.getInt(10));
                preparedStatementMysql.setInt(12, resultSet.getInt(11));
                preparedStatementMysql.setInt(13, resultSet.getInt(12));
                preparedStatementMysql.setInt(14, resultSet.getInt(13));
                preparedStatementMysql.setInt(15, resultSet.getInt(14));
                preparedStatementMysql.addBatch();
            }
            // Runs the queued delete first, then one insert per result row.
            preparedStatementMysql.executeBatch();
            // The commit goes through the statement's own connection, so the delete and the
            // inserts become visible together.
            preparedStatementMysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes whatever was opened, including after a failure part way through, when some of
            // the three may still be null.
            closeAllConnection(preparedStatementMysql, statementHive, resultSet);
        }
    }

    // sdk 账号, 访客, 第三方账号(平台注册量)统计
    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments and a day that DateUtil.getDay can parse. Anything else
        // returns without doing or logging anything.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            AccountStatistics accountStatistics = new AccountStatistics();
            accountStatistics.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
