/*
 * Builds a per-user activity report, as of a day, for users whose rounded total cash reaches
 * bigRMoney, and writes it to bigr_active_situation. One big-data query selects these users with
 * their latest channel and filters them to recently active ones. It adds two weekly windows of
 * average play hours, login days and max role level, plus two churn flags. A second query finds
 * each user's main role name, and all of these are loaded into a map first. Each selected row is
 * then deduplicated, categorized and batched after a delete of the day's rows, and the batch is
 * committed together.
 */
package com.fennolor.bi.compute.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigRActiveSituation extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception{
        LOGGER.info("start, day={}, statementId={}",day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        Statement activeStatement = null;
        Statement roleStatement = null;
        ResultSet activeResultSet = null;
        ResultSet roleResultSet = null;

        // Days that DateUtil.isOpenedDate rejects produce no output and open no statements.
        if(!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try{
            //执行sql
            activeStatement = getBigDataStatement(statementId);
            // A separate statement is used because re-executing one Statement closes its earlier
            // ResultSet, and both result sets are open together below.
            roleStatement = getBigDataStatement(statementId);
            // The b and d joins span monday6 to monday13, and f reads levels on monday13. The c
            // and e joins span monday7 to monday0, and g reads levels on monday0. The day offsets
            // -29, -6 and -13 bound the active-user filter and the two churn checks.
            String monday6 = DateUtil.getLastMondayAndSunday(day, 13);
            String monday13 = DateUtil.getLastMondayAndSunday(day, 7);
            String monday7 = DateUtil.getLastMondayAndSunday(day, 6);
            String monday0 = DateUtil.getLastMondayAndSunday(day, 0);
            String nearly2weekdav1 = DateUtil.getFewDaysAgoString(day, -29);
            String nearly2weekday = DateUtil.getFewDaysAgoString(day, -6);
            String nearly2week = DateUtil.getFewDaysAgoString(day, -13);
            // Result columns are: 1 userid, 2 channel, 3 rounded cash, 4 and 5 average daily play
            // hours per window, 6 and 7 login days per window, and 8 and 9 max role level. Columns
            // 10 and 11 are 2 if the user was active in the -6 or -13 window up to day, else 1.
            // Lower bounds that are not opened dates become mOpenDate. Upper bounds that are not
            // opened dates become 1900-01-01, which empties the range, and IFNULL then supplies 0.
            StringBuilder activeSql = new StringBuilder();
            //抽取大R
            activeSql.append("select distinct a.userid,a.channel,a.qian,IFNULL(b.avtime,0),IFNULL(c.avtime2,0),IFNULL(d.times,0.0),IFNULL(e.times2,0.0),IFNULL(f.maxlv,0),IFNULL(g.maxlv2,0),(case when h.userid is null then 1 else 2 end),(case when i.userid is null then 1 else 2 end) from " +
                    "(select distinct a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from (select userid,round(sum(totalcash)) qian from totalrolecash where dt='" +
                    day + "' group by userid having round(sum(totalcash))>=" + bigRMoney + ") a inner join " +
                    "(select distinct userid,channel from (select userid,first_value(channel) over (partition by userid order by lastday desc) as channel from totalrolecash where dt='" + day + "') a)b " +
                    " on a.userid=b.userid ");
            //是否剔除特权用户
            if(selfSupport.equals("1")) {
                // When selfSupport is 1, this anti-join drops every user listed in specuser on or
                // after mOpenDate.
                activeSql.append(" left outer join (select distinct userid from specuser where dt>='" + mOpenDate  + "') c on a.userid=c.userid where c.userid is null ");
            }
            //连接活跃用户
            activeSql.append(") a join (select distinct userid from dayuseractive where dt>='" + (DateUtil.isOpenedDate(nearly2weekdav1) ? nearly2weekdav1 : mOpenDate) + "' and dt<='" + day + "') b on a.userid=b.userid) a " +
                    //上周有效登陆时长
                    "left outer join (select a.userid,avg(a.sm) avtime from (select dt,userid,sum(playtime/3600) sm from rolelogout where dt>='" + (DateUtil.isOpenedDate(monday6) ? monday6 : mOpenDate) +
                    "' and dt<='" + (DateUtil.isOpenedDate(monday13) ? monday13 : "1900-01-01") + "' group by dt,userid) a group by a.userid) b on a.userid=b.userid " +
                    //最近一周有效登陆时长
                    "left outer join (select a.userid,avg(a.sm) avtime2 from (select dt,userid,sum(playtime/3600) sm from rolelogout where dt>='" + (DateUtil.isOpenedDate(monday7) ? monday7 : mOpenDate) +
                    "' and dt<='" + (DateUtil.isOpenedDate(monday0) ? monday0 : "1900-01-01") + "' group by dt,userid) a group by a.userid) c on a.userid=c.userid " +
                    //上周登陆天数
                    "left outer join (select userid,count(distinct dt) times from rolelogout where " +
                    " dt>='" + (DateUtil.isOpenedDate(monday6) ? monday6 : mOpenDate) + "' and dt<='" +(DateUtil.isOpenedDate(monday13) ? monday13 : "1900-01-01") + "' group by userid) d on a.userid=d.userid " +
                    //最近一周登陆天数
                    "left outer join (select userid,count(distinct dt) times2 from rolelogout where dt>='" + (DateUtil.isOpenedDate(monday7) ? monday7 : mOpenDate) +
                    "' and dt<='" + (DateUtil.isOpenedDate(monday0) ? monday0 : "1900-01-01") + "' group by userid) e on a.userid=e.userid " +
                    //上周等级
                    "left outer join (select userid,max(rolelevel) maxlv from roleinfo where dt='" + (DateUtil.isOpenedDate(monday13) ? monday13 : "1900-01-01") + "' group by userid) f on a.userid=f.userid " +
                    //最近一周等级
                    "left outer join (select userid,max(rolelevel) maxlv2 from roleinfo where dt='" + (DateUtil.isOpenedDate(monday0) ? monday0 : "1900-01-01") + "' group by userid) g on a.userid=g.userid " +
                    //流失
             		"left outer join(select distinct userid from dayuseractive where dt>='" + (DateUtil.isOpenedDate(nearly2weekday) ? nearly2weekday : mOpenDate) + "' and dt<='" + day + "') h on a.userid=h.userid " +
        			"left outer join (select distinct userid from dayuseractive where dt>='" + (DateUtil.isOpenedDate(nearly2week) ? nearly2week : mOpenDate) + "' and dt<='" + day + "') i on a.userid=i.userid ");
            // Picks one role per user, the first by highest rolelevel and then viplevel, together
            // with that role's name for the day; '0' is used when no name row joins.
            StringBuilder roleSql = new StringBuilder();
            //每个用户的主将
            roleSql.append("select distinct a.userid,a.roleid,IFNULL(b.rolename,'0') from (select userid,first_value(roleid) over (partition by userid order by rolelevel desc,viplevel desc) as roleid from roleinfo "
                    + "where dt='" + day + "') a left outer join (select distinct roleid,rolename from totalrolename where dt='" + day + "') b on a.roleid=b.roleid");

            // Both queries run before any row is read, each on its own statement.
            activeResultSet = activeStatement.executeQuery(activeSql.toString());
            roleResultSet = roleStatement.executeQuery(roleSql.toString());

            //插表
            insertStatement = getMysqlStatement("insert into bigr_active_situation (day, userid, channel, category, lastloginday, lastlastloginday, daychange, lastavtime, lastlastavtime, avtimechange, sevenloss, fourteenloss, lastmaxlv, lastlastmaxlv, rolename) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Queued ahead of every insert, so rerunning a day replaces its rows.
            insertStatement.addBatch("delete from bigr_active_situation where day = '" + day + "'");

            //删出有重复的
            Set<String> hs = new HashSet<String>();
            // The role result set is read in full before the active rows are read. A later row
            // with the same userid overwrites an earlier one.
            Map<String, String> rolenameMap = new HashMap<String, String>();
            while(roleResultSet.next()) {
                rolenameMap.put(roleResultSet.getString(1), roleResultSet.getString(3));
            }

            while(activeResultSet.next()) {
                int category = 0;
                float temp = 0;
                String userId = activeResultSet.getString(1);
                String channel = activeResultSet.getString(2);
                int qian = activeResultSet.getInt(3);
                // Column 6 is the first window's login days and column 7 the second's; they are
                // written to lastlastloginday and lastloginday respectively.
                int laslastlogin = activeResultSet.getInt(6);
                int lastlogin = activeResultSet.getInt(7);
                float lastavtime = activeResultSet.getFloat(4);
                float lastlastavtime = activeResultSet.getFloat(5);
                String key = userId + "_" + channel;

                // Only the first row for each userid and channel pair is written. The key is
                // recorded only after its row has been batched.
                if(hs.contains(key)) continue;

                // Rows below the threshold are dropped here as well as by the SQL having clause.
                // Cash above superRMoney gives category 2, and anything up to and including it
                // gives category 1.
                if(qian < bigRMoney) continue;


                if(qian > superRMoney) category = 2;
                else category = 1;

                // The ratio of column 5 to column 4 average hours, left at 0 unless both are
                // positive; e.g. 3.0 and 1.5 give 2.0.
                if(lastavtime > 0 && lastlastavtime > 0) {
                    temp = lastlastavtime / lastavtime;
                }

                insertStatement.setString(1, day);
                insertStatement.setString(2, userId);
                insertStatement.setString(3, channel);
                insertStatement.setInt(4, category);
                insertStatement.setInt(5, lastlogin);
                insertStatement.setInt(6, laslastlogin);
                // daychange is column 7 divided by column 6 login days through getChange. The
                // lastavtime column receives column 5 and lastlastavtime receives column 4.
                insertStatement.setFloat(7, getChange(lastlogin, laslastlogin));
                insertStatement.setFloat(8, lastlastavtime);
                insertStatement.setFloat(9, lastavtime);
                insertStatement.setFloat(10, temp);
                // Churn flags for the -6 and -13 windows, 2 meaning active and 1 meaning not.
                insertStatement.setInt(11, activeResultSet.getInt(10));
                insertStatement.setInt(12, activeResultSet.getInt(11));
                insertStatement.setInt(13, activeResultSet.getInt(9));//这一周最高等级
                insertStatement.setInt(14, activeResultSet.getInt(8));//上一周最高等级
                // Users with no role row get '0', the same default the SQL uses for a missing
                // name.
                insertStatement.setString(15, rolenameMap.get(userId) != null ? rolenameMap.get(userId) : "0");
                hs.add(key);
                insertStatement.addBatch();
            }
            // The delete and all inserts execute in one batch, then the connection is committed.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(activeStatement, roleStatement, insertStatement, activeResultSet, roleResultSet);
        }
    }


    /**
     * Returns lastLogin / lastlastLogin as a float, e.g. 6 and 4 give 1.5. It returns 0 when
     * either value is zero or negative, so it never divides by zero.
     */
    public float getChange(int lastLogin, int lastlastLogin) {
        float temp = 0;

        if(lastLogin > 0 && lastlastLogin > 0) {
            temp = (float) lastLogin / (float) lastlastLogin;
        }

        return temp;
    }

	public static void main(String[] args) throws Exception{
		// Runs only with exactly a parsable date and a statement id; otherwise it returns
		// silently.
		if(args.length != 2 || DateUtil.getDay(args[0]) == null) return;
		
		BigRActiveSituation bigRActiveSituation = new BigRActiveSituation();
        bigRActiveSituation.selectAndInsertMysql(args[0], args[1]);
    }
}
