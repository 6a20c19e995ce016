/*
 * Resolves the region of each client IP in the day's daysteplogreport_view for one timezone that
 * has no iparea_view row from mOpenDate up to that day, and upserts ip, country, province and city
 * into iparea_kudu. IPs are read through the statement chosen by mConfigId, looked up one at a
 * time with IpUtil, and written through a second statement in multi-row upserts.
 */
package com.fennolor.bi.computev3.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录ip地址对应的地址
 */
public class IPArea extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
    @Override
    public void selectAndInsertMysql(String mDay, String mConfigId, String mTimezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}", mDay, mConfigId);
        TimeUtil timeUtil = new TimeUtil();
        ResultSet resultSet = null;
        Statement read_statement = null;
        Statement upsert_statement = null;
        try {
            read_statement = getBigDataStatement(mConfigId);
            upsert_statement = getBigDataStatement("3");
            // The left join with b.ip is null keeps only IPs with no earlier lookup, so each run
            // resolves only addresses not yet stored.
            resultSet = read_statement.executeQuery("select distinct a.clientip from daysteplogreport_view a left join iparea_view b"
                    + " on a.clientip = b.ip and b.dt >= '" + mOpenDate + "' and b.dt <= '" + mDay + "' where a.dt = '" + mDay + "'" 
                    + " and a.timezone = " + mTimezone + " and b.ip is null");
            StringBuffer upsert_sb = new StringBuffer(
                    "upsert into iparea_kudu (ip, ipcountry, ipprovince, ipcity, dt, timezone) values");
            int i = 0;
            while (resultSet.next()) {
                // i counts rows in the current statement; a comma precedes every row but the
                // first, and because i is reset after each flush the next statement starts without
                // one.
                if (i++ > 0) {
                    upsert_sb.append(",");
                }
                String ipc = resultSet.getString(1);
                String[] regionArrayByIp = IpUtil.instance().getRegionArrayByIp(ipc);
                String country;
                String province;
                String city;
                // A lookup giving null or fewer than three parts stores OTHER for all three
                // fields.
                if (null != regionArrayByIp && regionArrayByIp.length >= 3) {
                	country = escapeLiteral(StringUtil.formatString(regionArrayByIp[0], "OTHER"));
                	province = escapeLiteral(StringUtil.formatString(regionArrayByIp[1], "OTHER"));
                	city = escapeLiteral(StringUtil.formatString(regionArrayByIp[2], "OTHER"));
                } else {
                	country = "OTHER";
                    province = "OTHER";
                    city = "OTHER";
            	}
                upsert_sb.append("('").append(escapeLiteral(ipc)).append("','").append(country).append("','")
                	.append(province).append("','").append(city).append("','").append(mDay).append("',")
                	.append(mTimezone).append(")");

                // Flushes every 10000 rows to bound statement size; for 25000 IPs that is two
                // flushes here and 5000 rows after the loop.
                if (i == 10000) {
                    upsert_statement.execute(upsert_sb.toString());
                    i = 0;
                    upsert_sb = new StringBuffer(
                            "upsert into iparea_kudu (ip, ipcountry, ipprovince, ipcity, dt, timezone) values");
                }
            }
            // With no new IPs nothing is executed.
            if (i > 0) {
                upsert_statement.execute(upsert_sb.toString());
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(read_statement, upsert_statement, resultSet);
        }
    }
    
    /**
     * Escapes backslashes before quotes, as literal replacements, so it's becomes it\'s; null is
     * returned unchanged.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static void main(String[] args) throws Exception {
        // A wrong argument count is logged as an error, while a day DateUtil.getDay cannot read
        // exits silently.
        if (null == args || args.length != 3) {
        	LOGGER.error("iparea param error !");
        	return;
        }
        if (null != DateUtil.getDay(args[0])) {
            new IPArea().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
