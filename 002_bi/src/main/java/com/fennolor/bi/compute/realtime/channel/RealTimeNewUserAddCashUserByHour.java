/*
 * Counts, for each hour of the given day and each channel, the distinct paying users who have no
 * totalusercreate row dated before that day, and rewrites that day's per-channel rows in
 * realtime_new_user_addcash_user_by_hour. selectAndInsertMysql reads realtime_addcash, passes the
 * rows to RealTimeComputeUtil to build a map keyed by hour and channel, then runs one batch that
 * deletes the day's channel rows before inserting one row per map entry, and commits. main is the
 * command-line entry.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时
 * 指定时间当天每个小时新增付费人数
 *
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_addcash_user_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timer = new TimeUtil();

        PreparedStatement psmtInsert = null;
        PreparedStatement psmtQuery = null;
        ResultSet resultSet = null;

        // A yyyy-MM-dd day becomes yyyyMMdd for the logday filter; day itself keeps its dashes for
        // createday, the delete and the timestamp.
        String logday = day.replaceAll("-","");

        try{

            // The inner query collapses each payer of the day to one row: the first channelid in
            // eventtime order and the earliest logtime. left(...,13) keeps "yyyy-MM-dd HH", so
            // each payer lands in the hour of the first payment. The left join with b.userid is
            // null keeps only payers with no creation row before day, and that includes payers
            // with no creation row at all.
            String sql = "select left(a.logtime,13) as hour, a.channelid, " +
                    "count(distinct a.userid) from (select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid ," +
                    "userid, min(logtime) as logtime from realtime_addcash where logday = " +
                    logday +
                    " group by userid) a left join totalusercreate b on a.userid = b.userid" +
                    " and b.createday < '" + day + "' where b.userid is null group by hour,a.channelid";
            psmtQuery = super.getMysqlReadStatement(sql);
            resultSet = psmtQuery.executeQuery();

            Map<HourAndIdBean, Integer> addCashUserMap = RealTimeComputeUtil.getNewUserAddcashUserMapByHour(resultSet, day);

            String insertSQL = new StringBuilder("insert into ").append(TABLE)
                    .append(" (day,hour,serverid,channelid,platformid,new_user_addcash_user) values (?")
                    .append(",?,'0',?,'0',?)")
                    .toString();

            psmtInsert = super.getMysqlStatement(insertSQL);

            // 删除
            String delete = "delete from "+TABLE+" where day = '"+day+"' and serverid = '0' and platformid = '0' " +
                    "and channelid != '0' ";
            // The delete is queued before any insert row, so it runs first in the batch. It only
            // removes rows whose channelid is not '0' and whose serverid and platformid are '0',
            // so a rerun replaces exactly the rows this job writes.
            psmtInsert.addBatch(delete);

            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());

            // Each entry becomes one row, and an hour or channel absent from the map gets no row,
            // not a zero.
            for(Map.Entry<HourAndIdBean, Integer> entry : addCashUserMap.entrySet()){
                HourAndIdBean key = entry.getKey();
                Integer addCashUser = entry.getValue();

                //day,hour,channelid,new_user_addcash_user
                psmtInsert.setTimestamp(1, dayTimestamp);
                psmtInsert.setInt(2,key.getHour());
                psmtInsert.setString(3,key.getId());
                psmtInsert.setInt(4,addCashUser);
                psmtInsert.addBatch();
            }

            psmtInsert.executeBatch();
            // Commit follows the whole batch; if executeBatch throws, commit is skipped and the
            // finally block still closes both statements and the result set.
            psmtInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());

        }finally{
            super.closeAllConnection(psmtQuery, psmtInsert, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument DateUtil can parse; the
        // first two become day and statementId.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeNewUserAddCashUserByHour realTimeNewUserAddCashUserByHour = new RealTimeNewUserAddCashUserByHour();
        realTimeNewUserAddCashUserByHour.selectAndInsertMysql(args[0], args[1]);
    }
}
