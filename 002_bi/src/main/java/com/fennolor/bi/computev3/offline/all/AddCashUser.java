/*
 * Counts distinct paying users and paying devices in addcash, per tag, over windows that end on
 * the given day and start 0 to 59 days earlier. The 60 start days are split into 12 groups of 5.
 * For each group, two union queries are built from the same start days, one counting userid and
 * one counting deviceid. Their rows are merged in a map keyed by start day and tag, so each pair
 * yields one MySQL row carrying both counts. Tags come from the tag and devicetag tables when
 * ifornot_country is "true"; otherwise every row gets the tag 'nation'.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCashUser extends SQLBase{

    private final static int MaxDayNums = 60;
    private final static int SeqNum = 5;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // 日志
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        // 变量
        PreparedStatement pInsert = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSetDevice = null;

        long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        String nDay = DateUtil.getFewDaysAgoString(day, 1);

        try {
            String subQueryId, addTabel, addTableDevice;
            if (ifornot_country.equals("true")) {
                // Rows with no tag match fall back to '未知' through the left join and ifnull. Users
                // are matched on a.userid against tag, and devices on a.deviceid against
                // devicetag.
                subQueryId = " ifnull(b.tagvalue, '未知') as tag ";
                addTabel = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '"+ day + "') as b on a.userid = b.id ";
                addTableDevice = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '"+ day + "') as b on a.deviceid = b.id ";

            } else {
                // Without country tags, each subquery groups into a single row under the literal
                // tag, so the map holds one entry per start day.
                subQueryId = " 'nation' as tag ";
                addTabel = "";
                addTableDevice = "";
            }
            // Both queries use the same select expression, so the user and device rows for one
            // start day produce matching map keys.
            String subQueryDevice = subQueryId;

            statement = getBigDataStatement(statementId);

            String iSql = "insert into addcash_user " +
                    "(startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_user,addcash_device)" + " "+
                    "values (?,?," + timezone + ",?,?,?,?,?,?)";
            pInsert = getMysqlStatement(iSql);

            pInsert.addBatch("delete from addcash_user " +
                    "where endday = '" + day + "' and " +
                    "serverid = '0' and " +
                    "channelid = '0' and " +
                    "platformid = '0' and " +
                    "timezone=" + timezone);

            int seqNum = AddCashUser.SeqNum;
            // 60 / 5 = 12 groups. If the constants stopped dividing evenly, integer division would
            // drop the remaining start days.
            int maxDayNums = AddCashUser.MaxDayNums / AddCashUser.SeqNum;
            int startOffSet, index;
            for (int d = 0; d < maxDayNums; d++) // day loop
            {
                StringBuffer buf = new StringBuffer();
                StringBuffer bufDevice = new StringBuffer();
                // A new map is made per group, so only this group's start days are inserted at its
                // end and no pair is written twice.
                Map<String, ThreeStringAndTowIntegerBean> map = new HashMap<String, ThreeStringAndTowIntegerBean>();

                for (int k = 0; k < seqNum; k++) { // seq loop
                    boolean isFirst = (k == 0);
                    // d = 1 with k = 2 gives -7, so the window starts seven days before day and
                    // ends on day.
                    startOffSet = -(d * seqNum + k);
                    String previousDay = DateUtil.getFewDaysAgoString(day, startOffSet);


                    if (DateUtil.isOpenedDate(previousDay)) {
                        String conditions;
                        if (is_multi_timezone.equals("true")) {

                            // 根据时区扩大查询范围
                            String previousBeforeDay = DateUtil.getFewDaysAgoString(previousDay, -1);

                            // 起始的eventtime
                            long eventtimeBetweenStart = TimeUtil.strToTimestamp(previousDay + " 00:00:00", timezone);
                            conditions = " dt >= '" + previousBeforeDay + "' and dt <= '"+ nDay + "' " +
                                    "and eventtime >=" + eventtimeBetweenStart + " and eventtime <=" + eventtimeEnd + " ";

                        } else {
                            // Without multi-timezone mode, the dt partitions alone define the
                            // window.
                            conditions = " dt >= '" + previousDay + "' and dt <= '"+ day + "' ";
                        }

                        String subQuery = "select '" + previousDay + "', " + subQueryId + ", count(distinct userid) " +
                                "from addcash a " +
                                addTabel +
                                "where" + conditions +
                                "group by tag";

                        buf.append(isFirst ? "" : " union all ").append(subQuery);


                        String subQueryDeviceTemp = "select '" + previousDay + "', " + subQueryDevice + ", count(distinct deviceid) " +
                                "from addcash a " +
                                addTableDevice +
                                "where" + conditions +
                                "group by tag";

                        bufDevice.append(isFirst ? "" : " union all ").append(subQueryDeviceTemp);

                    }
                }

                if (buf.length() > 0) {
                    resultSet = statement.executeQuery(buf.toString());
                    while(resultSet.next()){
                        String startDay = resultSet.getString(1);
                        String tagValue = resultSet.getString(2);
                        Integer addCashUserNum = resultSet.getInt(3);

                        // The key is the start day, a dash and the tag. This user pass sets name1,
                        // name2 and num1, and the device pass below fills num2 on the same bean
                        // when its key matches.
                        ThreeStringAndTowIntegerBean bean = map.computeIfAbsent(startDay + "-" + tagValue, (String k) -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(startDay);
                        bean.setName2(tagValue);
                        bean.setNum1(addCashUserNum);
                    }

                    // bufDevice is built from the same start days as buf, so it is non-empty
                    // whenever buf is and can run here.
                    resultSetDevice = statement.executeQuery(bufDevice.toString());
                    while(resultSetDevice.next()) {
                        String startDay = resultSetDevice.getString(1);
                        String tagValue = resultSetDevice.getString(2);
                        Integer addCashDeviceNum = resultSetDevice.getInt(3);
                        ThreeStringAndTowIntegerBean bean = map.computeIfAbsent(startDay + "-" + tagValue, (String k) -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(startDay);
                        bean.setName2(tagValue);
                        bean.setNum2(addCashDeviceNum);
                    }

                    // The map is copied to a list so each start day and tag pair is bound once.
                    // endday is always the run day, and the three id columns are 0.
                    List<ThreeStringAndTowIntegerBean> list = new ArrayList<>(map.values());
                    for (ThreeStringAndTowIntegerBean bean : list) {
                        index = 1;
                        pInsert.setString(index++, bean.getName1());
                        pInsert.setString(index++, day);
                        pInsert.setString(index++, bean.getName2());
                        pInsert.setInt(index++, 0);
                        pInsert.setInt(index++, 0);
                        pInsert.setInt(index++, 0);
                        pInsert.setInt(index++, bean.getNum1());
                        pInsert.setInt(index++, bean.getNum2());
                        pInsert.addBatch();
                    }
                }
            }

            pInsert.executeBatch();
            pInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // The device query holds its own result set, so both are passed to be closed.
            closeAllConnection(pInsert, statement, resultSet, resultSetDevice);
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless exactly three arguments are given and DateUtil.getDay accepts the
        // day.
        if(args.length == 3 && null != DateUtil.getDay(args[0])){
            AddCashUser addCashUser = new AddCashUser();
            addCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
