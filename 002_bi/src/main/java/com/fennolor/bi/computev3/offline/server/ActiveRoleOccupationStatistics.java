/*
 * For one end day, counts distinct active roles per server and occupation over a series of
 * windows, each running from a start day up to the end day. The start day steps back one day at a
 * time, for at most 60 windows, and start days that DateUtil.isOpenedDate rejects are skipped.
 * Each window's rows are appended to a single batch behind a delete of every row with that end
 * day, and one commit follows.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleOccupationStatistics extends SQLBase {
    private static final int MaxDayNums = 60;//最大时间跨度，单位：天
	private static final int SeqNum = 1;//每一批的处理天数
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		Integer.parseInt(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

        try {
			bigDataStatement = getBigDataStatement(statementId);
            mysqlStatement = getMysqlStatement("insert into active_role_occupation_statistics (startday,endday,timezone,serverid,occupationid,user_number) values (?,?,"+timezone+",?,?,?)");

			mysqlStatement.addBatch("delete from active_role_occupation_statistics where endday = '" + day + "' and serverid != '0' and timezone="+timezone+"");
			int i;
			// With SeqNum 1 the offsets are 0, -1, ..., -59. With SeqNum 2, iteration i=1 would
			// union the windows at offsets -2 and -3 into one query.
			for(i = 0;i < MaxDayNums;++i){//逐批向之前追溯，上限是60天
				StringBuffer sb = new StringBuffer();
				for(int j = 0;j < SeqNum;++j){
					boolean isFirst = j == 0;
					String startDay = DateUtil.getFewDaysAgoString(day,-(i*SeqNum+j));
					// break leaves only the inner loop, so the outer loop keeps going. An
					// iteration whose first start day is rejected builds an empty query, which is
					// skipped below.
					if(!DateUtil.isOpenedDate(startDay)) break;//起始日在开服日之后才去查询
					// Occupations are taken from all records since mOpenDate, not just from the
					// window. The left join plus the non-null filter keeps only roles that have an
					// occupation, and a role with several occupations counts under each.
					String sql = "select '"+startDay+"', a.serverid,b.occupation,count(distinct a.roleid) from " +
							"(select distinct roleid,serverid from dayroleactive where dt >= '"+
							startDay+"' and dt <= '"+day+"' and timezone="+timezone+") as a left join " +
							"(select distinct occupation,roleid from totalroleoccupation where dt >= '"+
							mOpenDate+"' and dt <= '"+day+"' and timezone="+timezone+" " +
							"and occupation is not null) as b on a.roleid = b.roleid " +
							"where b.roleid is not null group by b.occupation,a.serverid";
					sb.append(isFirst ? "" : " union all ").append(sql);
				}
				if(sb.length() > 0){
					resultSet = bigDataStatement.executeQuery(sb.toString());
					while (resultSet.next()) {
						/**
						 * 1  startday
						 * 2  serverid
						 * 3  occupation
						 * 4  rolenum
						 */
						mysqlStatement.setString(1, resultSet.getString(1));
						// The end day is the run day for every row; the start day comes back from
						// the query's first column.
						mysqlStatement.setString(2, day);
						mysqlStatement.setInt(3, resultSet.getInt(2));
						mysqlStatement.setInt(4, resultSet.getInt(3));
						mysqlStatement.setInt(5, resultSet.getInt(4));

						mysqlStatement.addBatch();
					}
				}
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
        new ActiveRoleOccupationStatistics().selectAndInsertMysql(args[0],args[1], args[2]);
	}
}
