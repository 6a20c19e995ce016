/*
 * Tags user ids and device ids whose login IP resolves to the configured country, and copies each
 * day's new tags into MySQL. selectAndInsertMysql walks a window of days, oldest first, and calls
 * doCompute for each one. doCompute rebuilds the aggregates it reads, overwrites this day's
 * useridonetag and deviceidonetag partitions, then reads both back and upserts them into
 * realtime_userid_one_tag and realtime_deviceid_tag. Inherited settings such as one_country,
 * one_country_days and mOpenDate choose the window and the filters.
 */
package com.fennolor.bi.computev3.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.computev2.offline.aggregate.DayUserActive;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOrDeviceidOneCountry extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();

        int startDay = 1;
        if(one_country_days != null){
            startDay =  Integer.parseInt(one_country_days);
        }
        // With one_country_days unset, startDay stays 1 and only day runs; with 3, the offsets -2,
        // -1 and 0 compute day-2, day-1, then day. Oldest first matters because each day's queries
        // drop ids already tagged on earlier dates.
        for(int i=(1-startDay);i<=0;i++){
            String tempDay = DateUtil.getFewDaysAgoString(day, i);
            doCompute(tempDay,statementId,timezone);
        }

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    public void doCompute(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        //先聚合依赖的数据
        new DayUserActive().selectAndInsertMysql(day,statementId,timezone);
        // The tag queries read dayuseractive, totalusercreate and totalsteplogreport, so these
        // runs come first for the same day and timezone.
        new TotalUserCreate().selectAndInsertMysql(day,statementId,timezone);
        new TotalSteplogreport().doCompute(day,statementId,timezone);

        TimeUtil timeUtil = new TimeUtil();
        Statement preparedStatement = null;
        ResultSet resultSet = null;
        Statement selectStatement = null;
        try {
            String whereDT = " dt = '" + day + "' ";
            // Only single-timezone mode with time_zone "20" filters on the dt partition alone.
            // Otherwise dt spans the day before to the day after, and eventtime is held between
            // local midnight and 23:59:59 of day in timezone, since a local day can straddle two
            // dt partitions.
            if(!is_multi_timezone.equals("true") && time_zone.equals("20")){
                whereDT = " dt = '" + day + "' ";
            }else{
                String dayBegin = DateUtil.getFewDaysAgoString(day, -1);
                String dayEnd = DateUtil.getFewDaysAgoString(day, 1);
                long tsBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long tsEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                whereDT = " dt >= '" + dayBegin + "' and dt <= '" + dayEnd + "' and eventtime >= " + tsBegin + " and eventtime <= " + tsEnd + " ";
            }
            selectStatement = getBigDataStatement(statementId);
            preparedStatement = getBigDataStatement(statementId);
            String constrainUserIds = "";
            String opendate = mOpenDate;
            if(one_country_days != null){
                // With one_country_days = 7 the window starts seven days before day; a date that
                // DateUtil.isOpenedDate rejects falls back to mOpenDate.
                opendate = DateUtil.getFewDaysAgoString(day,-Integer.parseInt(one_country_days));
                if(!DateUtil.isOpenedDate(opendate)){
                    opendate = mOpenDate;
                }
                // Limits tagged devices to those in totalsteplogreport between opendate and day
                // for this timezone, with serverid 0, platform 0 and channel '0'. Left empty,
                // neither query is restricted this way.
                constrainUserIds = " inner join (select distinct deviceid from totalsteplogreport where dt>='"+ opendate +"' and dt <='"+ day +"' and timezone = "+timezone+" and serverid=0 and platform=0 and channel='0')b on a.deviceid = b.deviceid";
            }
            //用户id地区
            preparedStatement.execute("insert overwrite table useridonetag partition(dt='"+day+"', timezone="+timezone+") select distinct a.userid, a.loginip, a.ipcountry from (select distinct b.userid, loginip, ipcountry from (select distinct a.deviceid, loginip, ipcountry from (select distinct deviceid, ipcountry, loginip from (select deviceid, ipcountry, first_value(loginip) over (partition by deviceid, ipcountry order by loginip) as loginip from (select distinct loginip, deviceid, ipcountry from (select distinct clientip as loginip, deviceid from steplogreport where "+whereDT+" and stepcode = '"+one_country_stepcode+"' )a inner join iparea b on a.loginip = b.ip where b.ipcountry ='"+one_country+"')a)a)a"+constrainUserIds+")a inner join (select distinct a.userid, b.deviceid from (select distinct userid from totalusercreate where dt>='"+opendate+"' and dt <='"+day+"' and timezone = "+timezone+" and serverid=0 and platform=0 and channel='0')a inner join (select distinct userid, deviceid from (select userid, first_value (deviceid) over (partition by userid order by logtime) as deviceid from dayuseractive where dt>='"+opendate+"' and dt <='"+day+"' and timezone = "+timezone+" )a)b on a.userid = b.userid)b on a.deviceid = b.deviceid)a left join (select id, ip from useridonetag where dt >= '"+mOpenDate+"' and dt < '"+day+"')b on a.userid = b.id where b.id is null");
            //设备id地区
            selectStatement.execute("insert overwrite table deviceidonetag partition(dt='"+day+"', timezone = "+timezone+") select distinct a.deviceid, a.loginip, a.ipcountry from (select distinct a.deviceid, loginip, ipcountry from (select deviceid, ipcountry, first_value(loginip) over (partition by deviceid, ipcountry order by loginip) as loginip from (select distinct clientip as loginip, deviceid from steplogreport where "+whereDT+" and stepcode = '"+one_country_stepcode+"' )a inner join iparea b on a.loginip = b.ip where b.ipcountry ='"+one_country+"')a"+constrainUserIds+" )a left join (select id, ip from deviceidonetag where dt >= '"+mOpenDate+"' and dt < '"+day+"')b on a.deviceid = b.id where b.id is null");

            // The user query keeps users created in the window whose first active device, by
            // earliest logtime in dayuseractive, sent step code one_country_stepcode from an
            // iparea IP in one_country, keeping the smallest loginip per device and country. The
            // left join with "b.id is null" drops ids found in any useridonetag partition from
            // mOpenDate up to the day before. The device query does the same without the user
            // mapping.
            String useridSql = "select id, tagvalue from useridonetag where dt = '"+day+"'";
            resultSet = getBigDataStatement(statementId).executeQuery(useridSql);
            // On a duplicate key, tagvalue and day are replaced, so rerunning a day updates rows
            // rather than failing.
            PreparedStatement ps = getMysqlStatement("insert into realtime_userid_one_tag "+
                    "(userid, tagvalue, day) values (?,?,?) on duplicate key update "+
                    "tagvalue = values(tagvalue), "+
                    "day = values(day)");
            while (resultSet.next()) {
                ps.setString(1, resultSet.getString(1));
                ps.setString(2, resultSet.getString(2));
                ps.setString(3, day);
                ps.addBatch();
            }
            // An empty partition gives an empty batch; the batch is committed explicitly on the
            // statement's connection.
            ps.executeBatch();
            ps.getConnection().commit();

            //insert deviceid insert
            String deviceidSql = "select id, tagvalue from deviceidonetag where dt = '"+day+"'";
            resultSet = getBigDataStatement(statementId).executeQuery(deviceidSql);
            PreparedStatement deviceidps = getMysqlStatement("insert into realtime_deviceid_tag "+
                    "(deviceid, tagvalue, day) values (?,?,?) on duplicate key update "+
                    "tagvalue = values(tagvalue), "+
                    "day = values(day)");
            while (resultSet.next()) {
                deviceidps.setString(1, resultSet.getString(1));
                deviceidps.setString(2, resultSet.getString(2));
                deviceidps.setString(3, day);
                deviceidps.addBatch();
            }
            deviceidps.executeBatch();
            deviceidps.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectStatement, preparedStatement, resultSet);
        }
    }
    /**
     * Runs only with exactly three arguments (day, statementId, timezone), a first argument that
     * DateUtil.getDay accepts, and one_country not set to "false".
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && null != DateUtil.getDay(args[0])
                &&! one_country.equals("false")) {
            new UserOrDeviceidOneCountry().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }

}
