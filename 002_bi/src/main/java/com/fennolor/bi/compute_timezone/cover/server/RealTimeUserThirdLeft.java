/*
 * Computes, per server and tag value, how many users created on the earlier day dt were active
 * again on day, and rewrites the matching rows of realtime_user_third_left. Two queries run on one
 * big-data Statement, and each result set goes to a ComputeUtil method that fills one shared map.
 * That map's beans then supply the id, both counts and the ratio for a batched insert. The old
 * rows for dt and the timezone are deleted in the same batch, ahead of the inserts, and the batch
 * is then committed. Nothing is queried or written unless the inherited flag ifornot_spark is "1".
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新 realtime_user_third_left
 *
 * 第三日存在率
 */
public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql( String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet userCreatenumResultSet = null;
        ResultSet loginnumResultSet = null;
        // dt is derived from day with an offset of -2 and is the creation-day partition. Both
        // creation queries, the delete and the stored day column use dt; only the activity
        // subquery reads day.
        String dt = DateUtil.getFewDaysAgoString(day,-2);
        // Parsing through BigDecimal turns a non-numeric timezone into a NumberFormatException
        // before any connection is opened. It also yields a plain numeric string, e.g. " 1E1 "
        // becomes "10", because tz is pasted unquoted into every SQL text below.
        String tz = new BigDecimal(timezone.trim()).toPlainString();
        try {
            if(ifornot_spark.equals("1")){
                // One Statement runs both queries. Under JDBC, a second executeQuery closes the
                // first ResultSet, so the creation rows must be fully read into the map before the
                // login query is sent.
                bigDataStatement = getBigDataStatement(statementId);
                //查询大数据库用户创建数据
                userCreatenumResultSet = bigDataStatement.executeQuery("select serverid, tagvalue, count(distinct userid) from tagtotalusercreate where dt = '"+dt+"' and timezone = "+tz+" and platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue");

                // Shared by both ComputeUtil calls; its beans carry ids of the form server_tag.
                // The login query counts users created on dt per server who also appear in
                // tagdayuseractive on day. Its left join plus the not-null filter keeps only
                // matched users, and it groups them by the tag taken from the activity row.
                Map<String,UserDayLeftBean> userDayLeftBeanMap = new HashMap<>();
                //计算用户创建数据
                ComputeUtil.computeLeftUserCreateNumById(userCreatenumResultSet,userDayLeftBeanMap);

                //查询大数据库用户登录数据
                loginnumResultSet = bigDataStatement.executeQuery("select a.serverid,b.tagvalue,count(distinct a.userid)" +
                        " from (select distinct serverid,userid from totalusercreate where dt = '"+dt+"' and timezone = "+tz+" and platform = 0 and serverid != 0 and channel = '0') as a" +
                        " left join (select distinct serverid,userid,tagvalue from tagdayuseractive where dt = '"+day+"' and timezone = "+tz+") as b" +
                        " on a.userid = b.userid and a.serverid = b.serverid" +
                        " where b.userid is not null group by a.serverid ,b.tagvalue");

                //计算用户登录数据
                ComputeUtil.computeLeftLoginUserNumById(loginnumResultSet,userDayLeftBeanMap);
                // Timezone, channelid and platformid are literals in this SQL, so the six
                // placeholders are, in order, day, serverid, tagvalue and the three bean values.
                mysqlStatement = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_third_left) values (?,"+tz+",?,'0','0',?,?,?,?)");

                //删除mysql信息
                mysqlStatement.addBatch("delete from realtime_user_third_left where day = '"+dt+"' and timezone = "+tz+" and platformid = '0' and channelid = '0' and serverid != '0'");
                // Built once from dt, so every inserted row is stamped with the creation day, the
                // same day the queued delete clears.
                Timestamp daytimestamp = new Timestamp(DateUtil.getDay(dt).getTime());
                for (Map.Entry<String, UserDayLeftBean> stringUserDayLeftBeanEntry : userDayLeftBeanMap.entrySet()) {
                    UserDayLeftBean userDayLeftBean = stringUserDayLeftBeanEntry.getValue();
                    String id = userDayLeftBean.getId();
                    // The id is split at its first "_" only, into server and tag, so a tag value
                    // that itself holds "_" stays whole.
                    String serverid = id.split("_", 2)[0];
                    // An id with no "_" has no second element, so [1] would throw
                    // ArrayIndexOutOfBoundsException and abandon the run before the batch
                    // executes.
                    String tagvalue = id.split("_", 2)[1];
                    mysqlStatement.setTimestamp(1, daytimestamp);
                    mysqlStatement.setString(2,serverid);
                    mysqlStatement.setString(3,tagvalue);
                    mysqlStatement.setInt(4,userDayLeftBean.getUserCreateNum());
                    mysqlStatement.setInt(5,userDayLeftBean.getLoginUserNum());
                    // The ratio is stored as a float exactly as the bean reports it; nothing is
                    // recomputed here.
                    mysqlStatement.setFloat(6,userDayLeftBean.getDayLeft());
                    mysqlStatement.addBatch();
                }
                //批量插入
                mysqlStatement.executeBatch();
                // The commit goes through the statement's own connection once the batch, with its
                // leading delete, has executed.
                mysqlStatement.getConnection().commit();
            }

            // Reached only when nothing threw; the time runs from the creation of timeUtil, even
            // when the flag skipped all work.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on every path, so any of the four handles may still be null when the flag
            // skipped the queries or an earlier step failed.
            closeAllConnection(mysqlStatement, bigDataStatement, userCreatenumResultSet, loginnumResultSet);
        }
    }

    /**
     * Standalone entry taking day, statementId and timezone. Any other argument count, or a day
     * DateUtil cannot parse, returns with no log and no error.
     */
    public static void main(String[] args) throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null){
            return;
        }
        RealTimeUserThirdLeft temp = new RealTimeUserThirdLeft();
        temp.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
