/*
 * Counts distinct paying users and distinct paying devices per tag and platform over sixty windows
 * that all end on the given day. Each window starts k days earlier, for k from 0 to 59. The
 * windows are queried in twelve groups of five, each group sent as one union-all query for users
 * and one for devices. Both result sets merge into a map keyed by start day, tag and platform.
 * Every row from every group is added to one MySQL insert batch. That batch runs once after the
 * old rows for the end day are deleted, and is then committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 平台充值用户数, 充值设备数
 *
 * to_mysql: addcash_user
 */
public class AddCashUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Number of window start days covered: day, day-1, and so on back to day-59.
     */
    private static final int MaxDayNums = 60;
    /**
     * Number of windows packed into each union-all query.
     */
    private static final int SeqNum = 5;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataStatementResultSet = null;
        ResultSet bigDataStatementResultSet2 = null;

        // Upper time bound shared by every window: the local end of day.
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        // One day after day, the highest dt partition scanned in multi-timezone mode.
        String rightDay = DateUtil.getFewDaysAgoString(day, 1);
        try {
            String tagSelectSql = "";
            String tagRightJoinSql = "";
            String tagDeviceRightJoinSql = "";
            // With country tagging on, users are joined to the tag table by userid and devices to
            // the devicetag table by deviceid, limited to dt from the open date through day. An
            // untagged row falls into '未知'. With tagging off, every row gets the single tag
            // 'nation'.
            if(ifornot_country.equals("true")) {
                tagSelectSql = " ifnull(b.tagvalue, '未知') as tag ";
                tagRightJoinSql = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day
                        + "') as b on a.userid = b.id ";
                tagDeviceRightJoinSql = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day
                        + "') as b on a.deviceid = b.id ";
            } else {
                tagSelectSql = " 'nation' as tag ";
                tagRightJoinSql = "";
                tagDeviceRightJoinSql = "";
            }

            bigDataStatement = getBigDataStatement(statementId);

            mysqlStatement = getMysqlStatement("insert into addcash_user (startday,endday,timezone,tagvalue,platformid,addcash_user,addcash_device)" +
                    " values (?,?," + timezone + ",?,?,?,?)");
            // Runs immediately and clears every window row for this end day across all tags, so
            // the inserts below fully replace a previous run.
            mysqlStatement.execute("delete from addcash_user where endday = '" + day + "' and platformid != '0' and timezone=" + timezone);

            int monthNum = 1;
            // 60 / 5 gives 12 groups.
            int seqNum = MaxDayNums / SeqNum;
            // 每 SeqNum 天为一组, 分 MaxDayNums / SeqNum 次查询
            for(int monthIndex = 0; monthIndex < seqNum; monthIndex ++) {
                StringBuffer sbUser = new StringBuffer();
                StringBuffer sbDevice = new StringBuffer();
                HashMap<String, ThreeStringAndTowIntegerBean> fiveHashMap = new HashMap<>();
                // Marks the first subquery in a group, which must not be prefixed with " union all
                // ".
                boolean bFirst = true;

                for(int monthSmallIndex = 0; monthSmallIndex < SeqNum; monthSmallIndex ++) {
                    bFirst = monthSmallIndex == 0 ? true : false;
                    // Window offset k. For example, monthIndex 2 covers k = 10 through 14.
                    int oldMonthIndex = monthIndex * SeqNum + monthSmallIndex;
                    String startDay = DateUtil.getFewDaysAgoString(day, -oldMonthIndex);

                    // Windows that start before the open date are skipped, so a group can
                    // contribute fewer than five subqueries or none.
                    if (DateUtil.isOpenedDate(startDay)) {
                        String rangeSql = "";
                        // In multi-timezone mode, partitions from startDay-1 through day+1 are
                        // scanned and eventtime is bounded from the local start of startDay to
                        // endTime. Otherwise the plain dt range startDay through day is used.
                        if(is_multi_timezone.equals("true")) {
                            String lastday = DateUtil.getFewDaysAgoString(startDay, -1);
                            long startTime = TimeUtil.strToTimestamp(startDay + " 00:00:00", timezone);
                            rangeSql = " dt >= '" + lastday + "' and dt <= '" + rightDay + "' and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";                        }
                        else {
                            rangeSql = " dt >= '" + startDay + "' and dt <= '" + day + "' ";
                        }

                        // 充值用户
                        String sql1 = "select " +
                                       "'" + startDay + "', " +
                                        tagSelectSql + " " +
                                       ",platform,count(distinct userid) " +
                                       "from addcash_view a " + tagRightJoinSql +
                                       " where " + rangeSql +
                                       " group by tag, platform";
                        sbUser.append(bFirst ? "" : " union all ").append(sql1);

                        // 充值设备
                        String sql2;
                        // This path maps each deviceid through realdeviceid (nowdeviceid to
                        // realdeviceid) and keeps the original id when no mapping exists. It reads
                        // the addcash table rather than addcash_view.
                        if (computeWithRealdeviceid) {
                            sql2 = "select '" + startDay + "', " + tagSelectSql + ", platform, count(distinct deviceid) " +
                                    "from (select a.platform, ifnull(b.realdeviceid, a.deviceid) as deviceid " +
                                    "from (select * from addcash a where " + rangeSql + ") a left join (select * from realdeviceid)b " +
                                    "on a.deviceid = b.nowdeviceid)a" + tagDeviceRightJoinSql + " group by tag, platform";
                        }
                        else {
                            sql2 = "select '" + startDay + "', " + tagSelectSql + " ," +
                                    "platform,count(distinct deviceid) from addcash_view a " + tagDeviceRightJoinSql +
                                    " where " + rangeSql + " group by tag, platform";
                        }
                        sbDevice.append(bFirst ? "" : " union all ").append(sql2);
                    }
                }
                // An empty builder means no window in this group is on or after the open date, so
                // both queries are skipped.
                if(sbUser.length() > 0) {
                    // Re-executing on the same Statement replaces the previous result set, so only
                    // the last group's pair is still open at closeAllConnection.
                    bigDataStatementResultSet = bigDataStatement.executeQuery(sbUser.toString());
                    while (bigDataStatementResultSet.next()) {
                        String startStr = bigDataStatementResultSet.getString(1);
                        String tagvalueStr = bigDataStatementResultSet.getString(2);
                        String platirfmStr = bigDataStatementResultSet.getString(3);
                        Integer addcash_user = bigDataStatementResultSet.getInt(4);

                        // The key joins startDay, tag and platform with "-". A user row and a
                        // device row for the same window, tag and platform land in one bean.
                        ThreeStringAndTowIntegerBean beanTag = fiveHashMap.computeIfAbsent(startStr + "-" + tagvalueStr + "-" + platirfmStr, (value) -> {
                            return new ThreeStringAndTowIntegerBean();
                        });
                        beanTag.setName1(startStr);
                        beanTag.setName2(tagvalueStr);
                        beanTag.setName3(platirfmStr);
                        // num1 holds the distinct user count, and num2 is filled from the device
                        // query below.
                        beanTag.setNum1(addcash_user);
                    }

                    bigDataStatementResultSet2 = bigDataStatement.executeQuery(sbDevice.toString());
                    while (bigDataStatementResultSet2.next()) {
                        String startStr = bigDataStatementResultSet2.getString(1);
                        String tagvalueStr = bigDataStatementResultSet2.getString(2);
                        String platirfmStr = bigDataStatementResultSet2.getString(3);
                        Integer addcash_device = bigDataStatementResultSet2.getInt(4);

                        ThreeStringAndTowIntegerBean beanTag = fiveHashMap.computeIfAbsent(startStr + "-" + tagvalueStr + "-" + platirfmStr, (value) -> {
                            return new ThreeStringAndTowIntegerBean();
                        });
                        beanTag.setName1(startStr);
                        beanTag.setName2(tagvalueStr);
                        beanTag.setName3(platirfmStr);
                        beanTag.setNum2(addcash_device);
                    }

                    // These rows are only added to the batch here. Nothing reaches MySQL until
                    // executeBatch after all twelve groups.
                    Collection<ThreeStringAndTowIntegerBean> beans = new ArrayList<>(fiveHashMap.values());
                    for (ThreeStringAndTowIntegerBean bean : beans) {
                        mysqlStatement.setString(1, bean.getName1());
                        // startday is the window start and endday is always the run day.
                        mysqlStatement.setString(2, day);
                        mysqlStatement.setString(3, bean.getName2());
                        mysqlStatement.setString(4, bean.getName3());
                        mysqlStatement.setInt(5, bean.getNum1());
                        mysqlStatement.setInt(6, bean.getNum2());
                        mysqlStatement.addBatch();
                    }
                }
            }
            // One execute and one commit cover the inserts from all groups.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 关闭所有连接对象
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataStatementResultSet, bigDataStatementResultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new AddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
