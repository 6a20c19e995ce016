/*
 * Collects IPs seen in one day across userlogin, userlogout, deviceactive and
 * daysteplogreport_view that are not yet in ipareacz_view. It resolves each one with
 * IPUtils.getCountryPorvinceCity and upserts it into ipareacz_kudu, tagged with the day and
 * timezone. The inherited is_multi_timezone flag decides how the day is selected. Writes go out in
 * multi-row upserts of at most 10000 values, flushed inside the loop and once more after it.
 */
package com.fennolor.bi.computev2.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;
import com.fennolor.bi.util.ip.IPUtils;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录ip地址对应的地址
 */
public class IPAreaCz extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
    @Override
    public void selectAndInsertMysql(String mDay, String mConfigId, String mTimezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}", mDay, mConfigId);
        TimeUtil timeUtil = new TimeUtil();
        ResultSet resultSet = null;
        Statement read_statement = null;
        Statement upsert_statement = null;
        try {
        	//日期条件
			String dateCondition;
			// With multi-timezone on, dt spans the dates that DateUtil.getFewDaysAgoString gives
			// for offsets -1 and 1. eventtime is narrowed to mDay's 00:00:00 through 23:59:59 in
			// mTimezone, so events stored under a neighbouring dt still count for this local day.
			// Otherwise only dt = mDay is read.
			if(is_multi_timezone.equals("true")) {
				String beginDate = DateUtil.getFewDaysAgoString(mDay, -1);
				String endDate = DateUtil.getFewDaysAgoString(mDay, 1);
				long beginTime = TimeUtil.strToTimestamp(mDay+" 00:00:00", mTimezone);
				long endTime = TimeUtil.strToTimestamp(mDay+" 23:59:59", mTimezone);
				dateCondition = " dt >= '"+beginDate+"' and dt <= '"+endDate+"' and eventtime >= " + beginTime + " and eventtime <= " + endTime + " ";
			}else {
				dateCondition = " dt = '"+mDay+"' ";
			}
			
            read_statement = getBigDataStatement(mConfigId);
            upsert_statement = getBigDataStatement("3");
            // The same condition applies to all four sources, and union all followed by the outer
            // distinct collapses duplicates. Unlike IPArea, the join to ipareacz_view has no date
            // bound, so an IP already stored under any day is skipped.
            resultSet = read_statement
					.executeQuery("select distinct a.loginip from " + " (select distinct loginip from userlogin where "
							+ dateCondition + " and loginip is not null union all select distinct loginip from userlogout where "
							+ dateCondition +  " and loginip is not null union all select distinct clientip as loginip from deviceactive where "
							+ dateCondition + " and clientip is not null union all select distinct clientip as loginip from daysteplogreport_view where " 
							+ dateCondition + " and clientip is not null" + ")a left join (select ip from ipareacz_view)b" 
							+ " on a.loginip = b.ip where b.ip is null");
            StringBuffer upsert_sb = new StringBuffer(
                    "upsert into ipareacz_kudu (ip, ipcountry, ipprovince, ipcity, dt, timezone) values");
            int i = 0;
            while (resultSet.next()) {
                if (i++ > 0) {
                    upsert_sb.append(",");
                }
                // The query already excludes null IPs, so getString is not null here. trim removes
                // surrounding whitespace before lookup and storage.
                String ip = resultSet.getString(1).trim();
                String[] ipcTmp = IPUtils.getCountryPorvinceCity(ip);
				String country = "";
				String province = "";
				String city = "";
		        // Fields the lookup does not return stay empty strings rather than OTHER. A
		        // two-part result, for example, stores country and province with an empty city.
		        if(ipcTmp!=null&&ipcTmp.length>0){
		        	country = ipcTmp[0];
				}
		        if(ipcTmp!=null&&ipcTmp.length>1){
		        	province = ipcTmp[1];
				}
		        if(ipcTmp!=null&&ipcTmp.length>2){
		        	city = ipcTmp[2];
				}
                upsert_sb.append("('").append(escapeLiteral(ip)).append("','").append(escapeLiteral(country)).append("','")
                	.append(escapeLiteral(province)).append("','").append(escapeLiteral(city)).append("','").append(mDay).append("',")
                	.append(mTimezone).append(")");

                // Flushes at 10000 values and starts fresh statement text. i is reset so the next
                // value is not preceded by a comma.
                if (i == 10000) {
                    upsert_statement.execute(upsert_sb.toString());
                    i = 0;
                    upsert_sb = new StringBuffer(
                            "upsert into ipareacz_kudu (ip, ipcountry, ipprovince, ipcity, dt, timezone) values");
                }
            }
            if (i > 0) {
                upsert_statement.execute(upsert_sb.toString());
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(read_statement, upsert_statement, resultSet);
        }
    }
    
    /**
     * Same escaping as in IPArea: backslashes first, then single quotes, with null passed through.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Needs exactly three arguments, or it logs an error and returns. A day that DateUtil.getDay
     * rejects is skipped silently.
     */
    public static void main(String[] args) throws Exception {
        if (null == args || args.length != 3) {
        	LOGGER.error("iparea param error !");
        	return;
        }
        if (null != DateUtil.getDay(args[0])) {
            new IPAreaCz().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
