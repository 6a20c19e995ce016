/*
 * Computes each server's 120-day device figures: how many devices were created 119 days before the
 * given day, and how many of those devices are active on the day. Creation counts and still-active
 * counts are both read from the big-data store and combined by ComputeUtil into one
 * UserDayLeftBean per server. The results are written to device_120day_left under the creation
 * date, not the run date. In the same batch, that date's existing server rows are deleted first.
 */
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 终端120天流失 大数据库有
 */
public class Device120DayLeft extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdataConId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, bigdataConId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysql = null;
        Statement bigDataStatement = null;
        ResultSet leftCreateTimeAll = null;
        ResultSet leftLoginTimeAll = null;
        // Creation date of the cohort; with a shift of 119, the creation day and the run day span
        // 120 calendar days inclusive.
        String leftDay = DateUtil.getFewDaysAgoString(day, -119);
        // Exits before opening any connection when the cohort date precedes the opening date.
        if (!DateUtil.isOpenedDate(leftDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            //获取大数据连接
            bigDataStatement = getBigDataStatement(bigdataConId);
            //119天前各区服新增设备数
            leftCreateTimeAll = bigDataStatement.executeQuery("select serverid,count(distinct deviceid) "
                    + "from totalmaccreate where dt = '" + leftDay + "' and timezone="+timezone+" and platform = 0 "
                    + "and serverid != 0 and channel = '0' group by serverid");

            Map<String, UserDayLeftBean> devices = new HashMap<>();
            // ComputeUtil fills the map with one bean per server from the creation counts; the
            // second helper call below adds login counts into the same map.
            ComputeUtil.computeLeftUserCreateNum(leftCreateTimeAll, devices);

            // The left join followed by "b.deviceid is not null" keeps only cohort devices that
            // also appear on the run day for the same server.
            String noLoginyet = "select a.serverid,count(distinct a.deviceid) from (" //中间有个dau，所以在大数据库查
                    + "select distinct serverid,deviceid from totalmaccreate where "
                    + "dt = '" + leftDay + "' and timezone="+timezone+" and platform = 0 and serverid != 0 and channel = '0') "
                    + "as a left join (select distinct serverid,deviceid from dayuseractive "
                    + "where dt = '" + day + "' and timezone="+timezone+") b on a.deviceid = b.deviceid and a.serverid = b.serverid "
                    + "where b.deviceid is not null group by a.serverid";
            leftLoginTimeAll = bigDataStatement.executeQuery(noLoginyet);

            ComputeUtil.computeLeftLoginUserNum(leftLoginTimeAll, devices);

            //获取mysql连接
            insertMysql = getMysqlStatement("insert into device_120day_left (day,timezone,serverid,devicecreatenum,"
                    + "logindevicenum,leftnum) values (?,"+timezone+",?,?,?,?)");
            // Rows are keyed and deleted by the cohort date, so each run rewrites the row for the
            // day 119 days earlier.
            insertMysql.addBatch("delete from device_120day_left where day = '" + leftDay + "'"
                    + " and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");
            Timestamp daytime = new Timestamp(DateUtil.getDay(leftDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> item : devices.entrySet()) {
                UserDayLeftBean bean = item.getValue();
                insertMysql.setTimestamp(1, daytime);
                // The bean's id is used as the server id column.
                insertMysql.setString(2, bean.getId());
                insertMysql.setInt(3, bean.getUserCreateNum());
                insertMysql.setInt(4, bean.getLoginUserNum());
                // The lost value comes from the bean as a float, computed from the two counts set
                // above.
                insertMysql.setFloat(5, bean.getDayLeft());
                insertMysql.addBatch();
            }

            insertMysql.executeBatch();
            insertMysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
			// Both result sets are passed in, since neither is closed earlier in the method.
			closeAllConnection(insertMysql, bigDataStatement, leftCreateTimeAll,leftLoginTimeAll);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            Date day = DateUtil.getDay(args[0]);
            if (day != null) {
                Device120DayLeft sum = new Device120DayLeft();
                sum.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
