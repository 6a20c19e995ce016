/*
 * Computes, for each server and occupation, how many roles created on createDay were still active
 * on endDay, where createDay is derived from endDay with an offset of -119. The result goes into
 * role_school_120day_left. Two big-data queries fill nested maps of created and active counts,
 * keyed first by server and then by occupation. The created map drives a single insert batch,
 * which starts with a delete for the same createDay and is executed and committed once.
 */
package com.fennolor.bi.compute.offline.server;

import com.fennolor.bi.base.SQLBase;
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

public class RoleSchool120DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String endDay, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", endDay, statementId);
        TimeUtil timer = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet roleCreate = null;
        ResultSet roleActive = null;
        String createDay = DateUtil.getFewDaysAgoString(endDay, -119);
        if(!DateUtil.isOpenedDate(createDay)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try{
            bigDataStatement = getBigDataStatement(statementId);
            // This map decides which rows are written. A server and occupation pair missing here
            // gets no row, even if it has active roles.
            roleCreate = bigDataStatement.executeQuery("select serverid, occupation, count(distinct roleid) from rolecreate where dt='" + createDay + "' group by serverid, occupation");
            Map<String, Map<Integer, Integer>> roleCreateServerOccupation = new HashMap<>();
            while(roleCreate.next()){
                String serverId = roleCreate.getString(1);
                Map<Integer, Integer> createMap = roleCreateServerOccupation.get(serverId);
                if(createMap == null){
                    createMap = new HashMap<>();
                    roleCreateServerOccupation.put(serverId, createMap);
                }
                createMap.put(roleCreate.getInt(2), roleCreate.getInt(3));
            }
            // The left join from active roles to created roles, together with the not-null filter
            // on occupation, keeps only roles created on createDay that were also active on
            // endDay. Active roles created on other days find no match and are dropped.
            String sql = "select c.serverid, c.occupation, count(c.roleid) from " +
                    " (select distinct roleid from dayroleactive where dt = '" + endDay + "') as b left join " +
                    " (select distinct serverid,roleid,occupation from rolecreate where dt = '" + createDay + "') as c " +
                    " on b.roleid = c.roleid " +
                    " where c.occupation is not null group by c.serverid, c.occupation";
            roleActive = bigDataStatement.executeQuery(sql);
            Map<String, Map<Integer, Integer>> roleActiveServerOccupation = new HashMap<>();
            while(roleActive.next()){
                String serverId = roleActive.getString(1);
                Map<Integer, Integer> activeMap = roleActiveServerOccupation.get(serverId);
                if(activeMap == null){
                    activeMap = new HashMap<>();
                    roleActiveServerOccupation.put(serverId, activeMap);
                }
                activeMap.put(roleActive.getInt(2), roleActive.getInt(3));
            }
            mysqlStatement = getMysqlStatement("insert into role_school_120day_left (day,serverid,school,rolecreate,roleactive,leftrate) values " +
                    "(?,?,?,?,?,?)");
            // Because the delete is queued ahead of the inserts in the same batch, it replaces
            // earlier per-server rows for createDay.
            mysqlStatement.addBatch("delete from role_school_120day_left where day = '" + createDay + "' and platformid = '0' and channelid = '0' and serverid != '0' ");
            Timestamp longDay = new Timestamp(DateUtil.getDay(createDay).getTime());
            for(Map.Entry<String, Map<Integer, Integer>> entry : roleCreateServerOccupation.entrySet()){
                String serverId = entry.getKey();
                for(Map.Entry<Integer, Integer> entry2 : entry.getValue().entrySet()){
                    // school holds the occupation key. It is written to the
                    // school column.
                    int school = entry2.getKey();
                    int rolecreate = entry2.getValue();
                    // Stays 0 when the active map has no entry for this server or for this
                    // occupation.
                    int activeamt = 0;
                    if(roleActiveServerOccupation.get(serverId) != null && roleActiveServerOccupation.get(serverId).get(school) != null){
                        activeamt = roleActiveServerOccupation.get(serverId).get(school);
                    }
                    mysqlStatement.setTimestamp(1, longDay);
                    mysqlStatement.setString(2, serverId);
                    mysqlStatement.setInt(3, school);
                    mysqlStatement.setInt(4, rolecreate);
                    mysqlStatement.setInt(5, activeamt);
                    //留存率取四位小数
                    mysqlStatement.setFloat(6, rolecreate == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (activeamt * 1.0 / rolecreate)));
                    mysqlStatement.addBatch();
                }
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }
        finally {
            closeAllConnection(mysqlStatement,bigDataStatement,roleCreate,roleActive);
        }
    }

    public static void main(String[] args) throws Exception {
        // Unless there are exactly two arguments and the first parses as a day, main returns
        // without doing anything.
        if(args.length == 2 && DateUtil.getDay(args[0]) != null){
            RoleSchool120DayLeft control = new RoleSchool120DayLeft();
            control.selectAndInsertMysql(args[0], args[1]);
        }
    }

}
