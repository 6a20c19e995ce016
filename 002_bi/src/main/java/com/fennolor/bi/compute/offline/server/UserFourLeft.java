/*
 * Fills the MySQL table user_four_left with per-server retention for one cohort day. The cohort
 * day is taken from endTime, and distinct creators per server on that day are counted in
 * totalusercreate. A second count covers those creators present in dayuseractive on endTime.
 * ComputeUtil gathers both counts into a single map keyed by server. The map is written as one
 * committed batch: a delete of the day's rows followed by one insert per server.
 */
package com.fennolor.bi.compute.offline.server;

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
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Four表
 */
public class UserFourLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String endTime, String srcCluster) throws Exception {
        LOGGER.info("start, day={}, statementId={}", endTime, srcCluster);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement stmBigData = null;
        ResultSet bigDataRsusercreate = null;
        ResultSet bigDataRslogin = null;

        // Offset -3 to getFewDaysAgoString gives the cohort day. It drives the creation query, the
        // delete and the stored day, and the join's activity side uses endTime.
        String day = DateUtil.getFewDaysAgoString(endTime, -3);
        // 做一个判断，如果日期早于开服日期，则不执行
        if (!DateUtil.isOpenedDate(day)) {
			// Leaves before any connection is opened, so there is nothing to close and the table
			// keeps its existing rows.
			LOGGER.info("earlier than open date, exit!");
			return ;
        }

        try {
            // 获取大数据SQL连接
            stmBigData = getBigDataStatement(srcCluster);

            // 查询每个区创建角色数
            String createUserSql = "select serverid,count(distinct userid) from"
                    + " totalusercreate where dt = '"
                    + day
                    + "' and platform = 0 and serverid != 0 and channel = '0' group by serverid";
            bigDataRsusercreate = stmBigData.executeQuery(createUserSql);
            Map<String, UserDayLeftBean> daybeans = new HashMap<String, UserDayLeftBean>();
            // The creation counts have to be copied out before the next query, because JDBC closes
            // a Statement's open result set when that Statement executes again.
            ComputeUtil.computeLeftUserCreateNum(bigDataRsusercreate, daybeans);

            // 查询每个区当天创建角色并在统计日登录的玩家
            String searchSql = "select a.serverid,count(distinct a.userid) from"
                    + " (select distinct serverid,userid from totalusercreate where dt = '"
                    + day
                    + "'  and platform = 0 and serverid != 0 and channel = '0') as a"
                    + " left join (select distinct serverid,userid from dayuseractive where dt = '"
                    + endTime
                    + "') b"
                    + " on a.userid = b.userid and a.serverid = b.serverid"
                    + " where b.userid is not null group by a.serverid";
            // The non-null check on b keeps only creators active on endTime on the same server. A
            // server with 4 of its 10 creators active reports 4; servers with none are omitted.
            bigDataRslogin = stmBigData.executeQuery(searchSql);
            ComputeUtil.computeLeftLoginUserNum(bigDataRslogin, daybeans);

            // 1. 插入数据之前的准备工作
            preparedStatement = getMysqlStatement(
                    "insert into user_four_left "
                            + "(day,serverid,usercreatenum,loginusernum,user_four_left)" + " values (?,?,?,?,?)");

            // 2. 删除mysql对应的数据
            preparedStatement
                    .addBatch("delete from user_four_left where day = '"
                            + day
                            + "'"
                            + " and platformid = "
                            + "'0'"
                            + " and channelid = "
                            + "'0'"
                            + " and serverid != '0'");

            // 3. 循环插入数据
            Timestamp cstTS = new Timestamp(DateUtil.getDay(day).getTime());
            // Each entry's insert is appended behind the delete in the same batch, so the day's
            // matching rows are cleared before being rewritten.
            Set<Entry<String, UserDayLeftBean>> finalSet = daybeans.entrySet();
            for (Entry<String, UserDayLeftBean> programEntry : finalSet) {
                UserDayLeftBean resultMain = programEntry.getValue();
                // The shared cohort timestamp comes first. Then the bean id as serverid, the two
                // counts, and getDayLeft's float written to user_four_left.
                preparedStatement.setTimestamp(1, cstTS);
                preparedStatement.setString(2, resultMain.getId());
                preparedStatement.setInt(3, resultMain.getUserCreateNum());
                preparedStatement.setInt(4, resultMain.getLoginUserNum());
                preparedStatement.setFloat(5, resultMain.getDayLeft());
                preparedStatement.addBatch();
            }

            // 4. 执行SQL语句
            preparedStatement.executeBatch();
            // 注意：这里一定要手动提交
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, stmBigData, bigDataRsusercreate, bigDataRslogin);
        }
    }

    /**
     * Needs exactly two arguments and a date that DateUtil.getDay parses to non-null; otherwise it
     * ends without running.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2) {
            if(DateUtil.getDay(args[0]) != null){
                UserFourLeft user_four_left = new UserFourLeft();
                user_four_left.selectAndInsertMysql(args[0], args[1]);
            }
        }
    }
}
