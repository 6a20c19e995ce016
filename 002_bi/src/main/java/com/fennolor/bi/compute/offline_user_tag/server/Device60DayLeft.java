/*
 * Calculates 60-day device retention per server and tag value and replaces the creation day's rows
 * in device_60day_left_tag. selectAndInsertMysql derives the creation day from dateStr and counts
 * that day's created devices and those of them active on dateStr. ComputeUtil merges the counts
 * into one map of beans, which is written as one batch: a delete, then an insert per bean, then a
 * commit on the insert statement's connection.
 */
package com.fennolor.bi.compute.offline_user_tag.server;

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

public class Device60DayLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dateStr, String id) throws Exception {
		LOGGER.info("start, day={}, statementId={}", dateStr, id);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
        Statement st = null;
        ResultSet createResultSet = null;
        ResultSet resultSet = null;
        // Offset -59 applied to dateStr yields the cohort's creation day. The creation filter and
        // the delete use day, and the activity filter uses dateStr.
        String day = DateUtil.getFewDaysAgoString(dateStr, -59);
        // Leaves before the try, so no statement has been opened and none needs closing.
        if (!DateUtil.isOpenedDate(day)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
        try {
            st = getBigDataStatement(id);
            // 计算各服务器、标签下当天创建的设备数
            createResultSet = st.executeQuery(
                    "select serverid, tagvalue, count(distinct deviceid) from tagtotalmaccreate where dt = '" + day
                            + "' and platform = 0 and serverid != 0 and channel = '0'" + " group by serverid,tagvalue");
            Map<String, UserDayLeftBean> statistic = new HashMap<>();
            // Fills the shared statistic map with create counts. The login pass afterwards writes
            // into that same map.
            ComputeUtil.computeLeftUserCreateNumById(createResultSet, statistic);

            // 计算这些设备在统计日登录的数量
            resultSet = st.executeQuery(
                    "select a.serverid,a.tagvalue,count(distinct a.deviceid) from (select distinct serverid, deviceid, tagvalue from tagtotalmaccreate where dt = '"
                            + day + "' and platform = 0 and serverid != 0 and channel = '0') as a inner join (select distinct serverid,deviceid from dayuseractive where dt = '"
                            + dateStr + "') as b on a.deviceid = b.deviceid " + "and a.serverid = b.serverid"
                            + " group by a.serverid, a.tagvalue");

            // Matching needs both deviceid and serverid, so activity on dateStr under another
            // server is not counted. Groups with no active device are missing from this result.
            ComputeUtil.computeLeftLoginUserNumById(resultSet, statistic);

            // 插入数据
            mysqlStatement = getMysqlStatement(
                    "insert into device_60day_left_tag (day,serverid,channelid,platformid,tagvalue,devicecreatenum,logindevicenum,device_left_rate) values (?,?,'0','0',?,?,?,?)");
            // Queued ahead of the insert rows. It deletes every tag value of the channel '0',
            // platform '0', nonzero-server rows for day, the slice this job inserts.
            mysqlStatement.addBatch("delete from device_60day_left_tag where day = '" + day
                    + "' and platformid = '0' and channelid = '0' and serverid != '0'");
            // One value serves every row, so it is built before the loop.
            Timestamp day1 = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : statistic.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                String key = bean.getId();
                // The bean id has the form serverid_tagvalue; it is split at the first "_" only, so
                // the tag value keeps any underscore.
                String serverId = key.split("_", 2)[0];
                // An id of "5_tag_1" splits into serverId "5" and tagValue "tag_1". Without any
                // "_", index 1 throws ArrayIndexOutOfBoundsException.
                String tagValue = key.split("_", 2)[1];
                mysqlStatement.setTimestamp(1, day1);
                mysqlStatement.setString(2, serverId);
                mysqlStatement.setString(3, tagValue);
                mysqlStatement.setInt(4, bean.getUserCreateNum());// 创建设备数量
                mysqlStatement.setInt(5, bean.getLoginUserNum());// 统计日登录设备数量
                mysqlStatement.setFloat(6, bean.getDayLeft());// 留存率
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, st, createResultSet, resultSet);
        }
	}

	public static void main(String[] args) throws Exception {
		// Acts only on exactly two arguments, a date and a statement id, and only when
		// DateUtil.getDay returns non-null. Otherwise it does nothing.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new Device60DayLeft().selectAndInsertMysql(args[0], args[1]);
		}
	}

}
