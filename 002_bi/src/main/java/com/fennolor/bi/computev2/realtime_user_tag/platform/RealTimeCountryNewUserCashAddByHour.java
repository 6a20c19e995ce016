/*
 * Computes, for one day and time zone, the hourly recharge total of that day's new users who carry
 * a tag, split by platform and tag value, and rewrites those rows in
 * realtime_new_user_cashadd_tag_by_hour. selectAndInsertMysql first builds SQL fragments. It
 * widens them to event-time bounds when the inherited is_multi_timezone flag is "true", and swaps
 * in a simpler query when realtime_compute_byHour is "true". It then reads the grouped sums,
 * deletes the day's platform-level rows and batch-inserts the new ones before one commit.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 实时小时表 - 新增用户当日充值 
 */
public class RealTimeCountryNewUserCashAddByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The timezone is pasted straight into SQL text below, so it must parse as a number first;
        // a non-numeric value stops the run here with NumberFormatException.
        timezone = requireNumeric(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement ps = null;
        PreparedStatement pps = null;
        ResultSet rs = null;
        try {
            String groupByUserId = "a.userid";
            String fromTableA = "realtime_activeuser a force index(activeuser_logday_index) ";
            // logday is compared as an unquoted number, so the dashes of the day string are
            // removed to leave its digits only.
            String whereFromTableA = " a.logday = " + day.replaceAll("-", "") + " ";
            String fromtableB = "realtime_addcash as ac";
            String whereFromTableB = " ac.logday = " + day.replaceAll("-", "") + " ";
            String hour = " substring(ac.logtime,1,13) as hour ";
            String groupByHour = "hour";

            // 如果是多时区版本，则按eventtime限定查询的时间范围
            if (is_multi_timezone.equals("true")) {
                // The logday range is widened to the neighbouring days on each side, and the
                // eventtime bounds below then narrow the rows to the 24 hours of day in the given
                // zone.
                String startData = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endData = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startDayTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endDayTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // 按eventtime换算到目标时区后取小时
                hour = " substring(date_add(FROM_UNIXTIME(ac.eventtime),"
						+ "interval ((" + timezone + "-8)*60) minute),1,13) as hour ";
                // Active users and recharges are both bounded by the same logday range and
                // eventtime range, so each side of the join covers the same zone-adjusted day.
                whereFromTableA = " a.logday >=" + startData + " and a.logday <="
                                    + endData + " and a.eventtime >=" + startDayTime + " and a.eventtime <=" + endDayTime + " ";

                whereFromTableB = " ac.logday >=" + startData + " and ac.logday <="
						+ endData + " and ac.eventtime >=" + startDayTime + " and ac.eventtime <=" + endDayTime + " ";
            }

            // 查询当日新增且有标签的用户各小时的充值
            String selectSql = "select " + hour + ", uc.platform, uc.tagvalue"
                               + ", sum(ac.cashadd) from " + fromtableB + ",";

            // The subquery keeps distinct users active on day that have a realtime_tag row
            // (b.userid is not null) and no totalusercreate row created before day in this zone
            // (c.userid is null). Their recharges are then summed per hour, platform and tag
            // value.
            selectSql += "(select distinct " + groupByUserId + ",a.platform,b.tagvalue from " + fromTableA + " "
					+ "left join realtime_tag b on " + groupByUserId +"=b.userid "
					+ "left join totalusercreate c "
					+ "on " + groupByUserId + "=c.userid and c.createday <'" + day + "' and c.timezone = " + timezone + " "
					+ " where " +whereFromTableA+" and b.userid is not null and c.userid is null) as uc "
					+ "where ac.userid = uc.userid " + "and " + whereFromTableB + " group by " + groupByHour + ", uc.platform, uc.tagvalue";
            
            // 按小时计算时，直接从当日新增用户表取用户
            if ("true".equals(realtime_compute_byHour)) {
            	// This mode replaces the whole query: users come from totalusercreate rows created
            	// on day with a non-empty tag. The hour is cut from the user's logtime, not the
            	// recharge time, while the recharge filter in whereFromTableB still applies.
            	selectSql = "select substring(uc.logtime,1,13) as hour, uc.platform, uc.tagvalue, sum(ac.cashadd) from " 
            			+ "realtime_addcash as ac, "
            			+ "(select distinct platform, userid, tagvalue, logtime from totalusercreate "
            			+ "where createday = '" + day + "' and timezone = " + timezone + " and tagvalue != '') as uc "
            			+ "where ac.userid = uc.userid and " + whereFromTableB 
            			+ " group by hour, uc.platform, uc.tagvalue";
            }

            pps = getMysqlReadStatement(selectSql);
            rs = pps.executeQuery();
            // The loop below reads hour, id, tag value and summed amount from each object built
            // from these rows.
            List<UserResultObj> newUserCashAddRes = RealTimeComputeUtil.getByHourById(rs, day);

            // serverid and channelid are fixed to '0' and the timezone is inlined, so only day,
            // hour, platform, tag value and amount are bound per row.
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid" +
					",tagvalue,new_user_cashadd) "
					+ "values (?," + timezone + ",?,'0','0',?,?,?)");

            String deleteSql = "delete from " + TABLE + " where day = '" + day +"' and timezone = " + timezone + " " +
                                "and channelid = '0' and platformid != '0' and serverid = '0'";
            
            // The delete removes only platform-level rows (platformid not '0', server and channel
            // '0') for this day and zone, so a rerun replaces them instead of adding duplicates.
            // It runs on the insert statement's connection, which the commit below closes out.
            ps.execute(deleteSql);

            Timestamp dateTime = new Timestamp(DateUtil.getDay(day).getTime());

            for (UserResultObj userResultObj : newUserCashAddRes) {
                Integer ihour = userResultObj.getHour();
                String id = userResultObj.getId();
                String tagValue = userResultObj.getTagvalue();
                // The Integer values are unboxed by setInt, so a null hour or amount would throw
                // NullPointerException and leave the batch unsent.
                Integer cashAdd = userResultObj.getRes();

                ps.setTimestamp(1, dateTime);
                ps.setInt(2, ihour);
                ps.setString(3, id);
                ps.setString(4, tagValue);
                ps.setInt(5, cashAdd);

                ps.addBatch();
            }

            // An empty result still runs the delete, so a day with no matching recharges ends with
            // no platform rows at all.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pps, ps, rs);
        }
    }


    private static String requireNumeric(String value) {
        // Only the parse matters; the original, untrimmed string is returned, so " 8" passes and
        // is used as " 8".
        new BigDecimal(value.trim());
        return value;
    }

    public static void main(String[] args) throws Exception {
        // Any other argument count or an unparseable day makes main return without doing anything
        // or logging.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCountryNewUserCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
