/*
 * Maintains the iparea dimension table, which maps client IPs seen in login, logout, device
 * activation and step report logs to a country, province and city through IpUtil. For each of the
 * last client_days days, ending at the given day, the partition for that day and timezone is reset
 * from its dt '1970-01-01' base. IPs with no row in any iparea partition are then looked up and
 * appended in batches. A second statement writes the batches while the first still holds the open
 * query result.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP地址库关联，维度表
 */
public class IPArea extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * With client_days = 3, the loop runs doCompute for offsets -2, -1 and 0 relative to day,
     * ending with day itself. A value of 0 or less runs nothing, and a non-numeric value makes
     * parseInt throw before any work starts.
     */
    @Override
    public void selectAndInsertMysql(String day, String uuidStr, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[]{day, uuidStr, tz});

        TimeUtil tu = new TimeUtil();
        int clientDays = Integer.parseInt(client_days);
        for(int i = 1 - clientDays; i <= 0; i++) {
            String callDay = DateUtil.getFewDaysAgoString(day, i);
            doCompute(callDay, uuidStr, tz);
        }
        LOGGER.info("end, useTime={}", tu.getTimeAndReset());
    }

    /**
     * Handles one day. The later days in the loop see the IPs written by the earlier days, because
     * the lookup of known IPs spans every partition.
     */
    public void doCompute(String day, String uuidStr, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, uuidStr);

        TimeUtil tu = new TimeUtil();
        ResultSet rs = null;
        Statement s = null;
        Statement uS = null;
        try {
            String dtFilter;

            if(is_multi_timezone.equals("true")){
                String preDay = DateUtil.getFewDaysAgoString(day, -1);
                String nextDay = DateUtil.getFewDaysAgoString(day, 1);
                long dayBegin = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
                long dayEnd = TimeUtil.strToTimestamp(day + " 23:59:59", tz);

                dtFilter = " dt >= '" + preDay + "' and dt <= '" + nextDay + "' and eventtime >= " + dayBegin + " and eventtime <= " + dayEnd + " ";
            }
            else{
                dtFilter = " dt = '" + day + "' ";
            }

            s = getBigDataStatement(uuidStr);
            // Inserts go through uS because executing another statement on s would close the
            // ResultSet being iterated, as JDBC requires.
            uS = getBigDataStatement(uuidStr);

            // The reset runs before the query. The query then keeps only distinct IPs from the
            // four logs that have no matching ip in any iparea partition, using a left join with
            // an is-null check.
            s.execute("insert overwrite table iparea partition(dt='" + day + "',timezone=" + tz + ") select ip, ipcountry, ipprovince, ipcity from " +
            		"iparea where dt = '" + "1970-01-01" + "'");

            //ip地址库表
            rs = s.executeQuery("select distinct a.loginip from  (select distinct loginip from " +
                    "userlogin where " + dtFilter + " and loginip is not null " +
                    "union all select distinct loginip from userlogout where " + dtFilter + " and loginip is not null " +
                    "union all select distinct clientip as loginip from deviceactive where " + dtFilter + " and clientip is not null " +
                    "union all select distinct clientip as loginip from steplogreport where " + dtFilter + " and clientip is not null)a " +
                    "left join (select ip from iparea)b on a.loginip = b.ip where b.ip is null");

            // A single multi-row insert statement is built up until it reaches 10000 rows.
            StringBuffer sB = new StringBuffer("insert into table iparea partition(dt='" + day +
                    "',timezone=" + tz + ") values");
            int totalCount = 0;

            while (rs.next()) {

                // totalCount is 0 only for the first row of a batch, so a comma is placed before
                // every row except the first.
                if (totalCount++ > 0) {
                    sB.append(",");
                }

                String loginip = rs.getString(1).trim();
                String ipcountry;
                String ipprovince;
                String ipcity;

                // ip库查询
                String[] regionArray = IpUtil.instance().getRegionArrayByIp(loginip);
                // A lookup that gives fewer than three parts, or none at all, stores OTHER in all
                // three columns. Otherwise each part goes through StringUtil.formatString with
                // OTHER as the fallback, and its quotes are backslash-escaped.
                if (null != regionArray && regionArray.length >= 3) {
                    ipcountry = StringUtil.formatString(regionArray[0], "OTHER").replaceAll("'", "\\\\'");
                    ipprovince = StringUtil.formatString(regionArray[1], "OTHER").replaceAll("'", "\\\\'");
                    ipcity = StringUtil.formatString(regionArray[2], "OTHER").replaceAll("'", "\\\\'");
                } else {
                    ipcountry = "OTHER";
                    ipprovince = "OTHER";
                    ipcity = "OTHER";
                }

                sB.append("('").append(escapeLiteral(loginip)).append("','").append(ipcountry).append("','").
                        append(ipprovince).append("','").append(ipcity).append("')");

                // When the 10000th row has been appended, the batch is executed and the buffer
                // restarts with a fresh insert header.
                if (totalCount == 10000) {
                    uS.execute(sB.toString());

                    totalCount = 0;
                    sB = new StringBuffer("insert into table iparea partition(dt='" + day + "',timezone=" + tz +
                            ") values");
                }
            }

            // 写入剩余数据
            if (totalCount > 0) {
                // Flushes the last partial batch. If no IP was new, no insert runs at all.
                uS.execute(sB.toString());
            }

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());

        } finally {
            this.closeAllConnection(s, uS, rs);
        }
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added for quotes are not doubled. For
     * example, a'b becomes a\'b.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static void main(String[] args) throws Exception {
        // A wrong argument count is logged as an error. An unparsable day, however, returns
        // silently.
        if (null != args && args.length == 3) {
            java.util.Date dayStr = DateUtil.getDay(args[0]);
            if (null != dayStr) {
                IPArea r = new IPArea();
                r.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        } else {
            LOGGER.error("iparea param error !");
        }
    }
}
