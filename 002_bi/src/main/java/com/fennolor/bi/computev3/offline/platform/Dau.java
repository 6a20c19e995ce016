/*
 * Computes, for one end day and timezone, the distinct active users and distinct active devices
 * for each start date, tag and platform over windows that end on that day, and rewrites the
 * matching platform-level rows of the MySQL dau table. selectAndInsertMysql first assembles
 * optional SQL fragments for removal lists and country tags, then walks the start dates in blocks.
 * For each block it runs one union-all user query and one union-all device query on the big-data
 * statement, merges their rows into beans, and queues one insert per bean behind a delete of the
 * day's old rows. All queued statements go out in a single executeBatch followed by a commit, and
 * the finally block closes the statements and result sets even when a step throws.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dau extends SQLBase {

    private static final int MaxDayNums = 60;
    /**
     * Start dates per block: each block unions up to SeqNum subqueries, so the 12 blocks of 5
     * cover start offsets 0 through 59 days before day.
     */
    private static final int SeqNum = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is an hour offset
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPst = null;
        Statement bigdataSt = null;
        ResultSet userResultSet = null;
        ResultSet deviceResultSet = null;


        try {
            //排除需剔除的设备
            String adiddeviceid_remove = "";
            String checkforadiddeviceid = "";
            if (adid_deviceid_num != null) {
                adiddeviceid_remove = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
                checkforadiddeviceid = " and c.deviceid is null ";
            }

            //排除需剔除的用户
            String userid_remove = "";
            String checkforuserid = "";
            // User removal is on only for the exact string "true"; null or any other value leaves
            // the user counts unfiltered.
            if (remove_userid != null && remove_userid.equals("true")) {
                userid_remove = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
                checkforuserid = " and c.userid is null ";

            }
            //按国家分
            String select_clomn = "";
            String country = "";
            // With the country split on, each device takes its tag from devicetag, and a fixed
            // fallback label is used where no tag row matches; otherwise every device row is
            // grouped under the single tag 'nation'.
            if (ifornot_country.equals("true")) {
                select_clomn = " ifnull(b.tagvalue, '未知') as tag ";
                country = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.deviceid = b.id ";
            } else {
                select_clomn = " 'nation' as tag ";
            }

            bigdataSt = getBigDataStatement(statementId);
            // Parameters are startday, endday, tagvalue, platformid, dau and dad; timezone is
            // written as a literal and serverid and channelid are fixed at 0, so only
            // platform-level rows are produced.
            mysqlPst = getMysqlStatement("insert into dau (startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau, dad) values (?,?," + timezone + ",?,0,0,?,?,?)");
            // The delete is queued ahead of every insert in the same batch, so old platform rows
            // for this day and timezone are removed before the new rows land; rows with platformid
            // '0' are left alone.
            mysqlPst.addBatch("delete from dau where endday = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone);

            int seqnum = 1;
            int blocks = 12;
            // Block i covers offsets i*5 through i*5+4, for example block 2 covers start dates 10
            // to 14 days before day.
            for (int i = 0; i < blocks; i++) {

                StringBuffer sbUser = new StringBuffer();
                StringBuffer sbDevice = new StringBuffer();

                HashMap<String, ThreeStringAndTowIntegerBean> beans = new HashMap<>();
                for (int j = 0; j < SeqNum; j++) {
                    // Only the first subquery of a block is appended without a leading " union all
                    // ".
                    boolean first = j == 0;
                    // Offset i*SeqNum+j days before day, for example i=2, j=3 gives 13, a window
                    // of 14 days ending on day.
                    String dateBegin = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    // Start dates before the opening date are skipped, so a late block can end up
                    // with no subqueries at all.
                    if (DateUtil.isOpenedDate(dateBegin)) {
                        // Counts distinct users over dt from dateBegin through day; the tag here
                        // is the tagvalue column itself, whatever the country setting is.
                        String subSql = "select '" + dateBegin + "', tagvalue, a.platform, count(distinct a.userid) from dayuseractive a "
                                + userid_remove + " where a.dt >= '" + dateBegin + "' and a.dt <= '" + day + "' and a.timezone=" +
                                timezone + checkforuserid + " group by tagvalue, a.platform";
                        sbUser.append(first ? "" : " union all ").append(subSql);

                        subSql = "select '" + dateBegin + "', " + select_clomn + ", platform, count(distinct a.deviceid) from dayuseractive a "
                                + country + adiddeviceid_remove + " where a.dt >= '" + dateBegin + "' and a.dt <= '" + day + "' and a.timezone=" +
                                timezone + checkforadiddeviceid + " group by tag,platform";
                        sbDevice.append(first ? "" : " union all ").append(subSql);
                    }
                }

                // The user and device strings are filled together, so an empty user string means
                // there is no device query to run either.
                if (sbUser.length() > 0) {
                    userResultSet = bigdataSt.executeQuery(sbUser.toString());
                    while (userResultSet.next()) {
                        String name1 = userResultSet.getString(1);
                        String name2 = userResultSet.getString(2);
                        String name3 = userResultSet.getString(3);
                        Integer num1 = userResultSet.getInt(4);

                        // Rows are merged by start date, tag and platform; the user loop fills
                        // num1, and the device loop below fills num2 on the same bean when its
                        // three fields produce the same key.
                        ThreeStringAndTowIntegerBean bean = beans.computeIfAbsent(name1 + "-" + name2 + "-" + name3,
                                k -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(name1);
                        bean.setName2(name2);
                        bean.setName3(name3);
                        bean.setNum1(num1);
                    }

                    deviceResultSet = bigdataSt.executeQuery(sbDevice.toString());
                    while (deviceResultSet.next()) {
                        String name1 = deviceResultSet.getString(1);
                        String name2 = deviceResultSet.getString(2);
                        String name3 = deviceResultSet.getString(3);
                        Integer num2 = deviceResultSet.getInt(4);

                        ThreeStringAndTowIntegerBean bean = beans.computeIfAbsent(name1 + "-" + name2 + "-" + name3,
                                k -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(name1);
                        bean.setName2(name2);
                        bean.setName3(name3);
                        bean.setNum2(num2);
                    }

                    // beans is rebuilt for every block, and each block holds distinct start dates,
                    // so no bean is inserted twice.
                    for (ThreeStringAndTowIntegerBean bean : new ArrayList<>(beans.values())) {
                        mysqlPst.setString(1, bean.getName1());
                        mysqlPst.setString(2, day);
                        mysqlPst.setString(3, bean.getName2());
                        // The platform column comes back as a string and is parsed into the
                        // integer platformid, so a non-numeric platform throws here.
                        mysqlPst.setInt(4, Integer.parseInt(bean.getName3()));
                        mysqlPst.setInt(5, bean.getNum1());
                        mysqlPst.setInt(6, bean.getNum2());
                        mysqlPst.addBatch();
                    }
                }


            }
            // One executeBatch sends the delete and every block's inserts, and the commit follows
            // it.
            mysqlPst.executeBatch();
            mysqlPst.getConnection().commit();


            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPst, bigdataSt, userResultSet, deviceResultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a parsable day; otherwise it returns without
     * doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new Dau().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
