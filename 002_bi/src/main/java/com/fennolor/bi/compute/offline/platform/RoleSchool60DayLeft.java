/*
 * Measures 60-day retention by occupation on each platform. The cohort is the roles created on the
 * day 59 days before the given day, and they count as retained if they were active on the given
 * day. Two big-data queries fill nested maps of platform to occupation to count: roles created,
 * and created roles seen active. The creation map is then walked so every created pair becomes one
 * MySQL row, holding both counts and their ratio. All rows are stamped with the cohort date, after
 * a batched delete of that date's platform-level rows.
 */
package com.fennolor.bi.compute.offline.platform;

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

/**
 * 角色职业的60日留存
 */
public class RoleSchool60DayLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    /**
     * 计算数据
     * @param day     日期
     * @param jobId 执行sql的jobId(or statementId)
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String day, String jobId) throws Exception {
    	// The log records the activity day; the cohort date is derived from it below.
    	LOGGER.info("start, day={}, statementId={}", day, jobId);
    	
    	TimeUtil timeUtil = new TimeUtil();
    	
        PreparedStatement preparedStatementMysql   = null;
        Statement statementBigdata                 = null;
        ResultSet resultSet1                       = null;
        ResultSet resultSet2                       = null;

        //获取前N天的日期
        String preDay = DateUtil.getFewDaysAgoString(day, -59);

        //如果小于开服日期则退出
        if(!DateUtil.isOpenedDate(preDay)){
            // The cohort day falls before the open date, so the job stops here and leaves the
            // existing MySQL rows untouched.
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try{
            //查询大数据方法
            statementBigdata = getBigDataStatement(jobId);
            //创建角色（平台，职业，角色数）
            resultSet1 = statementBigdata.executeQuery("select platform, occupation, count(distinct roleid) from rolecreate where dt='"+preDay+"' group by platform, occupation");
            // Keyed by platform, then occupation; the value is the number of distinct roles
            // created on preDay.
            Map<String,Map<Integer,Integer>> map1 = new HashMap<String,Map<Integer,Integer>>();

            while(resultSet1.next()){
                Map<Integer,Integer> temp = map1.get(resultSet1.getString(1));
                if(temp==null){
                    temp = new HashMap<Integer,Integer>();
                    map1.put(resultSet1.getString(1),temp);
                }
                // Each platform and occupation pair comes once from the group by; if a pair
                // repeated, the later count would replace the earlier one.
                temp.put(resultSet1.getInt(2),resultSet1.getInt(3));
            }
            //创建了角色并登录了游戏(平台，职业，活跃角色数)
            resultSet2 = statementBigdata.executeQuery("select c.platform, c.occupation, count(c.roleid) from " +
                    " (select distinct roleid from dayroleactive where dt = '"+day+"') as b " +
                    " left join " +
                    " (select distinct platform,roleid,occupation from rolecreate where dt = '"+preDay+"') as c " +
                    " on b.roleid = c.roleid " +
                    " where c.occupation is not null group by c.platform, c.occupation");


            // Same layout as map1, but counting only roles found both in preDay's rolecreate and
            // in day's dayroleactive. The not-null occupation filter removes active roles that
            // have no creation match.
            Map<String,Map<Integer,Integer>> map2 = new HashMap<String,Map<Integer,Integer>>();
            while(resultSet2.next()){
                Map<Integer,Integer> temp = map2.get(resultSet2.getString(1));
                if(temp==null){
                    temp = new HashMap<Integer,Integer>();
                    map2.put(resultSet2.getString(1),temp);
                }
                temp.put(resultSet2.getInt(2),resultSet2.getInt(3));
            }
            //插入mysql
            preparedStatementMysql = getMysqlStatement("insert into role_school_60day_left (day,platformid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
            // Keyed on preDay, not day, because the rows below are stamped with the cohort date; a
            // rerun therefore replaces exactly that cohort.
            preparedStatementMysql.addBatch("delete from role_school_60day_left where day = '" + preDay + "' and serverid = '0' and channelid = '0' and platformid != '0' ");
            // The cohort date, not the activity date, becomes the row's day column.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(preDay).getTime());

            for(Map.Entry<String,Map<Integer,Integer>> entry2 : map1.entrySet()){
                String platformid = entry2.getKey();
                Map<Integer,Integer> temp2 = entry2.getValue();
                for(Map.Entry<Integer,Integer> entry3 : temp2.entrySet()){
                    int school = entry3.getKey();
                    int create = entry3.getValue();
                    int active = 0;
                    // Absence in either map level means no role of this pair was active on day, so
                    // active stays 0.
                    if(map2.get(platformid)==null || map2.get(platformid).get(school)==null){
                        active = 0;
                    }else{
                        active = map2.get(platformid).get(school);
                    }
                    //设置值
                    preparedStatementMysql.setTimestamp(1, timestamp);
                    preparedStatementMysql.setString(2, platformid);
                    preparedStatementMysql.setInt(3, school);
                    preparedStatementMysql.setInt(4, create);
                    preparedStatementMysql.setInt(5, active);
                    // The ratio is active over create, reduced to four decimals, with create==0
                    // mapped to 0. For example, 5 active of 8 created stores 0.625.
                    preparedStatementMysql.setFloat(6, create==0?0:ComputeUtil.retainFourDecimal((float)(active*1.0/create)));
                    preparedStatementMysql.addBatch();
                }
            }

            //提交
            preparedStatementMysql.executeBatch();
            // Only after this commit are the delete and the new rows persisted together.
            preparedStatementMysql.getConnection().commit();

            // The elapsed time is logged only when every step above succeeded.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            //统一关闭连接
            closeAllConnection(preparedStatementMysql, statementBigdata, resultSet1, resultSet2);
        }
    }


    /**
     * Requires exactly two arguments, a date string getDay can parse and a statement id; otherwise
     * it exits silently.
     */
    public static void main(String[] argv) throws Exception {
        if(argv.length == 2 && DateUtil.getDay(argv[0]) != null){
            new RoleSchool60DayLeft().selectAndInsertMysql(argv[0], argv[1]);
        }
    }
}
