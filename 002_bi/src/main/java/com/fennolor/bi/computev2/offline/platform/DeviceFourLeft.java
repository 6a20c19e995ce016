/*
 * Computes per-platform device retention for one creation day and stores it in device_four_left.
 * The creation day is derived from endDay, devices created on it are counted per platform, and
 * then those of them also active on endDay are counted; both passes fill one map of beans whose id
 * is written as the platform id. The map is written as a single batch that first deletes the
 * creation day's existing rows, so a rerun replaces them.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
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
 * 以天为单位 四留存 按平台纬度
 * 
 */

public class DeviceFourLeft extends SQLBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String endDay, String statementId, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}", endDay, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet valueUserRs = null;
        ResultSet actUserRs = null;
        
        // The creation day is endDay shifted by -3 through DateUtil; only the active-device
        // subquery uses endDay itself.
        String day = DateUtil.getFewDaysAgoString(endDay, -3);
        // A creation day before the opened date ends the run before any connection is opened.
        if(!DateUtil.isOpenedDate(day))
        {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        
        try
        { 
            stmt = getBigDataStatement(statementId);
            
            // Platform 0, other servers and other channels are excluded, so each row is one
            // platform's distinct created-device count; timezone is spliced in unquoted and must
            // be numeric text.
            valueUserRs = stmt.executeQuery("select platform,count(distinct deviceid) from totalmaccreate where dt = '" + day
                    + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform");
            
            Map<String, UserDayLeftBean> userMap = new HashMap<String, UserDayLeftBean>();
            
            ComputeUtil.computeLeftUserCreateNum(valueUserRs, userMap);
            
            //endDay 活跃的设备中 day 当天新增的设备
            actUserRs = stmt
                    .executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"
                            + day
                            + "' and timezone=" + timezone + " and platform != 0 and serverid = 0 and channel = '0') as a left join "
                            + "(select distinct deviceid from dayuseractive where dt = '" + endDay + "' and timezone=" + timezone
                            + ") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform");
            
            // The left join plus the not-null filter keeps only created devices seen active on
            // endDay, so a platform with none returning yields no row here.
            ComputeUtil.computeLeftLoginUserNum(actUserRs, userMap);
            
            // Timezone is written into the SQL text, leaving five placeholders in order: day,
            // platform id, created count, returning count, retention value.
            pstmt = getMysqlStatement("insert into device_four_left" + " (day,timezone," + "platformid"
                    + ",devicecreatenum,logindevicenum,device_four_left) values (?," + timezone + ",?,?,?,?)");
            
            String delSql = "delete from device_four_left where day = '" + day
                    + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone + "";
            // Queued ahead of the inserts so the batch removes this day's old rows before writing
            // new ones.
            pstmt.addBatch(delSql);
            
            
            Timestamp d = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, UserDayLeftBean> e : userMap.entrySet())
            {
                UserDayLeftBean r = e.getValue();
                pstmt.setTimestamp(1, d);  
                pstmt.setString(2, r.getId());
               
                pstmt.setInt(3, r.getUserCreateNum());
                pstmt.setInt(4, r.getLoginUserNum());
                
                pstmt.setFloat(5, r.getDayLeft());
                
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } 
        finally
        {
            // Runs even when a query or the batch throws.
            closeAllConnection(pstmt, stmt, valueUserRs, actUserRs);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Needs exactly endDay, statement id and timezone, with endDay accepted by
        // DateUtil.getDay; otherwise main returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null)
            return;
        
        DeviceFourLeft deviceFourLeft = new DeviceFourLeft();
        deviceFourLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
