/*
 * Keeps one ad configuration record per tracker in step across the big-data adevent log, the MySQL
 * table adv_config and the big-data table adv_config. The latest adevent row of each tracker for
 * the day is upserted into MySQL and committed. Then every MySQL row for the timezone, across all
 * days, is read back and written over the big-data timezone partition. The order matters because
 * the second step copies the whole MySQL state, not just the day's rows.
 */
package com.fennolor.bi.computev2.offline.advertise.ammp;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告配置
 */
public class AmmpConfigAggregate extends SQLBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil=new TimeUtil();

        PreparedStatement mysql = null;
        Statement statement=null;
        ResultSet result = null;

        try
        {
            String where_sql="";
            // Only a non-multi-timezone run with the inherited time_zone set to "20" reads the
            // single dt partition; every other case widens dt and cuts eventtime to the local day
            // in timezone.
            if ((!is_multi_timezone.equals("true")) && time_zone.equals("20"))
            {
                where_sql=" dt = '" + day + "' ";
            }
            else
            {
                String btime= DateUtil.getFewDaysAgoString(day,-1);
                String etime= DateUtil.getFewDaysAgoString(day,1);

                long stime=TimeUtil.strToTimestamp(day +" 00:00:00",timezone);
                long sendtime=TimeUtil.strToTimestamp(day +" 23:59:59",timezone);

                where_sql=" dt >= '"+btime+"' and dt <= '"+etime+"' and eventtime >= "+stime+" and eventtime <= "+sendtime+" ";
            }

            // rn 1 goes to each tracker's newest event, so a tracker with events at 08:00 and
            // 17:00 keeps the 17:00 configuration.
            String sql="select '"+day+"', tracker, media, accountid, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, puttype, appid, appname, optimizer, designer, "
                    + "mainbody, material from  (select tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename, creativeid, appid, appname, optimizer, designer, "
                    + "mainbody, puttype, material, media, accountid, row_number() over (partition by tracker order by eventtime desc) as rn from adevent where "+where_sql+")a where a.rn = 1";
            statement=getBigDataStatement(statementId);
            result=statement.executeQuery(sql);

            // logday and timezone are absent from the update list, so a row whose key already
            // exists keeps its stored values for them.
            sql="insert into adv_config(logday, timezone, tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, app_id," +
                    " app_name, optimizer, designer, main_body, material) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                    " on duplicate key update campaign_platform=values(campaign_platform), media=values(media), account_id=values(account_id), networkname=values(networkname), campaignname=values(campaignname)," +
                    " campaign_id=values(campaign_id), adgroup=values(adgroup), adgroup_id=values(adgroup_id), creativename=values(creativename), creative_id=values(creative_id), " +
                    "delivery_mode=values(delivery_mode), app_id=values(app_id), app_name=values(app_name), optimizer=values(optimizer), designer=values(designer), main_body=values(main_body), material=values(material)";
            mysql=getMysqlStatement(sql);;

            while (result.next()){
                mysql.setString(1,result.getString(1));
                // Parameters 2 and 4 are filled from elsewhere, so from here select column n goes
                // to parameter n+1, up to column 18 in parameter 20.
                mysql.setString(2,timezone);
                mysql.setString(3,result.getString(2));
                // campaign_platform is always written as an empty string.
                mysql.setString(4,"");
                mysql.setString(5,result.getString(3));
                mysql.setString(6,result.getString(4));
                mysql.setString(7,result.getString(5));
                mysql.setString(8,result.getString(6));
                mysql.setString(9,result.getString(7));
                mysql.setString(10,result.getString(8));
                mysql.setString(11,result.getString(9));
                mysql.setString(12,result.getString(10));
                mysql.setString(13,result.getString(11));
                // puttype lands in delivery_mode as an int; getInt turns SQL NULL into 0.
                mysql.setInt(14,result.getInt(12));
                mysql.setString(15, result.getString(13));
                mysql.setString(16,result.getString(14));
                mysql.setString(17, result.getString(15));
                mysql.setString(18,result.getString(16));
                mysql.setString(19,result.getString(17));
                mysql.setString(20,result.getString(18));
                mysql.addBatch();
            }
            mysql.executeBatch();
            mysql.getConnection().commit();

            // There is no day filter, so the big-data copy below mirrors every stored day of this
            // timezone.
            sql="select tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, app_id," +
                    " app_name, optimizer, designer, main_body, material, logday from adv_config where timezone = "+timezone;
            mysql=getMysqlStatement(sql);
            result=mysql.executeQuery();

            statement=getBigDataStatement(statementId);

            StringBuilder sb = new StringBuilder();
            while (result.next()){
                sb.append("(");
                for(int i = 1;i<20;i++){
                    // Column 12, delivery_mode, is written unquoted as a number; the rest become
                    // quoted strings.
                    if (i==12){
                        sb.append(result.getInt(i)).append(",");
                    }else
                    {
                        String str_temp = result.getString(i);
                        // Column 19, logday, closes the tuple and so gets no trailing comma; it
                        // fills the dt column of the overwrite.
                        if (i == 19) {
                            String tstr = "";
                            if (null != str_temp && !"".equals(str_temp))
                            {
                                // Backslashes are doubled before quotes are escaped so that
                                // backslashes added for quotes are not doubled again: a'b\c
                                // becomes 'a\'b\\c'.
                                tstr = str_temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
                                tstr = "'" + tstr + "'";
                            }
                            else
                            {
                                tstr = "''";
                            }
                            sb.append(tstr);
                        } else {
                            String tstr = "";
                            // Null and empty values both become ''.
                            if (null != str_temp && !"".equals(str_temp)) {
                                tstr = str_temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
                                tstr = "'" + tstr + "',";
                            } else {
                                tstr = "'',";
                            }
                            sb.append(tstr);
                        }
                    }
                }
                // Every tuple ends with a comma; the last one is trimmed at the setLength call
                // below.
                sb.append("),");
            }
            // With no MySQL rows nothing is overwritten and the big-data partition keeps its old
            // contents.
            if (sb.length()>0){
                sb.setLength(sb.length()-1);
                sql="insert overwrite table adv_config "+
                        "(tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, app_id," +
                        " app_name, optimizer, designer, main_body, material, dt) partition(timezone="+timezone+") values "+ sb.toString();
                statement.executeUpdate(sql);
            }
        }
        finally
        {
            closeAllConnection(mysql,statement, result);
        }

        // Logged after the finally block, so it only appears when every step succeeded.
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    public static void main(String[] args) throws Exception {
        // Quits silently unless given exactly three arguments whose first parses as a day.
        if (args.length!=3 || null==DateUtil.getDay(args[0])) {
            return;
        }

        AmmpConfigAggregate ammpConfigAggregate=new AmmpConfigAggregate();
        ammpConfigAggregate.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
