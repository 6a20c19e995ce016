/*
 * Computes, per platform, how many devices first recorded on one creation day were active again on
 * the day 60 days later counting both ends, and stores those counts in device_60day_left.
 * selectAndInsertMysql runs two queries on the big-data statement and merges their per-platform
 * rows into one map through ComputeUtil. It then deletes earlier rows for that creation day and
 * timezone and inserts the new ones in a single batch followed by a commit.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 类描述：维度数据计算
 */
public class Device60DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();
        // BigDecimal normalizes the timezone, e.g. " 8 " becomes "8", and throws
        // NumberFormatException for non-numbers; the result is pasted into every query as a
        // number.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement statement = null;
        Statement preStatement = null;
        ResultSet devres = null;
        ResultSet devloginres = null;
        // The offset -59 steps back from day, so the creation day plus 59 days is day and the span
        // is 60 days counting both ends.
        String formatStartDay = DateUtil.getFewDaysAgoString(day, -59);
        // An early creation day ends the run before either database is touched, so no rows are
        // deleted or written.
        if(!DateUtil.isOpenedDate(formatStartDay)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            preStatement = getBigDataStatement(statementId);
            // Counts distinct devices created on the creation day per platform, limited to rows
            // with serverid 0, channel '0' and a non-zero platform.
            String deviceCreateSql = "select platform,count(distinct deviceid) from totalmaccreate where dt = '" + formatStartDay + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform";
            devres = preStatement.executeQuery(deviceCreateSql);
            
            Map<String, UserDayLeftBean> resultMap = new HashMap<>();
            // ComputeUtil fills resultMap from the create counts; the login pass below writes into
            // the same map.
            ComputeUtil.computeLeftUserCreateNum(devres, resultMap);
            
            // The left join with "b.deviceid is not null" keeps only devices created on the
            // creation day that also appear in dayuseractive on day.
            String deviceLoginSql = "select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"
                    + formatStartDay + "' and timezone=" + timezone
                    + " and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct deviceid from dayuseractive where dt = '"
                    + day + "' and timezone=" + timezone
                    + ") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform";
            devloginres = preStatement.executeQuery(deviceLoginSql);
            ComputeUtil.computeLeftLoginUserNum(devloginres, resultMap);
            
            // The timezone is literal SQL text, so the placeholders are day, platform, create
            // count, login count and leftnum.
            statement = getMysqlStatement("insert into device_60day_left (day,timezone,platformid,devicecreatenum,logindevicenum,leftnum) values (?,"+timezone+",?,?,?,?)");
            String delSql = "delete from device_60day_left where day = '" + formatStartDay + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"";
            // The delete is queued ahead of the inserts, so executeBatch clears this creation
            // day's platform rows for the timezone before writing and a rerun replaces them.
            statement.addBatch(delSql);

            // The day column takes the creation day, not the target day.
            Timestamp startDayTime = new Timestamp(DateUtil.getDay(formatStartDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : resultMap.entrySet()) {
                UserDayLeftBean umb =entry.getValue();
                statement.setTimestamp(1, startDayTime);
                statement.setString(2, umb.getId());
                statement.setInt(3, umb.getUserCreateNum());
                statement.setInt(4, umb.getLoginUserNum());
                statement.setFloat(5, umb.getDayLeft());
                statement.addBatch();
            }

            // The delete and every insert run here, then the connection is committed.
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(statement, preStatement, devres, devloginres);
        }
    }
    
    /**
     * Expects day, statementId and timezone in that order; any other argument count, or a day for
     * which DateUtil.getDay returns null, ends the run with no output.
     */
    public static void main(String[] args) throws Exception{
		if(args.length != 3) {
			return;
		}

		if(DateUtil.getDay(args[0]) == null){
			return;
		}
        
    	new Device60DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}
    
}
