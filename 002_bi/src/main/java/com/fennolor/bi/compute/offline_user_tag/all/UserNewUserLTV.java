/*
 * For up to 70 start days counted back from the run date, finds users created on each start day
 * and sums their positive cash adds from that day through the run date, per tag. It writes the
 * distinct payer count and the sum to new_user_ltv_tag, with endday set to the run date. Start
 * days come from the offsets in days and are skipped unless DateUtil.isOpenedDate accepts them.
 * SeqNum start days are queried at once through union all, which cuts the number of round trips to
 * the big-data store. All rows for the run date are deleted first in the same batch, then replaced
 * and committed together.
 */
package com.fennolor.bi.compute.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNewUserLTV extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Number of start days combined into one union all query.
     */
    private final static int SeqNum = 5;
    /**
     * Day offsets applied to the run date: every day from 0 to 59, then every 30 days from 89 to
     * 359, for 70 entries in all.
     */
    private final static int[] days = {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        20,
        21,
        22,
        23,
        24,
        25,
        26,
        27,
        28,
        29,
        30,
        31,
        32,
        33,
        34,
        35,
        36,
        37,
        38,
        39,
        40,
        41,
        42,
        43,
        44,
        45,
        46,
        47,
        48,
        49,
        50,
        51,
        52,
        53,
        54,
        55,
        56,
        57,
        58,
        59,
        89,
        119,
        149,
        179,
        209,
        239,
        269,
        299,
        329,
        359
    };

    @Override
    public void selectAndInsertMysql(String date, String bigDataKey) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, bigDataKey);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPrepareStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;

        try {
            String sql;
            bigDataStatement = getBigDataStatement(bigDataKey);
            sql =
                    "insert into new_user_ltv_tag (startday,endday,serverid,channelid,platformid,"
                        + "tagvalue,addcash_user,cashadd) values (?,?,?,?,?,?,?,?)";
            mysqlPrepareStatement = getMysqlStatement(sql);

            // Keyed on endday only, so every start day previously written for this run date is
            // cleared, including start days now skipped as not opened.
            sql =
                    "delete from new_user_ltv_tag where endday = '"
                            + date
                            + "' and serverid = '0' and channelid = '0' and platformid = '0'";
            mysqlPrepareStatement.addBatch(sql);

            // Number of query groups, rounded up. Here 70 / 5 gives 14 full groups; a length not
            // divisible by SeqNum would leave a shorter final group.
            int preLen = (int) Math.ceil(1.0 * days.length / SeqNum);

            // query SeqNum start days at a time, joined with union all
            for (int i = 0; i < preLen; i++) {

                StringBuffer sqlStr = new StringBuffer();

                for (int j = 0; j < SeqNum; j++) {
                    // Flat index into days. For example, i = 2 and j = 3 give num = 13, so the
                    // start day is date with offset -13.
                    int num = i * SeqNum + j;
                    // Guards the final partial group when days.length is not a multiple of SeqNum.
                    if (num < days.length) {
                        String bd = DateUtil.getFewDaysAgoString(date, -days[num]);
                        if (DateUtil.isOpenedDate(bd)) {
                            // The start date is emitted as a literal first column, so rows from
                            // each union branch stay tied to their own start day.
                            String myql =
                                    "select '"
                                        + bd
                                        + "',uc.tagvalue,count(distinct ac.userid),"
                                        + "sum(ac.cashadd) from addcash ac,(select tagvalue, userid from tagtotalusercreate where "
                                        + "dt = '"
                                        + bd
                                        + "' and platform = 0 and serverid = 0 and channel = '0') uc where ac.cashadd > 0"
                                        + " and uc.userid = ac.userid and ac.dt >= '"
                                        + bd
                                        + "' and ac.dt <= '"
                                        + date
                                        + "' group by uc.tagvalue";
                            sqlStr.append((j == 0 ? "" : " union all ")).append(myql);
                        }
                    }
                }
                // A group whose start days all failed isOpenedDate builds no SQL and is skipped.
                if (sqlStr.length() > 0) {
                    bigDataResultSet = bigDataStatement.executeQuery(sqlStr.toString());
                    while (bigDataResultSet.next()) {
                        String tagValue;
                        if (bigDataResultSet.getString(2) == null) {
                            tagValue = "Unknown";
                        } else {
                            tagValue = bigDataResultSet.getString(2);
                        }
                        // startday comes from the literal column, and endday is always the run
                        // date.
                        mysqlPrepareStatement.setString(1, bigDataResultSet.getString(1));
                        mysqlPrepareStatement.setString(2, date);
                        mysqlPrepareStatement.setString(3, "0");
                        mysqlPrepareStatement.setString(4, "0");
                        mysqlPrepareStatement.setString(5, "0");
                        mysqlPrepareStatement.setString(6, tagValue);
                        // The payer count and the cash sum are read and written as long.
                        mysqlPrepareStatement.setLong(7, bigDataResultSet.getLong(3));
                        mysqlPrepareStatement.setLong(8, bigDataResultSet.getLong(4));
                        mysqlPrepareStatement.addBatch();
                    }
                }
            }
            mysqlPrepareStatement.executeBatch();
            mysqlPrepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPrepareStatement, bigDataStatement, bigDataResultSet);
        }
    }

    public static void main(String[] args) throws Exception {

        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new UserNewUserLTV().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
