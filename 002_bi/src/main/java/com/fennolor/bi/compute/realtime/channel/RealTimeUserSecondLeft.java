/*
 * Computes next-day retention per channel for the users created on lastDate, the run date offset
 * by -1. The first query counts those new users per channel. The second counts how many of them
 * appear in realtime_activeuser on the run date. ComputeUtil merges both counts into one map of
 * UserDayLeftBean, and the cohort day's channel rows in realtime_user_second_left are then deleted
 * and rewritten in one batch and committed.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时渠道数据 - 渠道当日留存，昨日留存
 */
public class RealTimeUserSecondLeft extends SQLBase {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger("calculate");
    private  static final String TABLE="realtime_user_second_left";

    /**
     * 主方法
     *
     * @param date 日期
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String date,String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, statementId);
        TimeUtil t = new TimeUtil();
        PreparedStatement pstInsert = null;
        PreparedStatement pstRead_1=null;
        PreparedStatement pstRead_2=null;

        ResultSet tRet_1 = null;
        ResultSet tRet_2 = null;

        // The cohort is users created yesterday, judged by today's logins; lastDate keeps its
        // dashes for createDay matching, while the dashless form is the logday.
        String lastDate       = DateUtil.getFewDaysAgoString(date, -1);
        String dateReplace    = date.replaceAll("-","");

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select t.channel,count(distinct t.userid) from totalusercreate t ");
            // The self left join with b.userid is null keeps only users with no earlier creation
            // row, so a user seen before yesterday is not counted as new.
            sb.append("left join totalusercreate b on t.userid = b.userid  and b.createDay < ? ");
            sb.append("where t.createDay = ?  and b.userid is null group by t.channel");
            pstRead_1=getMysqlReadStatement(sb.toString());
            // lastDate fills both placeholders: it is the cohort's creation day and the bound for
            // an earlier creation row.
            pstRead_1.setString(1,lastDate);
            pstRead_1.setString(2,lastDate);
            tRet_1 = pstRead_1.executeQuery();

            Map<String,UserDayLeftBean> map = new HashMap<String,UserDayLeftBean>();
            // The map is filled here with the create counts, and computeLeftLoginUserNum later
            // adds to the same map, so this call has to come first.
            ComputeUtil.computeLeftUserCreateNum(tRet_1, map);
            sb = new StringBuilder();
            sb.append("select b.channel,count(distinct a.userid) from realtime_activeuser a ");
            // Requiring b.userid to be non-null turns this left join into a match on users created
            // on lastDate. c.userid is null then drops users with an earlier creation row, so this
            // query uses the same cohort as the first one.
            sb.append("left join totalusercreate b on a.userid = b.userid and b.createDay = ? ");
            sb.append("left join totalusercreate c on c.userid = b.userid and c.createDay < ? ");
            sb.append("where a.logday = ? ");
            sb.append("and b.userid is not null and c.userid is null group by b.channel");
            pstRead_2=getMysqlReadStatement(sb.toString());
            pstRead_2.setString(1,lastDate);
            pstRead_2.setString(2,lastDate);
            // The third parameter is the dashless run date, because realtime_activeuser is
            // filtered by logday, not createDay.
            pstRead_2.setString(3,dateReplace);
            tRet_2 = pstRead_2.executeQuery();

            ComputeUtil.computeLeftLoginUserNum(tRet_2,map);

            pstInsert =getMysqlStatement("insert into "+TABLE+" (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,'0',?,'0',?,?,?)");
            // The delete is keyed on lastDate, not on date, because the rows describe the cohort
            // day; running again for the same date replaces them. Only rows with channelid other
            // than '0' are removed.
            pstInsert.addBatch("delete from "+TABLE+" where day = '" + lastDate
                    + "' and serverid = '0' and platformid = '0' and channelid != '0' ");
            Timestamp day = new Timestamp(DateUtil.getDay(lastDate).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                pstInsert.setTimestamp(1, day);
                pstInsert.setString(2, bean.getId());
                pstInsert.setInt(3, bean.getUserCreateNum());
                pstInsert.setInt(4, bean.getLoginUserNum());
                // The retention figure comes from the bean's getDayLeft, which is computed inside
                // UserDayLeftBean from the two counts.
                pstInsert.setFloat(5, bean.getDayLeft());
                pstInsert.addBatch();
            }
            pstInsert.executeBatch();
            // Commit follows the whole batch, delete first; if executeBatch throws, it is skipped.
            pstInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        } finally {
            closeAllConnection(pstInsert,pstRead_1,pstRead_2,tRet_1,tRet_2);
        }

    }


    /**
     * 主函数
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments with a parsable yyyy-MM-dd first one; otherwise it returns
        // without doing anything.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            String date = args[0];
            RealTimeUserSecondLeft instance = new RealTimeUserSecondLeft();
            instance.selectAndInsertMysql(date,args[1]);
        }
    }
}
