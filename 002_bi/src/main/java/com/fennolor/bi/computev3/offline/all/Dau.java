/*
 * Computes, for the given end day, distinct active users (dau) and distinct active devices (dad)
 * over every window that starts up to 59 days earlier and ends on that day, split by tag value.
 * The window start days are handled in chunks of SeqNum. For each chunk, one union query counts
 * users and a second counts devices. The two results are merged per start day and tag into beans,
 * and each bean is batched as one dau row. The whole batch opens with a delete of this end day's
 * all-zero rows for the timezone and is committed once at the end.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dau extends SQLBase {
    /**
     * MaxDayNums is how many window start days are covered (offsets 0 to 59), and SeqNum is how
     * many of them share one union query.
     */
    private static final int MaxDayNums = 60;
    private static final int SeqNum = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        checkTimezone(timezone);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        ResultSet bigDataDadResultSet = null;

        try {
            StringBuilder deviceIdSelect = new StringBuilder();
            StringBuilder deviceIdCondition = new StringBuilder();
            // Device exclusion is switched on by adid_deviceid_num merely being non-null; the
            // anti-join drops devices that have a devicetype 1 row since mOpenDate.
            if (adid_deviceid_num != null) {
                deviceIdSelect.append(" left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ");
                deviceIdCondition.append(" and c.deviceid is null ");
            }

            StringBuilder userIdSelect = new StringBuilder();
            StringBuilder userIdCondition = new StringBuilder();
            if (remove_userid != null && remove_userid.equals("true")) {
                userIdSelect.append(" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ");
                userIdCondition.append(" and c.userid is null ");
            }

            String tagCondition;
            StringBuilder tagSelect = new StringBuilder();
            // With country tagging, device rows take their tag from devicetag and fall back to a
            // fixed label. Otherwise all device counts share the tag 'nation'. The user query
            // below always groups on dayuseractive's own tagvalue.
            if (ifornot_country.equals("true")) {
                tagCondition = " ifnull(b.tagvalue, '未知') as tag ";
                tagSelect.append(" left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.deviceid = b.id ");
            } else {
                tagCondition = " 'nation' as tag ";
            }

            bigDataStatement = getBigDataStatement(statementId);
            mysqlStatement = getMysqlStatement("insert into dau (startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau, dad) values (?,?,"
                    + timezone + ",?,?,?,?,?,?)");
            // Queued first, so the rows inserted later in the same batch replace any earlier
            // result for this end day and timezone.
            mysqlStatement.addBatch("delete from dau where endday = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone);

            boolean isFew = true;
            // 60 / 5 is exact integer division, so there are 12 chunks of 5 offsets, covering
            // offsets 0 to 59.
            int seqMax = (int) Math.ceil(MaxDayNums / SeqNum);
            for (int i = 0; i < seqMax; i++) {
                StringBuffer sb = new StringBuffer();
                StringBuffer sb2 = new StringBuffer();
                HashMap<String, ThreeStringAndTowIntegerBean> tagAndDateAndNumMap = new HashMap<>();
                for (int j = 0; j < SeqNum; j++) {
                    // Only the first day of a chunk is appended without a leading union all.
                    isFew = j == 0;
                    // The offset is i * SeqNum + j. For example, i = 2 and j = 3 gives offset 13,
                    // so the window spans 14 days ending on day. Start days for which isOpenedDate
                    // is false are left out.
                    String checkDay = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    if (DateUtil.isOpenedDate(checkDay)) {
                        String log;
                        // Counts distinct users active from checkDay through day in this timezone,
                        // per tagvalue. The start day is selected as a literal so that rows from
                        // the union can be told apart.
                        log = "select '" + checkDay + "', tagvalue, count(distinct a.userid) from dayuseractive a" + userIdSelect.toString() + " where a.dt >= '" + checkDay + "' and a.dt <= '" + day + "' and a.timezone=" + timezone
                                + userIdCondition.toString() + " group by tagvalue";
                        sb.append(isFew ? "" : " union all ").append(log);

                        String log2;
                        // This query is the same window but counts distinct devices per tag, with
                        // the optional tag and device-exclusion joins.
                        log2 = "select '" + checkDay + "', " + tagCondition + ", count(distinct a.deviceid) from dayuseractive a "
                                + tagSelect.toString() + deviceIdSelect.toString() + " where a.dt >= '" + checkDay + "' and a.dt <= '"
                                + day + "' and a.timezone=" + timezone + deviceIdCondition.toString() + " group by tag";
                        sb2.append(isFew ? "" : " union all ").append(log2);
                    }
                }

                if (sb.length() > 0) {
                    bigDataResultSet = bigDataStatement.executeQuery(sb.toString());
                    while (bigDataResultSet.next()) {
                        String date = bigDataResultSet.getString(1);
                        String tag = bigDataResultSet.getString(2);
                        Integer num = bigDataResultSet.getInt(3);
                        // The key joins start day and tag with a dash, so a user row and a device
                        // row for the same window and tag fill num1 and num2 of the same bean.
                        ThreeStringAndTowIntegerBean temp = tagAndDateAndNumMap.computeIfAbsent(date + "-" + tag, a -> new ThreeStringAndTowIntegerBean());
                        temp.setName1(date);
                        temp.setName2(tag);
                        temp.setNum1(num);
                    }

                    bigDataDadResultSet = bigDataStatement.executeQuery(sb2.toString());
                    while (bigDataDadResultSet.next()) {
                        String date = bigDataDadResultSet.getString(1);
                        String tag = bigDataDadResultSet.getString(2);
                        Integer num = bigDataDadResultSet.getInt(3);
                        ThreeStringAndTowIntegerBean temp = tagAndDateAndNumMap.computeIfAbsent(date + "-" + tag, a -> new ThreeStringAndTowIntegerBean());
                        temp.setName1(date);
                        temp.setName2(tag);
                        temp.setNum2(num);
                    }

                    // The map is rebuilt for every chunk, so each chunk's beans are batched before
                    // the next chunk begins.
                    ArrayList<ThreeStringAndTowIntegerBean> tempList = new ArrayList<>(tagAndDateAndNumMap.values());
                    Iterator<ThreeStringAndTowIntegerBean> it = tempList.iterator();
                    while (it.hasNext()) {
                        ThreeStringAndTowIntegerBean temp = it.next();
                        int pos = 1;
                        mysqlStatement.setString(pos++, temp.getName1());
                        mysqlStatement.setString(pos++, day);
                        mysqlStatement.setString(pos++, temp.getName2());
                        mysqlStatement.setInt(pos++, 0);
                        mysqlStatement.setInt(pos++, 0);
                        mysqlStatement.setInt(pos++, 0);
                        mysqlStatement.setInt(pos++, temp.getNum1());
                        mysqlStatement.setInt(pos++, temp.getNum2());
                        mysqlStatement.addBatch();
                    }
                }
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet, bigDataDadResultSet);
        }
    }

    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
        }
    }

    /**
     * Expects day, statement id and timezone; any other argument count or an unparseable day
     * returns without running.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new Dau().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
