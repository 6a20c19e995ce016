/*
 * Distributes one day's active roles by platform, level and occupation, and writes the counts to
 * active_role_school_1_level_distribute. Platform comes from dayroleactive and occupation from
 * totalroleoccupation since mOpenDate. Level is each role's highest afterlevel from that day's
 * totalrolelevelup. The query runs through the big-data statement, and its rows go into a
 * committed MySQL insert batch after a delete.
 */
package com.fennolor.bi.computev2.offline.platform;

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

public class ActiveRoleSchool1LevelDistribute extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        // Rejects a non-numeric timezone with NumberFormatException before it is concatenated into
        // SQL.
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = getBigDataStatement(bigdata);
            // The left join keeps roles that did not level up that day, and IFNULL reports their
            // level as 0. A role listed with several occupations counts once under each of them.
            String sql = "select a.platform,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid) from (select distinct c.platform,d.roleid,d.occupation from (select distinct platform, roleid from dayroleactive where dt = '" + day + "' and timezone="+timezone+") as c join (select distinct roleid,occupation from totalroleoccupation where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone="+timezone+") as d on c.roleid = d.roleid) as a left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '" + day + "' and timezone="+timezone+" group by roleid) as b on a.roleid=b.roleid group by a.platform,b.level,a.occupation";
            rs = statement.executeQuery(sql);
            ps = getMysqlStatement("insert into active_role_school_1_level_distribute (day,timezone,platformid,level,occupation,user_number) values (?,"+timezone+",?,?,?,?)");
            // The delete runs before inserts, so rerunning a day replaces this timezone's rows
            // whose platformid is not '0'.
            ps.execute("delete from active_role_school_1_level_distribute where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs.next()){
                ps.setTimestamp(1,dayTemp);
                ps.setString(2,rs.getString(1));
                // A null from the query is written as 0, for example when the store does not apply
                // IFNULL.
                Object value1 = rs.getObject(2);
                ps.setInt(3, value1 == null ? 0 : (Integer) value1);
                Object value2 = rs.getObject(3);
                ps.setInt(4, value2 == null ? 0 : (Integer) value2);
                // Column 4 is the distinct role count stored as user_number.
                ps.setInt(5,rs.getInt(4));

                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(ps, statement, rs);
        }
    }

    private static void requireNumeric(String value) {
        if (value != null) {
            new BigDecimal(value);
        }
    }

    public static void main(String[] args) throws Exception {
        // Proceeds only with three arguments and a first argument that parses as a day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleSchool1LevelDistribute activeRoleSchool1LevelDistribute = new ActiveRoleSchool1LevelDistribute();
            activeRoleSchool1LevelDistribute.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
