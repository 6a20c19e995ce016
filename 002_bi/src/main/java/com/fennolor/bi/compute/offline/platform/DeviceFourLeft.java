/*
 * Counts, per platform under server 0 and channel '0', the devices created on a day and those of
 * them active 3 days later. It saves the result to device_four_left. selectAndInsertMysql turns
 * the calculation day into a creation date and queries creations and returning devices from the
 * big-data store. Both results are collected into a map keyed by platform, and a MySQL batch first
 * deletes that creation date's rows and then inserts one row per map entry. main is a command-line
 * entry taking the day and a statement id.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 默认渠道下各平台设备的4日留存
 */
public class DeviceFourLeft extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rsUserNum = null;
        ResultSet rsUserLoginNum = null;
        //设备创建日期：计算日期前第3天
        String getDay = DateUtil.getFewDaysAgoString(day, -3);
        // Returns early, with no deletes or inserts, when the creation date falls before the open
        // date. For example, a calculation day 1 day after opening gives a creation date 2 days
        // before it.
        if(!DateUtil.isOpenedDate(getDay)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            st = getBigDataStatement(statementId);
            //查找创建日期当天各平台创建的设备数目
            String sqlOne = "select platform,count(distinct deviceid) from totalmaccreate where dt = '"
                    +getDay+"' and platform != 0 and serverid = 0 and channel = '0' group by platform";
            rsUserNum = st.executeQuery(sqlOne);
            Map<String,UserDayLeftBean> platMap = new HashMap<String,UserDayLeftBean>();
            // Both ComputeUtil calls share platMap. The insert loop below reads whatever entries
            // the two calls leave in it.
            ComputeUtil.computeLeftUserCreateNum(rsUserNum, platMap);
            //查找创建日期当天创建并且在计算日期也登陆过的设备数目
            String sqlTwo = "select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"
                    +getDay +"' and platform != 0 and serverid = 0 and channel = '0') as a left join "
                    + "(select distinct deviceid from dayuseractive where dt = '"+day+"') b on a.deviceid = b.deviceid "
                    + "where b.deviceid is not null group by a.platform";
            // The join keeps devices created on getDay that also show up in dayuseractive on day.
            // Platforms without any such device are absent from this result.
            rsUserLoginNum = st.executeQuery(sqlTwo);
            ComputeUtil.computeLeftLoginUserNum(rsUserLoginNum, platMap);
            //插入mysql
            ps = getMysqlStatement("insert into device_four_left (day,platformid,devicecreatenum,logindevicenum,device_four_left) values (?,?,?,?,?)");
            //删除原mysql表中该天的数据
            ps.addBatch("delete from device_four_left where day = '"+ getDay +"' and serverid = '0' and channelid = '0' and platformid != '0'");
            //插入数据
            Timestamp ts = new Timestamp(DateUtil.getDay(getDay).getTime());
            // Rows carry the creation date in the day column, the same value the delete matches
            // on. Repeated runs for one day therefore do not duplicate rows.
            for(Map.Entry<String, UserDayLeftBean> entry : platMap.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                ps.setTimestamp(1, ts);
                ps.setString(2, bean.getId());
                ps.setInt(3, bean.getUserCreateNum());
                ps.setInt(4, bean.getLoginUserNum());
                ps.setFloat(5, bean.getDayLeft());
                ps.addBatch();
            }
            // Because the delete was added to the batch before any insert, it executes first.
            // Commit is called after the batch returns.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Releases the statements and result sets on every path through the try.
            closeAllConnection(ps, st, rsUserNum, rsUserLoginNum);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly two arguments and a day DateUtil.getDay returns non-null for. Otherwise
        // main exits quietly.
        if(args.length == 2){
            if(DateUtil.getDay(args[0]) != null){
                DeviceFourLeft dayLeft = new DeviceFourLeft();
                dayLeft.selectAndInsertMysql(args[0], args[1]);
            }
        }
    }
}
