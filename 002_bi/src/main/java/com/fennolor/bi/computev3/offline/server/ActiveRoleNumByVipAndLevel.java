/*
 * Counts active roles per server, VIP level and role level for one day and timezone. It joins the
 * day's active-role list with that day's role info, then replaces the day's non-zero-server rows
 * in active_role_vip_level_num. The delete and the inserts share one batch and one commit.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleNumByVipAndLevel extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// The result is discarded; this call only makes a non-numeric timezone fail early.
		Integer.parseInt(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        try {
			bigDataStatement = getBigDataStatement(statementId);
			// Roles missing from roleinfo, or with a null viplevel, drop out of the join. Distinct
			// is taken over the role and both levels, so a role with two level pairs on the day is
			// counted once in each group. count(b.roleid) is not distinct.
			resultSet = bigDataStatement.executeQuery("select a.serverid,b.viplevel,b.rolelevel,count(b.roleid) from " +
					"(select distinct roleid,serverid from dayroleactive where dt='"+ day+"' and timezone="+timezone+") a " +
					"join (select distinct roleid,viplevel,rolelevel from roleinfo where dt='"+ day+"' and timezone="+timezone+" " +
					" and viplevel is not null) b on a.roleid=b.roleid group by a.serverid,b.viplevel,b.rolelevel");

			mysqlStatement = getMysqlStatement("insert into active_role_vip_level_num (day,timezone,serverid,viplevel,level,rolenum) values (?,"+timezone+",?,?,?,?)");

			// Queued ahead of the inserts, so it runs first when the batch executes.
			mysqlStatement.addBatch("delete from active_role_vip_level_num where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");

			Timestamp datetime = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				/**
				 * 1  serverid
				 * 2  viplevel
				 * 3  level
				 * 4  rolenum
				 */
				mysqlStatement.setTimestamp(1, datetime);
				// serverid is bound as a string, while the other columns are bound as ints.
				mysqlStatement.setString(2, resultSet.getString(1));
				mysqlStatement.setInt(3, resultSet.getInt(2));
				mysqlStatement.setInt(4, resultSet.getInt(3));
				mysqlStatement.setInt(5, resultSet.getInt(4));

				mysqlStatement.addBatch();
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}

    }

    public static void main(String[] args) throws Exception {
        if(args.length!=3 || DateUtil.getDay(args[0])==null) {
            return ;
        }
		new ActiveRoleNumByVipAndLevel().selectAndInsertMysql(args[0],args[1], args[2]);
    }
}
