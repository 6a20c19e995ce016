/*
 * Maintains the ipareacz dimension table in the same way as iparea, but resolves IPs with
 * IPUtils.getCountryPorvinceCity. For each of the last client_days days ending at day, that day's
 * partition for the given timezone is reset from the dt '1970-01-01' rows. IPs from the four
 * client logs that are not yet known are then resolved and appended in batches of up to 10000
 * rows. The query result is read on one statement while the inserts run on a second one.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;
import com.fennolor.bi.util.ip.IPUtils;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP地址库关联，维度表
 */
public class IPAreaCz extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * With client_days = 2, doCompute runs for offset -1 and then for day itself. Each run can see
     * the rows written by the run before it.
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
            uS = getBigDataStatement(uuidStr);

            // The reset comes before the new-IP query. That query treats an IP as known only if it
            // appears in an ipareacz partition with dt up to day and the same timezone, so rows
            // from later days or other timezones do not hide an IP.
            s.execute("insert overwrite table ipareacz partition(dt='" + day + "',timezone=" + tz + ") select ip, ipcountry, ipprovince, ipcity from " +
            		"ipareacz where dt = '" + "1970-01-01" + "'");

            //ip地址库表
            rs = s.executeQuery("select distinct a.loginip from  (select distinct loginip from " +
                    "userlogin where " + dtFilter + " and loginip is not null " +
                    "union all select distinct loginip from userlogout where " + dtFilter + " and loginip is not null " +
                    "union all select distinct clientip as loginip from deviceactive where " + dtFilter + " and clientip is not null " +
                    "union all select distinct clientip as loginip from steplogreport where " + dtFilter + " and clientip is not null)a " +
                    "left join (select ip from ipareacz where dt <='" + day + "' and timezone="+tz+")b on a.loginip = b.ip where b.ip is null");

            // The insert header carries the same day and timezone partition that was reset above,
            // so the new rows land next to the copied base rows.
            StringBuffer sB = new StringBuffer("insert into table ipareacz partition(dt='" + day +
                    "',timezone=" + tz + ") values");
            int totalCount = 0;

            while (rs.next()) {

                if (totalCount++ > 0) {
                    sB.append(",");
                }

                String loginip = rs.getString(1).trim();
                // Each part starts as an empty string, so a missing lookup result stores empty
                // columns instead of a placeholder.
                String ipcountry="";
                String ipprovince="";
                String ipcity="";

                String[] regionArray = IPUtils.getCountryPorvinceCity(loginip);
                // A result with one or two parts fills only the leading columns. For example, a
                // country-only result gives an empty province and city.
                if (null != regionArray ) {
                	if(regionArray.length>0)
                		ipcountry = regionArray[0];
                	if(regionArray.length>1)
                		ipprovince = regionArray[1];
                	if(regionArray.length>2)
                		ipcity = regionArray[2];
                }

                sB.append("('").append(escapeLiteral(loginip)).append("','").append(escapeLiteral(ipcountry)).append("','").
                        append(escapeLiteral(ipprovince)).append("','").append(escapeLiteral(ipcity)).append("')");

                // A full batch of 10000 rows is executed and the buffer is rebuilt. The final
                // partial batch is flushed after the loop.
                if (totalCount == 10000) {
                    uS.execute(sB.toString());

                    totalCount = 0;
                    sB = new StringBuffer("insert into table ipareacz partition(dt='" + day + "',timezone=" + tz +
                            ") values");
                }
            }

            // 写入剩余数据
            if (totalCount > 0) {
                uS.execute(sB.toString());
            }

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());

        } finally {
            this.closeAllConnection(s, uS, rs);
        }
    }

    private static String escapeLiteral(String value) {
        // A null value is written as an empty string, and backslashes are escaped before quotes.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments: day, statement id and timezone. A wrong argument count is
        // logged, while an unparsable day returns without a message.
        if (null != args && args.length == 3) {
            java.util.Date dayStr = DateUtil.getDay(args[0]);
            if (null != dayStr) {
                IPAreaCz r = new IPAreaCz();
                r.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        } else {
            LOGGER.error("iparea param error !");
        }
    }
}
