/*
 * For one end day, counts distinct paying users and paying devices per channel and tag over
 * windows ending on that day. The windows start 0 to 59 days earlier, and the result goes to the
 * MySQL table addcash_user. The 60 start offsets are processed in rounds of five. Each round
 * builds two UNION ALL queries, one counting users and one counting devices, with one subquery per
 * start day. Results of both queries are merged into beans keyed by start day, tag and channel,
 * then queued as insert rows. All rounds share one prepared statement, and the batch is executed
 * and committed once at the end.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCashUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Longest window, in days, that gets a row: offsets 0 through 59 back from the end day.
     */
    private static final int MaxDayNums = 60;
    /**
     * Start days per round, so 60 / 5 gives 12 rounds and 12 round trips per query type.
     */
    private static final int SeqNum = 5;

    @Override
    public void selectAndInsertMysql(final String day, String jobId, final String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, jobId, tz);
        PreparedStatement mysqlStatement = null;
        Statement kuduStatement = null;
        ResultSet kuduResultSet = null;
        ResultSet deviceKuduResultSet = null;
        TimeUtil timeUtil = new TimeUtil();
        // Fixed upper eventtime bound for every window: the last second of the end day in the
        // given timezone.
        long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
        // The offset +1 gives the day after the end day, which is the upper dt bound for
        // multi-timezone scans.
        String dayForward = DateUtil.getFewDaysAgoString(day, 1);

        try {
            String countrySelectUser = "";
            String countrySelectDevice = "";
            String userJoin = "";
            String deviceJoin = "";
            // With country tagging on, the tag comes from the tag table for users and the
            // devicetag table for devices, joined by id over dt from the open date to the end day.
            // Ids without a tag fall back to the fixed literal; with tagging off every row gets
            // the tag 'nation'.
            if (ifornot_country.equals("true")) {
                countrySelectUser = " ifnull(b.tagvalue, '未知') as tag ";
                countrySelectDevice = " ifnull(b.tagvalue, '未知') as tag ";
                userJoin = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.userid = b.id ";
                deviceJoin = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.deviceid = b.id ";
            } else {
                countrySelectUser = " 'nation' as tag ";
                countrySelectDevice = " 'nation' as tag ";
            }

            // 执行kudu查询seqNum天的数据，并计算用户和设备量
            kuduStatement = getBigDataStatement(jobId);
            mysqlStatement = getMysqlStatement("insert into addcash_user (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_user,addcash_device) values (?,?,"+ tz +",?,'0',?,'0',?,?)");
            // The delete covers every channel row whose window ends on this day in this timezone,
            // with any start day, and has no serverid or platformid filter.
            String mysqlDel = "delete from addcash_user where endday = '" + day + "' and channelid != '0' and timezone=" + tz;
            mysqlStatement.addBatch(mysqlDel);

            int seqNum = SeqNum;
            int rounds = MaxDayNums / seqNum;
            for (int round = 0; round < rounds; round++) {
                StringBuffer kuduQuery = new StringBuffer();
                StringBuffer kuduQueryDevice = new StringBuffer();
                Map<String, ThreeStringAndTowIntegerBean> beanMap = new HashMap<>();

                // Marks the first subquery of a round so that " union all " goes only between
                // subqueries.
                boolean fromDayEq0 = true;
                for (int seq = 0; seq < seqNum; seq++) {
                    if (seq != 0) {fromDayEq0 = false;}
                    // Offset round*5+seq gives days back from day, e.g. round 2, seq 3 yields 13
                    // days back.
                    String fromDay = DateUtil.getFewDaysAgoString(day, -(round * seqNum + seq));

                    // skip days earlier than the open date
                    if (!DateUtil.isOpenedDate(fromDay)) {
                        continue;
                    }

                    String userWhereClause = "";
                    String deviceWhereClause = "";
                    // In multi-timezone mode the window runs from local midnight of fromDay to
                    // local end of the end day. The dt range is widened by a day on each side to
                    // cover partition skew.
                    if (is_multi_timezone.equals("true")) {
                        String fromDayMinus = DateUtil.getFewDaysAgoString(fromDay, -1);
                        long startTimestamp = TimeUtil.strToTimestamp(fromDay + " 00:00:00", tz);
                        userWhereClause = " dt >= '" + fromDayMinus + "' and dt <= '" + dayForward + "'" +
                                " and eventtime >=" + startTimestamp + " and eventtime <=" + endTimestamp + " ";
                        deviceWhereClause = userWhereClause;
                    } else {
                        userWhereClause = " dt >= '" + fromDay + "' and dt <= '" + day + "' ";
                        deviceWhereClause = userWhereClause;
                    }

                    // Each subquery carries its start day as a literal first column, so rows from
                    // the union can be told apart after they come back.
                    String subQuery = "select '" + fromDay + "'," + countrySelectUser + ",channel,count(distinct userid) from addcash a " + userJoin
                            + " where " + userWhereClause + " group by tag, channel";
                    kuduQuery.append(fromDayEq0 ? "" : " union all ").append(subQuery);
                    String subQueryDevice = "select '" + fromDay + "'," + countrySelectDevice + ",channel,count(distinct deviceid) from addcash a " + deviceJoin
                            + " where " + deviceWhereClause + " group by tag, channel";
                    // With computeWithRealdeviceid, each deviceid is replaced by its mapped
                    // realdeviceid where realdeviceid has a nowdeviceid match, and otherwise kept.
                    // Several device ids that map to one real device are then counted once.
                    if (computeWithRealdeviceid) {
                        subQueryDevice = "select '" + fromDay + "', " + countrySelectDevice + ", channel, count(distinct deviceid) from " +
                                "(select a.channel, ifnull(b.realdeviceid, a.deviceid) as deviceid from " +
                                "(select * from addcash a where " + deviceWhereClause + ") a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a"
                                + deviceJoin + " group by tag, channel";
                    }
                    kuduQueryDevice.append(fromDayEq0 ? "" : " union all ").append(subQueryDevice);
                }

                // An empty buffer means every start day of the round was before the open date, so
                // no query runs for that round.
                if (kuduQuery.length() > 0) {
                    kuduResultSet = kuduStatement.executeQuery(kuduQuery.toString());
                    while (kuduResultSet.next()) {
                        String fday = kuduResultSet.getString(1);
                        String tagvalue = kuduResultSet.getString(2);
                        String channel = kuduResultSet.getString(3);
                        Integer count = kuduResultSet.getInt(4);
                        // Key example: start day S, tag 'nation' and channel 7 give "S-nation-7".
                        // The user pass sets num1 and the device pass sets num2 on the same bean.
                        String pk = fday + "-" + tagvalue + "-" + channel;
                        ThreeStringAndTowIntegerBean bean = beanMap.computeIfAbsent(pk, k -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(fday);
                        bean.setName2(tagvalue);
                        bean.setName3(channel);
                        bean.setNum1(count);
                    }

                    deviceKuduResultSet = kuduStatement.executeQuery(kuduQueryDevice.toString());
                    while (deviceKuduResultSet.next()) {
                        String fday = deviceKuduResultSet.getString(1);
                        String tagvalue = deviceKuduResultSet.getString(2);
                        String channel = deviceKuduResultSet.getString(3);
                        Integer count = deviceKuduResultSet.getInt(4);
                        String pk = fday + "-" + tagvalue + "-" + channel;
                        ThreeStringAndTowIntegerBean bean = beanMap.computeIfAbsent(pk, k -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(fday);
                        bean.setName2(tagvalue);
                        bean.setName3(channel);
                        bean.setNum2(count);
                    }

                    // 更新到mysql
                    for (ThreeStringAndTowIntegerBean bean : new ArrayList<>(beanMap.values())) {
                        mysqlStatement.setString(1, bean.getName1());
                        mysqlStatement.setString(2, day);
                        mysqlStatement.setString(3, bean.getName2());
                        mysqlStatement.setString(4, bean.getName3());
                        mysqlStatement.setInt(5, bean.getNum1());
                        mysqlStatement.setInt(6, bean.getNum2());
                        mysqlStatement.addBatch();
                    }
                }
            }
            // All rounds' rows go out in this one batch and one commit, after the last round.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, kuduStatement, kuduResultSet, deviceKuduResultSet);
        }
    }

    /**
     * Expects exactly the day, job id and timezone as arguments and returns without work if the
     * count is off or the day does not parse.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
