/*
 * Builds a daily activity comparison for high-spending users of one timezone and writes it to the
 * MySQL table bigr_active_situation. selectAndInsertMysql derives two adjacent date windows from
 * the run day. It runs one big-data query that joins, per user, spend, play time, active days, max
 * role level and recent-activity flags, and a second query that picks a role name per user. Role
 * names are loaded into a map first. Each spend row is then classified, its two windows are
 * compared through getChange, and it is added to one insert batch. Existing rows for the day and
 * timezone are deleted before the batch is executed and committed, and main runs the job from
 * three command-line arguments.
 */
package com.fennolor.bi.computev2.offline.bigr;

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

public class BigRActiveSituationLzjp extends SQLBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // 时区为整数小时偏移
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStmt = null;
        Statement stmt1 = null, stmt2 = null;
        ResultSet rs1 = null, rs2 = null;
        // 判断是否开服时间
        if(!DateUtil.isOpenedDate(day))
        {
            return;
        }
        try
        {
            stmt1 = getBigDataStatement(statementId);
            stmt2 = getBigDataStatement(statementId);
            // Window 1 runs from day13 to day7 and window 2 from day6 to day0. A start date that
            // fails isOpenedDate is clamped to mOpenDate, while a failing end date becomes
            // 1900-01-01, so a window lying wholly before opening matches no rows as long as
            // mOpenDate is later.
            String day13 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day,13)) ? DateUtil.getLastMondayAndSunday(day,13) : mOpenDate;
            String day7 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day,7)) ? DateUtil.getLastMondayAndSunday(day,7) : "1900-01-01";
            String day6 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day,6)) ? DateUtil.getLastMondayAndSunday(day,6) : mOpenDate;
            String day0 = DateUtil.isOpenedDate(DateUtil.getLastMondayAndSunday(day,0)) ? DateUtil.getLastMondayAndSunday(day,0) : "1900-01-01";
            // dt30, dt7 and dt14 start rolling ranges of 30, 7 and 14 days that end on day,
            // because offsets -29, -6 and -13 count day itself; they are also clamped to the
            // opening date.
            String dt30 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day,-29)) ? DateUtil.getFewDaysAgoString(day,-29) : mOpenDate;
            String dt7 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day,-6)) ? DateUtil.getFewDaysAgoString(day,-6) : mOpenDate;
            String dt14 = DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day,-13)) ? DateUtil.getFewDaysAgoString(day,-13) : mOpenDate;
            // By default a play day is the dt partition value, counted with count(distinct) in the
            // d and e subqueries.
            String day_origin = "dt";
            String  whereBetween1 = " dt>='"+day13+"' and dt<='"+day7+"' ", whereBetween2 = " dt>='"+day6+"' and dt<='"+day0+"' ";
            // In multi-timezone mode each window's partitions are widened by one day on each side
            // and rows are cut back to the local-day bounds by eventtime, so events stored in a
            // neighbouring partition still land in the right window; day_origin shifts eventtime
            // by the timezone hours so distinct days are counted as local dates.
            if(is_multi_timezone.equals("true")) {
                day_origin = "substring(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'), "
                         + timezone + ") as string),1,10)";
                String indt1 = DateUtil.getFewDaysAgoString(day13,-1), indt2 =  DateUtil.getFewDaysAgoString(day7,1);
                long instartts = TimeUtil.strToTimestamp(day13+" 00:00:00",timezone), inendts =TimeUtil.strToTimestamp(day7+" 23:59:59",timezone);
                whereBetween1 = " dt>='"+indt1+"' and dt<='"+indt2+"' and eventtime >= "+instartts+" and eventtime <= "+inendts+" ";
                String outdt1 = DateUtil.getFewDaysAgoString(day6,-1), outdt2 =  DateUtil.getFewDaysAgoString(day0,1);
                long outstartts = TimeUtil.strToTimestamp(day6+" 00:00:00",timezone), outsendts = TimeUtil.strToTimestamp(day0+" 23:59:59",timezone);
                whereBetween2 = " dt>='"+outdt1+"' and dt<='"+outdt2+"' and eventtime >= "+outstartts+" and eventtime <= "+outsendts+" ";
            }
            // Result columns are read by index below: 1 userid, 2 channel, 3 qian, 4 and 5 average
            // daily hours in windows 1 and 2, 6 and 7 active-day counts, 8 max level on day7, 9
            // max level on day0, and 10 and 11 flags that are 2 when the user is in dayuseractive
            // within the last 7 or 14 days and 1 otherwise. qian adds the day's rounded
            // totalrolecash to totalcashadd from tduserinfo_kudu, and only sums reaching bigRMoney
            // are kept.
            StringBuilder sql = new StringBuilder();
            // 基础信息
            sql = sql.append(
                    "select distinct a.userid,a.channel,a.qian,IFNULL(b.avtime,0),IFNULL(c.avtime2,0),IFNULL(d.times,0.0),IFNULL(e.times2,0.0),IFNULL(f.maxlv,0),IFNULL(g.maxlv2,0),(case when h.userid is null then 1 else 2 end),(case when i.userid is null then 1 else 2 end) "
                            + "from (select distinct a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from "
                            + " (select userid, sum(qian) as qian from (select userid, round(sum(totalcash)) qian from totalrolecash where dt='"+day+"' and timezone = "+timezone+" group by userid "
                            + "union all "
                            + "select zluserid as userid, totalcashadd as qian from tduserinfo_kudu where zluserid != '')a group by userid having sum(qian)>="+bigRMoney+") a "
                            + "inner join (select distinct userid,channel from (select userid,first_value(channel) over "
                            + "(partition by userid order by lastday desc) as channel from totalrolecash where dt='"+day+"' and timezone = "+timezone+") a)b  on a.userid=b.userid "
            );
            // 是否剔除内部号
            if(selfSupport.equals("1"))
            {
                // 剔除内部号 (白名单记录)
                sql.append(" left outer join (select distinct userid from specuser where dt>='"+mOpenDate+"') c on a.userid=c.userid where c.userid is null ");
            }
            // 登陆约束 (剔除30天没活跃)
            sql.append(")" + " a join (select distinct userid from dayuseractive where dt>='"+dt30+"' and dt<='"+day+"' and timezone = "+timezone+") b on a.userid=b.userid)");
            // Average daily hours: playtime is summed per dt and user, divided by 3600, then
            // averaged over the days the user has logout rows, so days without play are not
            // averaged in as zero.
            sql.append(" a left outer join (select a.userid,avg(a.sm) avtime from (select dt,userid,sum(playtime/3600) sm from rolelogout where "+whereBetween1+" group by dt,userid) a group by a.userid)");
            sql.append(" b on a.userid=b.userid left outer join (select a.userid,avg(a.sm) avtime2 from (select dt,userid,sum(playtime/3600) sm from rolelogout where "+whereBetween2+" group by dt,userid) a group by a.userid)");
            sql.append(" c on a.userid=c.userid left outer join (select userid,count(distinct "+ day_origin+ ") times from rolelogout where "+whereBetween1+" group by userid) d on a.userid=d.userid left outer join (select userid,count(distinct "+ day_origin + ") times2 from rolelogout where "+whereBetween2+" group by userid) e on a.userid=e.userid");
            // Max levels come from single snapshot partitions at the end of each window, day7 and
            // day0, not from the whole window.
            sql.append(" left outer join (select userid,max(rolelevel) maxlv from roleinfo where dt='"+day7+"' and timezone="+timezone+" group by userid) f on a.userid=f.userid");
            sql.append(" left outer join (select userid,max(rolelevel) maxlv2 from roleinfo where dt='"+day0+"' and timezone="+timezone+" group by userid) g on a.userid=g.userid left outer join");
            // h and i only test for an active record in the range; the outer select turns a
            // missing match into 1 and a match into 2.
            sql.append("(select distinct userid from dayuseractive where dt>='"+dt7+"' and dt<='"+day+"' and timezone="+timezone+") h on a.userid=h.userid left outer join (select distinct userid from dayuseractive where dt>='"+dt14+"' and dt<='"+day+"' and timezone="+timezone+") i on a.userid=i.userid ");
            // 查询大R团子的基础信息
            rs1 = stmt1.executeQuery(sql.toString());
            // 查询大R的角色信息
            rs2 = stmt2.executeQuery("select distinct a.userid,a.roleid,IFNULL(b.rolename,'0') from "
                    + "(select userid,first_value(roleid) over (partition by userid order by rolelevel desc,viplevel desc) as roleid from roleinfo where dt='"+day+"' and timezone="+timezone+") a "
                    + "left outer join (select distinct roleid,rolename from totalrolename where dt='"+day+"' and timezone="+timezone+") b on a.roleid=b.roleid");
            // Timezone is inlined as a literal, so the 15 placeholders begin with day, and indexes
            // 1 to 15 follow the column list from day through rolename, skipping timezone.
            insertStmt = getMysqlStatement("insert into bigr_active_situation (day, timezone, userid, channel, category, lastloginday, lastlastloginday, daychange, lastavtime, lastlastavtime, "
                    + "avtimechange, sevenloss, fourteenloss, lastmaxlv, lastlastmaxlv, rolename) values (?,"+timezone+",?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Clearing this day and timezone before inserting lets the job be rerun without
            // duplicate rows.
            insertStmt.execute("delete from bigr_active_situation where day = '" + day + "' and timezone="+timezone+"");
            // 按 userid_channel 去重
            Set<String> myset = new HashSet<>();
            // 角色信息保存
            Map<String, String> role = new HashMap<String, String>();
            // A userid with several rs2 rows keeps the role name of the last one read; a role
            // without a totalrolename match arrives as the literal '0'.
            while(rs2.next())
            {
                role.put(rs2.getString(1),rs2.getString(3));
            }
            while (rs1.next())
            {
                String userid = rs1.getString(1);
                String channel = rs1.getString(2);
                // Column 6 is d.times and column 7 is e.times2, the distinct active-day counts for
                // the earlier and later week.
                int qian = rs1.getInt(3), earlierWeekDays = rs1.getInt(6), laterWeekDays = rs1.getInt(7);
                float avtime = rs1.getFloat(4), lastavtime = rs1.getFloat(5);
                String key = userid + "_" + channel;
                // The first row for a userid_channel pair wins and later ones are skipped; the
                // spend check repeats the SQL threshold.
                if(myset.contains(key) || qian < bigRMoney)
                {
                    continue;
                }
                int category = 0;
                // Only spend strictly above superRMoney is category 2; qian equal to superRMoney
                // stays category 1.
                if(qian > superRMoney )
                {
                    category = 2;
                }
                else
                {
                    category = 1;
                }
                float change = 0.0F;
                // Ratio of later to earlier average hours, e.g. 3.0 over 2.0 gives 1.5; it stays 0
                // when either window has no play.
                if(avtime > 0 && lastavtime > 0)
                {
                    change = (lastavtime / avtime);
                }
                insertStmt.setString(1, day);
                insertStmt.setString(2, userid);
                insertStmt.setString(3, channel);
                insertStmt.setInt(4, category);
                // lastloginday takes the later window's day count and lastlastloginday the earlier
                // one; daychange is later over earlier, e.g. 5 and 2 give 2.5.
                insertStmt.setInt(5, laterWeekDays);
                insertStmt.setInt(6, earlierWeekDays);
                insertStmt.setFloat(7, getChange(laterWeekDays, earlierWeekDays));
                insertStmt.setFloat(8, lastavtime);
                insertStmt.setFloat(9, avtime);
                insertStmt.setFloat(10, change);
                // Result columns map crosswise: flags 10 and 11 fill sevenloss and fourteenloss,
                // level 9 (day0) fills lastmaxlv and level 8 (day7) fills lastlastmaxlv.
                insertStmt.setInt(11, rs1.getInt(10));
                insertStmt.setInt(12, rs1.getInt(11));
                insertStmt.setInt(13, rs1.getInt(9));
                insertStmt.setInt(14, rs1.getInt(8));
                insertStmt.setString(15, role.get(userid)!=null?role.get(userid):"0");
                myset.add(key);
                insertStmt.addBatch();
            }
            // All rows go out as one batch followed by a single commit on the MySQL connection.
            insertStmt.executeBatch();
            insertStmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally
        {
            // Runs even when a query throws, releasing both big-data statements, the insert
            // statement and both result sets.
            closeAllConnection(stmt1, stmt2, insertStmt, rs1, rs2);
        }
    }

    /**
     * 变化率: gTime / currentGTime，任一不大于0时返回0
     */
    public float getChange(int gTime, int currentGTime)
    {
        // e.g. getChange(5, 2) returns 2.5, while getChange(3, 0) returns 0 without dividing.
        float change = 0.0F;
        if(gTime > 0 && currentGTime > 0)
        {
            change = (float) gTime / currentGTime;
        }
        return change;
    }

    /**
     * Expects exactly day, statementId and timezone; any other argument count, or a day
     * DateUtil.getDay cannot parse, ends the run silently.
     */
    public static void main(String[] args) throws Exception
    {

        if(!(args.length == 3 && DateUtil.getDay(args[0]) != null))
        {
            return;
        }
        else
        {
            BigRActiveSituationLzjp bigRActiveSituationLzjp = new BigRActiveSituationLzjp();
            bigRActiveSituationLzjp.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
