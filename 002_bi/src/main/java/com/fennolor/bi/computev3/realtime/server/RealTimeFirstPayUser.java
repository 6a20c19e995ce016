/*
 * Counts, per server, the users who paid on a day and have no payuser record for the timezone with
 * a createday from mOpenDate up to, but not including, that day. Each such user is credited to the
 * server of their first payment that day. The counts are stored in realtime_first_pay_user. Filter
 * values are collected in placeholder order and bound to one query; the results are batched, the
 * day's per-server rows are deleted, and the batch is run and committed.
 */
package com.fennolor.bi.computev3.realtime.server;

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

public class RealTimeFirstPayUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_first_pay_user";

    @Override
    public void selectAndInsertMysql(String day, String sql_statement_id, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, sql_statement_id, timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pre = null;
        PreparedStatement pre_select = null;
        ResultSet resultSet = null;
        try{


            String timeType = " ";
            String dayFilter = " ";
            List<Object> params = new ArrayList<Object>();

            // Multi-timezone mode picks the day by eventtime within the widened logday range;
            // otherwise logday alone selects it.
            if (is_multi_timezone.equals("true")) {//多时区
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
            // These are bound after the filter values because b.createday < ? and b.timezone = ?
            // come after the subquery in the text.
            params.add(day);
            params.add(timezone);

            // The first server is taken from realtime_addcash in time order, e.g. payments on
            // server 4 and then server 1 credit server 4. mOpenDate is placed into the text
            // directly, so it uses no placeholder. No userid exclusion join is applied here.
            String sql_select = "select a.serverid, count(distinct a.userid) from  (select substring_index(group_concat(distinct serverid order by "+timeType+"),',',1) as serverid, userid from realtime_addcash where "+dayFilter+" group by userid) a left join payuser b on a.userid = b.userid and b.createday >='"+mOpenDate+"' and b.createday < ? and b.timezone = ? where b.userid is null group by a.serverid";
            pre_select = getMysqlReadStatement(sql_select);
            for (int i = 0; i < params.size(); i++) {
                pre_select.setObject(i + 1, params.get(i));
            }
            resultSet = pre_select.executeQuery();
            // Channel and platform are written as 0, the same values the delete below filters on.
            String sql_insert = "insert into "+TABLE+" (day, timezone, serverid, channelid, platformid, first_pay_user) values (?,?,?,0,0,?)";

            pre = getMysqlStatement(sql_insert);

            // Every row carries the requested day as its timestamp.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()){
                pre.setTimestamp(1,ts);
                pre.setString(2,timezone);
                pre.setInt(3,resultSet.getInt(1));
                pre.setInt(4,resultSet.getInt(2));
                pre.addBatch();
            }
            // Replaces this day's per-server rows for the timezone: the delete runs on the insert
            // connection before the batch, so a rerun does not leave both old and new counts.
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

    public static void main(String[] args)throws Exception {
        // Needs exactly three arguments and a day that can be parsed; otherwise nothing runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeFirstPayUser instance = new RealTimeFirstPayUser();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
