/*
 * For roles created on day dt, finds the highest level each one has in totalrolelevelup's snapshot
 * for dt. It then counts the distinct roles per server, level and occupation. The results replace
 * dt's per-server rows in new_role_school_1_level_distribute for one timezone. The creation window
 * comes from is_multi_timezone, while the level snapshot always uses partition dt. Query rows form
 * a MySQL insert batch that opens with a delete and is committed once.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewRoleSchool1LevelDistribute extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String dt , String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",dt,statementId,timezone);
        // timezone is written into the statements as a numeric literal
        new BigDecimal(timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pmysql = null;
        Statement statement = null;
        ResultSet rs = null;

        try {


            String condition = "";
            // Multi-timezone mode reads rolecreate from the day before dt to the day after,
            // trimmed by eventtime to dt in the timezone. Otherwise it reads only partition dt.
            if ( is_multi_timezone.equals("true") ) {
                String start_dt = DateUtil.getFewDaysAgoString(dt, -1);
                String end_dt = DateUtil.getFewDaysAgoString(dt, 1);
                long eventtime = TimeUtil.strToTimestamp(dt+" 00:00:00", timezone);
                long eventtime2 = TimeUtil.strToTimestamp(dt+" 23:59:59", timezone);
                condition = " dt >= '"+start_dt+"' and dt <= '"+end_dt+"' and eventtime >= "+eventtime+" and eventtime <= "+eventtime2+" ";
            } else {
                condition = " dt = '"+dt+"' ";
            }

            statement = getBigDataStatement(statementId);
            // The left join keeps the new roles that have no level-up row. Their level is NULL,
            // and IFNULL shows it as 0. Grouping uses b.level, so all such NULL-level roles form a
            // single group. Rows come out from the highest level down.
            String sql = "select a.serverid,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid) from" +
                    " (select serverid,roleid,occupation from rolecreate where "+condition+") as a" +
                    " left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '"+dt+"' and timezone="+timezone+" group by roleid) as b" +
                    " on a.roleid=b.roleid group by a.serverid,b.level,a.occupation order by b.level desc";

            rs = statement.executeQuery(sql);

            String sqlmysql = "insert into new_role_school_1_level_distribute (day,timezone,serverid,level,occupation,user_number) values (?,"+timezone+",?,?,?,?)";
            pmysql = getMysqlStatement(sqlmysql);

            // Queued before the inserts. It clears dt's rows for this timezone only where
            // channelid and platformid are '0' and serverid is not '0'.
            String sqldel = "delete from new_role_school_1_level_distribute where day = '" + dt +"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "";
            pmysql.addBatch(sqldel);

            // The Date from DateUtil.getDay, converted to a Timestamp for the day column.
            Timestamp day = new Timestamp(DateUtil.getDay(dt).getTime());

            while (rs.next()){
                pmysql.setTimestamp(1,day);
                pmysql.setString(2,rs.getString(1));

                // The level is read as an object and cast to Integer, so the driver has to return
                // an Integer for this column. A null level is stored as 0.
                Object level = rs.getObject(2);
                pmysql.setInt(3, level == null ? 0 : (Integer) level);
                // The same handling as the level: a null occupation is written as 0.
                Object occ = rs.getObject(3);
                pmysql.setInt(4,occ==null ? 0:(Integer)occ);
                pmysql.setInt(5,rs.getInt(4));
                pmysql.addBatch();
            }

            // One batch carries the delete and the inserts, and one commit finishes it.
            pmysql.executeBatch();
            pmysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pmysql, statement, rs);
        }
    }

    /**
     * Runs only with three arguments and a date that parses. Otherwise it returns without output.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String dt = args[0];
            String statementId = args[1];
            String timezone = args[2];

            NewRoleSchool1LevelDistribute main = new NewRoleSchool1LevelDistribute();
            main.selectAndInsertMysql(dt,statementId,timezone);
        }
    }

}
