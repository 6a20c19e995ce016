/*
 * Counts, per platform, VIP level and role level, the roles that were active on one day in one
 * timezone. It writes the counts to active_role_vip_level_num. Active roles from dayroleactive are
 * joined with that day's roleinfo snapshot, and the query runs through the big-data statement. Old
 * rows are deleted, and each result row is added to a MySQL insert batch that is committed at the
 * end.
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

public class ActiveRoleNumByVipAndLevel extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        // A non-numeric timezone throws NumberFormatException here, before it is placed into the
        // query and the insert text.
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = getBigDataStatement(bigdata);
            // Both sides use distinct, so a role repeated within a day's rows is counted once per
            // platform and level pair. Roles with a null viplevel are dropped by the filter, and
            // roles missing from roleinfo are dropped by the inner join.
            String sql = "select a.platform,b.viplevel,b.rolelevel,count(b.roleid) from (select distinct roleid,platform from dayroleactive where dt='"+day+"' and timezone="+timezone+") a join (select distinct roleid,viplevel,rolelevel from roleinfo where dt='"+day+"' and timezone="+timezone+"  and viplevel is not null) b on a.roleid=b.roleid group by a.platform,b.viplevel,b.rolelevel";
            rs = statement.executeQuery(sql);
            ps = getMysqlStatement("insert into active_role_vip_level_num (day,timezone,platformid,viplevel,level,rolenum) values (?,"+timezone+",?,?,?,?)");
            // The delete runs before any insert is batched. Rerunning a day therefore replaces its
            // rows for this timezone whose platformid is not '0', instead of adding a second copy.
            ps.execute("delete from active_role_vip_level_num where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());
            // Result columns 1 to 4 map to platformid, viplevel, level and rolenum, and every row
            // gets the same day timestamp.
            while(rs.next()){
                ps.setTimestamp(1,dayTemp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));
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
        // Does nothing unless there are exactly three arguments and the first parses as a day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleNumByVipAndLevel activeRoleNumByVipAndLevel = new ActiveRoleNumByVipAndLevel();
            activeRoleNumByVipAndLevel.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
