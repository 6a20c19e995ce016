/*
 * Gives a country tag to each deviceid first seen on a day and copies the day's tags to MySQL. The
 * steps depend on their order. First today's devicetag partition is overwritten with the full
 * snapshot kept in the 1970-01-01 partition. Next, new devices are found by leaving out ids that
 * are already tagged, and their earliest IP is turned into a country with IpUtil and appended in
 * multi-row inserts. Last, the whole partition is read back and upserted into
 * realtime_deviceid_tag.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTag extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String dt, String sid, String time_zone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, sid, time_zone);
        TimeUtil timeUtil = new TimeUtil();


        ResultSet rs = null;
        String logtime_string_1;
        String logtime_string_2;
        StringBuffer buffer = null;
        PreparedStatement mysqlStatement = null;
        Statement bigDataSelectStatement = null;
        Statement bigDataParamStatement = null;

        try {
            // eventtime is used as logtime without conversion, because it only orders first_value.
            // The dt-1 to dt+1 range trimmed by eventtime covers a local day that spans two stored
            // partitions.
            if (is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(dt, -1);
                String nextday = DateUtil.getFewDaysAgoString(dt, 1);
                long starttime = TimeUtil.strToTimestamp(dt + " " + "00:00:00", time_zone);
                long endtime = TimeUtil.strToTimestamp(dt + " " + "23:59:59", time_zone);
                logtime_string_1 = " eventtime as logtime ";
                logtime_string_2 = " dt >= '" + lastday + "' and dt <= '" + nextday + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            } else {
                logtime_string_1 = " logtime ";
                logtime_string_2 = " dt = '" + dt + "' ";
            }


            // The query's ResultSet stays open while batches are inserted, and a JDBC statement
            // closes its open ResultSet when it runs again, so inserts go through a second
            // statement.
            bigDataSelectStatement = getBigDataStatement(sid); //overwrite and select
            bigDataParamStatement = getBigDataStatement(sid); //batch insert
            // 把devicetag表中dt=1970-01-01的全量数据写入当前天
            bigDataSelectStatement.execute("insert overwrite table devicetag partition(dt='" + dt + "',timezone="
                    + time_zone + ") select id,tagvalue from devicetag where dt = '" + "1970-01-01" + "'");


            String registertablesql = "";
            if (registerStepcode != null && !registerStepcode.isEmpty()) {
                // Registration steps add their clientip as a candidate first IP for the device.
                registertablesql = " union all select " + logtime_string_1 + ", clientip, deviceid" + " from steplogreport where " + logtime_string_2 + " and stepcode = '" + registerStepcode + "'";

            }
            // 计算当天新增的deviceid，并得到其最早的登录ip
            String sql;
            if (one_country.equals("false")) {
                // first_value ordered by logtime gives each device its earliest loginip. The left
                // join against devicetag from mOpenDate through dt, which includes today's
                // snapshot copy, keeps only devices with no tag yet.
                sql = "select distinct deviceid,userip from "
                        + " (select deviceid, first_value(loginip) over (partition by deviceid order by logtime) as userip from "
                        + " (select " + logtime_string_1 + ", loginip, deviceid from userlogin where " + logtime_string_2 + registertablesql
                        + " union all select " + logtime_string_1 + ", loginip, deviceid from userlogout where " + logtime_string_2 + " )a)a "
                        + "left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate
                        + "' and dt <= '" + dt + "')b on a.deviceid = b.id where b.id is null";
            } else {
                // deviceidonetag中有历史ip的deviceid优先使用最早的历史ip
                sql = "select distinct deviceid, userip from "
                        + "(select distinct a.deviceid, ifnull(b.ip, a.userip) as userip from "
                        + "(select distinct deviceid, userip from (select deviceid, first_value(loginip) over "
                        + "(partition by deviceid order by logtime) as userip from "
                        + " (select " + logtime_string_1 + ", loginip, deviceid from userlogin "
                        + "where " + logtime_string_2 + " union all select " + logtime_string_1
                        + ", loginip, deviceid from userlogout where " + logtime_string_2
                        + ")a)a)a left join (select distinct id, ip from (select id, first_value (ip) "
                        + "over (partition by id order by dt) as ip from deviceidonetag where dt >= '"
                        + mOpenDate + "') b)b on a.deviceid = b.id)a left join (select id,tagvalue from devicetag where dt >= '"
                        + mOpenDate + "' and dt < '" + dt + "')b on a.deviceid = b.id where b.id is null";
            }
            rs = bigDataSelectStatement.executeQuery(sql);
            buffer = new StringBuffer("insert into table devicetag partition(dt='" + dt + "',timezone=" + time_zone + ") values ");
            int currentRx = 0;
            while(rs.next()) {
                String deviceid = rs.getString(1);
                // 判断deviceid是否正确，不应该带任何单引号
                if (deviceid.contains("'")) {
                    // The id is placed between single quotes in the insert text, so a quote inside
                    // it would break the statement; such ids are logged and skipped.
                    LOGGER.error("The wrong deviceid of userlogin on " + dt + " is " + deviceid );
                    continue;
                }

                // currentRx counts the tuples in the current batch; the post-increment puts a
                // comma before every tuple except the first one of each batch.
                if (currentRx++ > 0) {
                    buffer.append(",");
                }
                // The second column is the looked-up country of the trimmed IP, not the IP itself.
                buffer.append("('").append(deviceid).append("', '").append(IpUtil.instance().getCountryByIp(rs.getString(2).trim())).append("')");

                // commit every 80000 rows
                if (currentRx == 80000) {
                    bigDataParamStatement.execute(buffer.toString());
                    currentRx = 0;
                    buffer = new StringBuffer("insert into table devicetag partition(dt='" + dt + "',timezone=" + time_zone + ") values ");
                }
            }

            // 只剩下最后一批未执行
            if (currentRx > 0) {
                // Example: 80000 rows flush once at row 80000 and reset currentRx to 0, so nothing
                // is flushed here; 80001 rows flush once and then send one final tuple here.
                bigDataParamStatement.execute(buffer.toString());
            }

            // 把devicetag表中当天分区的数据写到mysql中
            String realDeviceid = "select id,tagvalue from devicetag where dt = '" + dt + "'";
            // The read-back uses a new statement, which gets a fresh ResultSet for today's
            // partition after the inserts.
            bigDataSelectStatement = getBigDataStatement(sid);
            rs = bigDataSelectStatement.executeQuery(realDeviceid);

            // 批量写入mysql
            String mysqlsql = "insert into realtime_deviceid_tag (deviceid,tagvalue,day) values (?,?,?) on duplicate key update tagvalue = values(tagvalue), day = values(day)";
            // The upsert updates tagvalue and day when the key already exists. Every row goes into
            // a single batch that runs once, followed by an explicit commit on the connection.
            mysqlStatement = getMysqlStatement(mysqlsql);
            while (rs.next()){
                mysqlStatement.setString(1, rs.getString(1));
                mysqlStatement.setString(2, rs.getString(2));
                mysqlStatement.setString(3, dt);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataSelectStatement, bigDataParamStatement, rs);
        }
    }

    /**
     * Accepts three or more arguments and logs an error only when there are fewer; a first
     * argument that does not parse as a day returns without a log line.
     */
    public static void main(String[] args) throws Exception {
        // args should be like this:
        // args0:   date string
        // args1:   statementid to get connection to Impala
        // args2:   daily timezone from impala server

        if (null != args && args.length >= 3 ) {
            if (null != DateUtil.getDay(args[0])) {
                DeviceTag deviceTag = new DeviceTag();
                deviceTag.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }else {
            LOGGER.error("DeviceTag param error !");
        }
    }


}
