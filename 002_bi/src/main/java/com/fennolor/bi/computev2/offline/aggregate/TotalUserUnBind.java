/*
 * Keeps, for each user, role and server, the latest balance of the currency type mUnbindType in
 * totaluserunbind, with one dt/timezone partition per day. selectAndInsertMysql builds a time
 * filter and runs one overwrite statement on the big-data connection. The elapsed time is logged
 * only when that statement completes without throwing.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalUserUnBind extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigdataStatement = null;
        ResultSet resultSet = null;

        String dayBegin = DateUtil.getFewDaysAgoString(day, -1);
        String dayEnd = DateUtil.getFewDaysAgoString(day, 1);
        String whereCause;
        String mysqlDate;
        // Multi-timezone mode reads three dt partitions and trims them by eventtime to the local
        // day, producing logtime as an hours-shifted string. Otherwise the stored logtime and a
        // single dt are used.
        if (is_multi_timezone.equals("true")) {
            long tsBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long tsEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            mysqlDate = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as logtime ";
            whereCause = " dt >= '" + dayBegin + "' and dt <= '" + dayEnd + "' and eventtime >= " + tsBegin + " and eventtime <= " + tsEnd + " ";
        } else {
            mysqlDate = " logtime ";
            whereCause = " dt = '" + day + "' ";
        }

        try {
            bigdataStatement = getBigDataStatement(statementId);
            //聚合用户非绑定货币的最新余额
            String sql = "insert overwrite table totaluserunbind" +
                    " partition(dt='" + day + "',timezone=" + timezone + ")" +
                    " select distinct d.userid,d.serverid,d.leftnum,d.logtime,d.roleid" +
                    " from (select c.userid,c.roleid,c.serverid," +

                    " first_value(c.leftnum) over (partition by c.userid,c.roleid,c.serverid order by c.logtime desc) as leftnum," +
                    " first_value(c.logtime) over (partition by c.userid,c.roleid,c.serverid order by c.logtime desc) as logtime" +
                    " from (" +
                    "select distinct a.userid as userid,a.roleid as roleid,b.serverid as serverid" +
                    " ,a.leftnum as leftnum,a.logtime as logtime" +
                    " from (select " + mysqlDate + ",userid,roleid,leftnum from currency where " + whereCause + " and currencytype=" + mUnbindType + " ) as a" +
                    " left join (select serverid,roleid from rolecreate where dt >= '" + mOpenDate + "' and dt <= '" + dayEnd + "') as b on a.roleid = b.roleid" +
                    " union all" +
                    " select distinct userid,roleid,serverid,leftnum,logtime from totaluserunbind where dt='" + dayBegin + "' and timezone=" + timezone +
                    ") c" +
                    " ) d";

            // Currency rows have no server, so it is taken from role creations between the open
            // date and the next day. With the left join, a role that has no such row gets a null
            // serverid. Yesterday's rows are unioned in, so a key with no event today keeps its
            // balance. Both first_value windows order by logtime descending, so every row of a
            // user/role/server group carries the newest values, and the outer distinct reduces the
            // group to one row. The insert fills columns by position: userid, serverid, leftnum,
            // logtime, roleid.
            bigdataStatement.execute(sql);
        } finally {
            closeAllConnection(null, bigdataStatement, resultSet);
        }

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && null != DateUtil.getDay(args[0])) {
            new TotalUserUnBind().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
