/*
 * Rebuilds the dt = day partition of fake_data_devicemodel from steplogreport. It keeps userids
 * that logged step code 20100 that day with a device model outside the excluded list and that
 * appear in no other partition of the table. Unlike the sibling jobs, it opens its statement with
 * the statementId argument.
 */
package com.fennolor.bi.special_handle;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeDataDevicemodel extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, statementId, timezone);
        TimeUtil timer = new TimeUtil();

        Statement stmt1 = null, stmt2 = null;
        ResultSet rs = null;

        try {

            // insert overwrite replaces the whole day partition, so rerunning the same day gives
            // the same rows instead of duplicates, provided the other partitions have not changed.
            stmt1 = getBigDataStatement(statementId);

            // 记录设备型号非空且非LDPlayer的新用户
            stmt1.execute("insert overwrite table fake_data_devicemodel partition (dt = \'" + day + "\') " +
                    "select a.userid from (select distinct userid from steplogreport where dt = \'" + day +
                    "\' and stepcode = '20100' and devicemodel not in ('', 'LDPlayer'))a " +
                    "left join (select * from fake_data_devicemodel where dt <> \'" + day + "\')b on a.userid = b.userid where b.userid is null"
            );

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(stmt2, stmt1, rs);
        }

    }

    /**
     * The job runs only with three arguments and a date that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
            {
                new FakeDataDevicemodel().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
