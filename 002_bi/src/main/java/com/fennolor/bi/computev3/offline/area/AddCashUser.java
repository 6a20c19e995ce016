/*
 * Counts distinct paying users and paying devices in the addcash table per area and tag, over
 * windows that all end on day d and start on each of the 60 days back to d itself. Areas come from
 * bi_channel, where each area maps to its channel ids. The windows are handled in rounds of SeqNum
 * start days. Each round sends one union-all query for users and one for devices, merges the two
 * results by start day, tag and area, and queues one insert row per key. A delete of all
 * addcash_user_area rows with endday d for the timezone is queued first. The whole batch runs and
 * commits once after the last round.
 */
package com.fennolor.bi.computev3.offline.area;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 充值用户
 *
 * 可以算截止日(包括截止日当日)的最近60日(含)内的充值用户
 */
public class AddCashUser extends SQLBase{


    /**
     * Integer division by SeqNum sets the round count, so this should stay a multiple of SeqNum.
     * For example, 65 would still give 6 rounds and 60 days.
     */
    private static final int MaxDayNums = 60;//默认只截止日前多少天

    /**
     * Number of start days packed into each pair of big-data queries.
     */
    private static final int SeqNum = 10;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String d, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[]{d, statementId, timezone});

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPreparedStatement = null;
        PreparedStatement mysqlPreparedStatementInsert = null;
        Statement bigDataStatement = null;
        ResultSet areaResultSet = null;
        ResultSet userResultSet = null;
        ResultSet deviceResultSet = null;

        // Local end of d and the dt partition after d. Every window shares these as its upper
        // bound, whatever its start day.
        long endTime = TimeUtil.strToTimestamp(d + " 23:59:59", timezone);
        String nextDate = DateUtil.getFewDaysAgoString(d, 1);

        try {

            String tagField;
            String leftJoinSql;
            String leftJoinSql_device;
            // When true, users and devices are joined to their tag tables for tag values;
            // otherwise every row gets the tag 'nation'.
            if(ifornot_country.equals("true")){
                tagField = " ifnull(b.tagvalue, '未知') as tag ";  //可能是vocation,role,country按需求修改
                leftJoinSql = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate +"' and dt <= '"+ d +"') as b on a.userid = b.id ";   //玩家和国家关联
                leftJoinSql_device = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate +"' and dt <= '"+ d +"') as b on a.deviceid = b.id ";   //设备和国家关联
            }
            else{
                tagField = " 'nation' as tag ";  //可能是vocation,role,country按需求修改
                leftJoinSql = "";
                leftJoinSql_device = "";
            }


            // Maps each area to its channel ids. Every key receives at least one id, so each
            // channel in-list below is non-empty and its closing parenthesis is always written.
            Map<String, List<String>> areaMap = new HashMap<>();
            mysqlPreparedStatement = getMysqlStatement("select distinct area, id from bi_channel");
            areaResultSet = mysqlPreparedStatement.executeQuery();
            while(areaResultSet.next()) {
                String area = areaResultSet.getString(1);
                List<String> branch = areaMap.get(area);
                if(branch == null) {
                    branch = new ArrayList<>();
                    areaMap.put(area, branch);
                }
                branch.add(areaResultSet.getString(2));
            }

            bigDataStatement = getBigDataStatement(statementId);
            mysqlPreparedStatementInsert = getMysqlStatement("insert into addcash_user_area (startday,endday,timezone,tagvalue,area,addcash_user,addcash_device) values (?,?," + timezone + ",?,?,?,?)");
            // Queued before any insert, so a rerun for the same end day and timezone replaces all
            // of its rows.
            mysqlPreparedStatementInsert.addBatch("delete from addcash_user_area where endday = '" + d + "' and timezone=" + timezone);

            int round = 1;
            int rktimes = MaxDayNums / SeqNum;
            // Round j covers the start offsets j*SeqNum to j*SeqNum+SeqNum-1 days before d.
            for(int j=0; j < rktimes; j++){

                StringBuffer userSql = new StringBuffer();
                StringBuffer deviceSql = new StringBuffer();
                // A new map each round, so each row is added to the batch once, in the round that
                // produced it.
                HashMap<String, ThreeStringAndTowIntegerBean> valueMap = new HashMap<>();
                for(int rk=0; rk < SeqNum; rk++){
                    // For example, j=2 and rk=3 give the start day 23 days before d; offset 0
                    // gives the one-day window of d itself.
                    String nowdate = DateUtil.getFewDaysAgoString(d, -(j*SeqNum+rk));  //根据日循环
                    // Start days for which DateUtil.isOpenedDate is false add no subquery.
                    if(DateUtil.isOpenedDate(nowdate)) {

                        int i = 0;
                        for (Map.Entry<String, List<String>> entry : areaMap.entrySet()) {        //一个sql包含所有渠道，全部是union all
                            boolean begin = false;
                            // Short-circuiting means i only advances when rk is 0. So only the
                            // first area of the round's first start day is written without the "
                            // union all " prefix.
                            if (rk == 0 && i++ == 0) {
                                begin = true;
                            }
                            StringBuffer tempsql_user = new StringBuffer();
                            StringBuffer tempsql_device = new StringBuffer();

                            String rangeSql;
                            if(is_multi_timezone.equals("true")){
                                // The window runs from local midnight of the start day to endTime.
                                // The dt partitions run from the day before the start to the day
                                // after d.
                                String beforeDate = DateUtil.getFewDaysAgoString(nowdate, -1);
                                long startTime = TimeUtil.strToTimestamp(nowdate + " 00:00:00", timezone);

                                rangeSql = " dt >= '" + beforeDate + "' and dt <= '" + nextDate + "' and eventtime >=" + startTime +
                                        " and eventtime <=" + endTime + " ";
                            }
                            else{
                                rangeSql = " dt >= '"+ nowdate +"' and dt <= '" + d + "' ";
                            }

                            // Each subquery returns the start day, tag, area and count as
                            // literal-led columns, so the merge below can rebuild its key from
                            // columns 1 to 3.
                            tempsql_user.append("select '"+nowdate+"', "+tagField + ", '" + entry.getKey() + "' as area ,count(distinct userid) from addcash a "+leftJoinSql+" where "+rangeSql+" and channel in (");
                            for (int index = 0; index < entry.getValue().size(); index++) {
                                if (index != entry.getValue().size() - 1) {
                                    tempsql_user.append("'").append(entry.getValue().get(index)).append("',");
                                } else {
                                    tempsql_user.append("'").append(entry.getValue().get(index)).append("')");
                                }
                            }

                            tempsql_user.append(" group by tag ");  //多个角色按需修改

                            userSql.append(begin ? "" : " union all ").append(tempsql_user);

                            tempsql_device.append("select '"+nowdate+"', "+tagField + ", '" + entry.getKey() + "' as area ,count(distinct deviceid) from addcash a "+leftJoinSql_device+" where "+rangeSql+" and channel in (");
                            for (int index = 0; index < entry.getValue().size(); index++) {
                                if (index != entry.getValue().size() - 1) {
                                    tempsql_device.append("'").append(entry.getValue().get(index)).append("',");
                                } else {
                                    tempsql_device.append("'").append(entry.getValue().get(index)).append("')");
                                }
                            }

                            tempsql_device.append(" group by tag ");  //多个角色按需修改

                            deviceSql.append(begin ? "" : " union all ").append(tempsql_device);
                        }
                    }
                }

                //防止sql没有数据
                if(userSql.length() > 0) {
                    userResultSet = bigDataStatement.executeQuery(userSql.toString());
                    while(userResultSet.next()) {
                        String tempday = userResultSet.getString(1);
                        String tempstr =  userResultSet.getString(2);
                        String arrstr = userResultSet.getString(3);
                        Integer usersum = userResultSet.getInt(4);
                        // The day-tag-area key joins a user row and a device row for the same
                        // group into one bean. A group found by only one query sets only one of
                        // the counts.
                        ThreeStringAndTowIntegerBean bean = valueMap.computeIfAbsent(tempday+"-"+tempstr+"-"+arrstr,s -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(tempday);
                        bean.setName2(tempstr);
                        bean.setName3(arrstr);
                        bean.setNum1(usersum);
                    }

                    deviceResultSet = bigDataStatement.executeQuery(deviceSql.toString());
                    while(deviceResultSet.next()) {
                        String tempday = deviceResultSet.getString(1);
                        String tempstr =  deviceResultSet.getString(2);
                        String arrstr = deviceResultSet.getString(3);
                        Integer usersum = deviceResultSet.getInt(4);
                        ThreeStringAndTowIntegerBean bean = valueMap.computeIfAbsent(tempday+"-"+tempstr+"-"+arrstr,s -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(tempday);
                        bean.setName2(tempstr);
                        bean.setName3(arrstr);
                        bean.setNum2(usersum);
                    }

                    List<ThreeStringAndTowIntegerBean> beanList = new ArrayList<>(valueMap.values());
                    for(ThreeStringAndTowIntegerBean bean : beanList){
                        mysqlPreparedStatementInsert.setString(1, bean.getName1());
                        // The end day is always d; the start day comes from the merged row.
                        mysqlPreparedStatementInsert.setString(2, d);
                        mysqlPreparedStatementInsert.setString(3, bean.getName2());
                        mysqlPreparedStatementInsert.setString(4, bean.getName3());
                        mysqlPreparedStatementInsert.setInt(5, bean.getNum1());
                        mysqlPreparedStatementInsert.setInt(6, bean.getNum2());
                        mysqlPreparedStatementInsert.addBatch();
                    }
                }

            }

            // Sends the delete and every round's inserts together, then one commit.
            mysqlPreparedStatementInsert.executeBatch();
            mysqlPreparedStatementInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPreparedStatement, mysqlPreparedStatementInsert, bigDataStatement, areaResultSet, userResultSet, deviceResultSet);
        }
    }

    /**
     * Runs only with three arguments and a day that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AddCashUser().selectAndInsertMysql(args[0],args[1], args[2]);
        }
    }
}
