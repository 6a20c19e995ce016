/*
 * Counts new users per server for one day and timezone: users active on day who have no
 * totalusercreate row for this timezone dated before day. Each such user is credited to one
 * server. The counts replace the per-server rows of realtime_distinct_new_user. The steps run in
 * order: one parameterised read, then the inserts are queued, then the old rows are deleted, then
 * the batch executes and a commit follows.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDistinctNewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_distinct_new_user";


    @Override
    public void selectAndInsertMysql(String day, String sql_statement_id, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, sql_statement_id, timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pre = null;
        PreparedStatement pre_select = null;
        ResultSet resultSet = null;
        try{
            StringBuffer joinSql = new StringBuffer("");
            StringBuffer whereSql = new StringBuffer("");

            // When enabled, the left join plus "c.userid is null" excludes users listed in
            // remove_userid with usertype 1 and day on or after mOpenDate. These conditions are
            // pasted in as text, not bound as parameters.
            if(remove_userid != null && remove_userid.equals("true")){
                joinSql.append(" left join remove_userid c on a.userid = c.userid and c.day >= '" +mOpenDate +"' and c.usertype = 1 ");
                whereSql.append(" and c.userid is null ");
            }
            String timeType = " ";
            String dayFilter = " ";
            List<Object> params = new ArrayList<Object>();

            // In multi-timezone mode the logday range runs from the day before to the day after.
            // The eventtime bounds from strToTimestamp then restrict it to day's 00:00:00 through
            // 23:59:59 in the given timezone. Otherwise a single logday is matched and logtime
            // orders the servers.
            if (is_multi_timezone.equals("true")) {//多时区
               // Dashes are removed so the bounds compare with logday in compact form; a
               // "yyyy-MM-dd" string becomes "yyyyMMdd".
               String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
               String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
               long strT = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
               long endT = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
               timeType = " eventtime ";
               dayFilter = " logday >= ? and logday <= ? and eventtime >= ? and eventtime <= ? ";
               params.add(preDay);
               params.add(nextDay);
               params.add(strT);
               params.add(endT);
            }else {
               String dayStr = day.replaceAll("-", "");
               timeType = " logtime ";
               dayFilter = " logday = ? ";
               params.add(dayStr);
            }
            // These two values fill the createday and timezone placeholders of the join, which
            // come after the dayFilter placeholders in the SQL text, so they must be added last.
            // That gives six parameters in multi-timezone mode and three otherwise.
            params.add(day);
            params.add(timezone);

            // The inner query keeps, for each user, the first serverid of the list ordered by the
            // time column. A user seen on several servers is therefore counted on one server only.
            // The left join with "b.userid is null" keeps only users without an earlier creation
            // row in this timezone.
            String sql_select = "select a.serverid, count(distinct a.userid) from (select substring_index(group_concat(distinct serverid order by "+timeType+"),',',1) as serverid, userid from realtime_activeuser where "+dayFilter+" group by userid) a left join totalusercreate b on a.userid = b.userid and b.createday < ? and b.timezone = ?" + joinSql.toString() + " where b.userid is null "+ whereSql +" group by a.serverid";

            pre_select = getMysqlReadStatement(sql_select);
            for (int i = 0; i < params.size(); i++) {
                pre_select.setObject(i + 1, params.get(i));
            }
            resultSet = pre_select.executeQuery();
            String sql_insert = "insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,new_user) values (?,?,?,0,0,?)";

            pre = getMysqlStatement(sql_insert);

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()){
                pre.setTimestamp(1,ts);
                pre.setString(2,timezone);
                pre.setInt(3,resultSet.getInt(1));
                pre.setInt(4,resultSet.getInt(2));
                pre.addBatch();
            }
            // Runs after every result row has been queued and before executeBatch, on the insert
            // connection. The delete therefore precedes the inserts on the connection that is
            // committed below.
            try (PreparedStatement pre_delete = pre.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and channelid = 0 and platformid = 0 and serverid != 0")) {
                pre_delete.setString(1, day);
                pre_delete.setString(2, timezone);
                pre_delete.executeUpdate();
            }
            pre.executeBatch();
            pre.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        }finally {
            closeAllConnection(pre_select,pre,resultSet);
        }

    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless there are exactly three arguments and the first one parses as a day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeDistinctNewUser instance = new RealTimeDistinctNewUser();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
