/*
 * Computes average playtime per user for day d, per area and tag, from userlogout, and stores it
 * in da_playtime_area. Areas come from bi_channel as lists of channel ids. One big-data query,
 * joined with union all, returns for each area and tag the total playtime and the number of
 * distinct users. When remove_userid is true, users listed in remove_userid_kudu with usertype 1
 * are left out. The delete of d's rows for the timezone and all inserts run in one batch with one
 * commit.
 */
package com.fennolor.bi.computev3.offline.area;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaPlaytime extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String d, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[]{d, statementId, timezone});

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPreparedStatement = null;
        PreparedStatement mysqlPreparedStatementInst = null;
        Statement statement = null;
        ResultSet resultSet_sum = null;

        try{

            String removeJoinSql = "";
            String notExistsSql = "";
            // The left join plus "c.userid is null" keeps only logouts whose userid has no
            // matching removal row since mOpenDate.
            if(remove_userid != null && remove_userid.equals("true")) {
                removeJoinSql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+ mOpenDate +"' and c.usertype = 1 ";
                notExistsSql = " and c.userid is null ";
            }


            String whereSql;
            // Scans dt from the day before to the day after, then cuts to the local day of d with
            // eventtime bounds.
            if(is_multi_timezone.equals("true")){
                String beforeDate = DateUtil.getFewDaysAgoString(d, -1);
                String nextDate = DateUtil.getFewDaysAgoString(d, 1);
                long startTime = TimeUtil.strToTimestamp(d + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(d + " 23:59:59", timezone);
                whereSql = " a.dt >= '" + beforeDate + "' and a.dt <= '" + nextDate + "' and a.eventtime >= " + startTime +
                        " and a.eventtime <= " + endTime + " ";
            }
            else{
                whereSql = " a.dt = '"+ d +"' ";
            }

            String tagField;
            String leftJoinSql;
            // When false, all rows share the tag 'nation', so each area yields a single row.
            if(ifornot_country.equals("true")){
                tagField = " ifnull(b.tagvalue, '未知') as tagvalue ";  //可能是vocation,role,country按需求修改
                leftJoinSql = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate +"' and dt <= '"+ d +"') as b on a.userid = b.id ";   //玩家和国家关联
            }
            else{
                tagField = " 'nation' as tagvalue ";  //可能是vocation,role,country按需求修改
                leftJoinSql = "";
            }

            // Maps each area to its channel ids. Each key gets at least one id, so the in-list
            // always closes.
            Map<String, List<String>> areaMap = new HashMap<>();
            mysqlPreparedStatement = getMysqlStatement("select distinct area, id from bi_channel");
            resultSet_sum = mysqlPreparedStatement.executeQuery();
            while(resultSet_sum.next()) {
                String area = resultSet_sum.getString(1);
                List<String> branch = areaMap.get(area);
                if(branch == null) {
                    branch = new ArrayList<>();
                    areaMap.put(area, branch);
                }
                branch.add(resultSet_sum.getString(2));
            }

            statement = getBigDataStatement(statementId);
            StringBuffer sql = new StringBuffer();
            int size1 = 1;
            int i =0;
            // one query over all areas, joined with union all
            for (Map.Entry<String, List<String>> entry : areaMap.entrySet()) {
                StringBuffer tempsql = new StringBuffer();
                boolean begin = false;
                // The first area has no " union all " prefix; each later area is appended after
                // one.
                if (i++ == 0) {
                    begin = true;
                }

                // The area name is a literal column, so rows can be traced back to their area
                // after the union.
                tempsql.append("select '" + entry.getKey() + "' as area, "+tagField
                        + ", sum(a.playtime), count(distinct a.userid) from userlogout a " + leftJoinSql + removeJoinSql + " where "+ whereSql +notExistsSql+" and a.channel in (");
                for (int j = 0; j < entry.getValue().size(); j++) {
                    if (j != entry.getValue().size() - 1) {
                        tempsql.append("'").append(entry.getValue().get(j)).append("',");
                    } else {
                        tempsql.append("'").append(entry.getValue().get(j)).append("')");
                    }
                }

                tempsql.append(" group by tagvalue");

                sql.append(begin ? "" : " union all ").append(tempsql);
            }

            // Columns are area, tag, playtime sum and distinct users; the inserts below reorder
            // them to match the table.
            ResultSet resultSet = statement.executeQuery(sql.toString());
            mysqlPreparedStatementInst = getMysqlStatement("insert into da_playtime_area(day,timezone,tagvalue,area,sumplaytime,useridnum,da_playtime) values (?,"+timezone+",?,?,?,?,?)");
            // Queued before the inserts, so rerunning the day for the same timezone replaces its
            // rows.
            mysqlPreparedStatementInst.addBatch("delete from da_playtime_area where day = '" + d + "' and timezone=" + timezone);
            while(resultSet.next()){
                mysqlPreparedStatementInst.setTimestamp(1, new Timestamp(DateUtil.getDay(d).getTime()));
                mysqlPreparedStatementInst.setString(2, resultSet.getString(2));
                mysqlPreparedStatementInst.setString(3, resultSet.getString(1));
                mysqlPreparedStatementInst.setLong(4, resultSet.getLong(3));
                int usersum = resultSet.getInt(4);
                mysqlPreparedStatementInst.setInt(5, usersum);
                // Integer division truncates: 3700 s over 4 users stores 925. Zero users store 0
                // instead of dividing by zero.
                mysqlPreparedStatementInst.setLong(6, usersum == 0 ? 0 : (resultSet.getLong(3) / usersum));
                mysqlPreparedStatementInst.addBatch();
            }

            mysqlPreparedStatementInst.executeBatch();
            mysqlPreparedStatementInst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally{
            closeAllConnection(mysqlPreparedStatement, mysqlPreparedStatementInst, statement, resultSet_sum, resultSet_sum);
        }
    }


    /**
     * Runs only with exactly three arguments and a day that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new DaPlaytime().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
