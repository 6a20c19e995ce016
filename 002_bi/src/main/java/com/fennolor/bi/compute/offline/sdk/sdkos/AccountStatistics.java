/*
 * Counts, per project, one day's account registrations split into own accounts, guests and each
 * third-party platform, and replaces that day's rows in the sdk_user MySQL table.
 * selectAndInsertMysql builds one big-data query from thirdPlats and reads back one row per
 * project. It then batches a delete of the day followed by one insert per row and commits once,
 * and main runs it for a given date and statement id.
 */
package com.fennolor.bi.compute.offline.sdk.sdkos;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountStatistics extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Order must match the platform columns of the insert, since query column c<i> is written to
	 * parameter i+5; adding a platform means extending this array, the insert column list and the
	 * setInt calls together.
	 */
	private static final String[] thirdPlats = { "facebook", "gamecenter", "googleplay", "vk", "instagram", "twitter", "apple", "wechat",
			"qq", "sina","line"};
	
	@Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet set = null;
		
		try {
			statement = getBigDataStatement(statementId);
			
			preparedStatement = getMysqlStatement(
					"insert into sdk_user " +
					"(day,projectid,fennolor,guest,facebook,gamecenter,googleplay,vk,instagram,twitter,apple,wechat,qq,sina,line) " +
					"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					);
			
			// The delete goes first in the batch so rerunning a day replaces its rows instead of
			// duplicating them.
			preparedStatement.addBatch("delete from sdk_user where day = '" + day + "' ");
			
			StringBuilder sql = new StringBuilder();
			sql.append(
					"select projectid, max(fennolor), max(guest) "
					);
			// The outer query takes the max of each column so that rows for one project, split
			// apart by the outer joins, collapse into a single row.
			for(int i=0;i<thirdPlats.length;i++){
				sql.append(
						" ,max(c" + i + ") "
						);
			}
			sql.append(
					"from("
					);
			// coalesce takes the first non-null project id, because with full outer joins any
			// subquery may be missing for a given project.
			sql.append("select coalesce(a.projectid,b.projectid");
			for(int i=0;i<thirdPlats.length;i++){
				sql.append(
						",c" + i + ".projectid"
						);
			}
			// nvl turns a missing count into 0, so a project with 5 own-account registrations and
			// no guests gets guest 0.
			sql.append( 
					") as projectid, nvl(a.fennolor,0) fennolor, nvl(b.guest,0) guest");
			for(int i=0;i<thirdPlats.length;i++){
				sql.append(
						",nvl(c" + i + ".count,0) c" + i + ""
						);
			}
			// fennolor counts registration rows with account types 1, 2 and 3 and guest counts
			// type 4; each counts non-null logtime values.
			sql.append(" from ")
				.append(" (select projectid,count(logtime) as fennolor from loongregister where dt = '" + day + "' and accounttype in (1,2,3) group by projectid) as a ")
				.append(" full outer join ")
				.append(" (select projectid,count(logtime) as guest from loongregister where dt = '" + day + "' and accounttype = 4 group by projectid) as b ")
				.append(" on a.projectid = b.projectid");
			for(int i=0;i<thirdPlats.length;i++){
				sql
						.append(
						" full outer join "
						)
						.append(
						" (select projectid,count(logtime) as count from thirdaccountadd where dt = '" + day + "' and thirdplat = '" + thirdPlats[i] + "' group by projectid) as c" + i + ""
						);
				// The first platform joins on the own-account subquery and each later one on the
				// platform before it; a project missing from the previous subquery therefore
				// yields a separate row, which the outer max per project merges.
				if (i==0) {
					sql.append(
					" on a.projectid = c" + i + ".projectid"
					);
				}else {
					sql.append(
					" on c" + (i-1) + ".projectid = c" + i + ".projectid"
					);
				}
			}
			sql
					.append(
					") a group by projectid"
						);
			sql.append(
					";"
						);
			
			set = statement.executeQuery(sql.toString());
			
			while(set.next()){
				preparedStatement.setString(1, day);
				// Result column k goes to parameter k+1; the 14 columns match projectid, fennolor,
				// guest and the 11 platforms.
				preparedStatement.setInt(2, set.getInt(1));
				preparedStatement.setInt(3, set.getInt(2));
				preparedStatement.setInt(4, set.getInt(3));
				preparedStatement.setInt(5, set.getInt(4));
				preparedStatement.setInt(6, set.getInt(5));
				preparedStatement.setInt(7, set.getInt(6));
				preparedStatement.setInt(8, set.getInt(7));
				preparedStatement.setInt(9, set.getInt(8));
				preparedStatement.setInt(10, set.getInt(9));
				preparedStatement.setInt(11, set.getInt(10));
				preparedStatement.setInt(12, set.getInt(11));
				preparedStatement.setInt(13, set.getInt(12));
				preparedStatement.setInt(14, set.getInt(13));
				preparedStatement.setInt(15, set.getInt(14));
				preparedStatement.addBatch();
			}

			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(preparedStatement, statement, set);
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly two arguments whose first one DateUtil.getDay can parse.
		if(args.length == 2 && DateUtil.getDay(args[0]) != null){
			new AccountStatistics().selectAndInsertMysql(args[0], args[1]);
		}
	}
	
}
