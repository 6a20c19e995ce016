/*
 * Computes distinct user counts and distinct device counts per tag and platform for one end day
 * and timezone, and writes them to the MySQL dau table. Each count covers a window that runs from
 * one of up to 60 start days to the end day. selectAndInsertMysql first builds join fragments from
 * inherited settings and deletes the end day's non-zero-platform rows. It then runs two union
 * queries on the big-data statement for each group of five start days, one for users and one for
 * devices. The two result sets meet in a map keyed by start day, tag and platform, and each merged
 * row is batched; the batch runs and commits once, after all groups.
 */
package com.fennolor.bi.computev2.offline.platform;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 类描述：维度数据计算dau，最多保留60天的数据
 */
public class Dau extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final int MaxDayNums = 60;
    /**
     * Number of start days per union query; with the outer loop's 12 groups this covers offsets 0
     * through 59, so the oldest window is 60 days long.
     */
    private static final int SeqNum = 5;

    /**
     * Nothing is inserted until every group has been queried, so a failure in any group leaves the
     * batch unexecuted.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,  timezone);
        TimeUtil tu = new TimeUtil();
        // BigDecimal turns the timezone into plain decimal text, e.g. " 8 " becomes "8", and
        // rejects non-numbers with NumberFormatException; the text is then pasted into the SQL as
        // a number.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement statement = null;
        Statement preStatement = null;
        ResultSet rs = null;
        ResultSet remdeviceres = null;
        try {
            String leftJoinRemoveDeviceSql = "";
            String deviceidIsNotNull = "";

            // When adid_deviceid_num is set, devices listed in remove_deviceid_kudu since
            // mOpenDate with devicetype 1 are joined in and then dropped by the "c.deviceid is
            // null" filter.
            if(adid_deviceid_num!=null){
                leftJoinRemoveDeviceSql = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '"+ mOpenDate +"' and c.devicetype = 1 ";
                deviceidIsNotNull = " and c.deviceid is null ";
            }

            String leftJoinRemoveUserSql = "";
            String useridIsNotNull = "";

            // Users are excluded the same way, but only when remove_userid is exactly "true".
            if(remove_userid!=null && remove_userid.equals("true")){
                leftJoinRemoveUserSql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+ mOpenDate +"' and c.usertype = 1 ";
                useridIsNotNull = " and c.userid is null ";
            }

            final String selectSql;
            String devicetagLeftJoinSql = "";
            // equals is called on ifornot_country, so it must not be null; when it is "true" each
            // device takes its devicetag value, or '' when it has none, otherwise every device row
            // carries the constant tag 'nation'.
            if (ifornot_country.equals("true")) {
                selectSql = " ifnull(b.tagvalue, '') as tag ";
                devicetagLeftJoinSql = " left join (select id,tagvalue from devicetag where dt >= '"+ mOpenDate +"' and dt <= '"+ day +"') as b on a.deviceid = b.id ";
            }else{
                selectSql = " 'nation' as tag ";
            }


            preStatement = getBigDataStatement(statementId);
            // The timezone is literal SQL text here, so the six placeholders are start day, end
            // day, tag, platform and the two counts.
            statement = getMysqlStatement("insert into dau (startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau, dad) values (?,?," + timezone + ",?,'0','0',?,?,?)");

            // Removes earlier results for this end day, timezone and every non-zero platform
            // before new rows are written, so a rerun replaces them.
            statement.execute("delete from dau where endday = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone=" + timezone);

            int monthDayCount = 1;

            // 12 groups of SeqNum start days each, one union query per group
            for (int i = 0; i < 12; i++) {
                StringBuffer userSql = new StringBuffer();
                StringBuffer devicSql = new StringBuffer();

                HashMap<String, ThreeStringAndTowIntegerBean> cachMap = new HashMap<>();

                for (int j = 0; j < SeqNum; j++) {
                    // The offset is minus the start day's index, e.g. i = 2, j = 3 gives -13: a
                    // start day 13 days before day and a 14-day window counting both ends.
                    String startDay = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    boolean fristSql = j == 0;

                    // Start days before the open date produce no subquery.
                    if (!DateUtil.isOpenedDate(startDay)) {
                        continue;
                    }

                    String oneUserSql = "select '" + startDay + "', " + "tagvalue, a.platform, count(distinct a.userid) from dayuseractive_view a "
                            + leftJoinRemoveUserSql
                            + " where a.dt >= '" + startDay
                            + "' and a.dt <= '" + day
                            + "' and a.timezone=" + timezone
                            + useridIsNotNull
                            + " group by tagvalue, a.platform";
                    // Only j == 0 is appended without a prefix; every later subquery is joined
                    // with " union all ", and each row carries its start day as the first column
                    // so windows stay apart.
                    userSql.append(fristSql ? "" : " union all ").append(oneUserSql);

                    String oneDeviceSql = "select '" + startDay + "', "+selectSql+", platform, count(distinct a.deviceid) from dayuseractive_view a "
                            + devicetagLeftJoinSql
                            + leftJoinRemoveDeviceSql
                            + " where a.dt >= '" + startDay
                            + "' and a.dt <= '" + day
                            + "' and a.timezone=" + timezone
                            + deviceidIsNotNull
                            + " group by tag,platform";
                    devicSql.append(fristSql ? "" : " union all ").append(oneDeviceSql);
                }

                // A group whose start days were all skipped builds no SQL and adds nothing to the
                // batch.
                if (userSql.length() > 0) {
                    rs = preStatement.executeQuery(userSql.toString());

                    while (rs.next()) {
                        String startday = rs.getString(1);
                        String tagvalue = rs.getString(2);
                        String platformid = rs.getString(3);
                        Integer dau = rs.getInt(4);

                        // Both passes share this key, so a user row and a device row with the same
                        // start day, tag text and platform fill one bean; a key found in only one
                        // result set gets only that count set.
                        ThreeStringAndTowIntegerBean bean = cachMap.computeIfAbsent(startday + "-" + tagvalue + "-" + platformid, k -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(startday);
                        bean.setName2(tagvalue);
                        bean.setName3(platformid);
                        bean.setNum1(dau);
                    }

                    remdeviceres = preStatement.executeQuery(devicSql.toString());
                    while (remdeviceres.next()) {
                        String startday = remdeviceres.getString(1);
                        String tagvalue = remdeviceres.getString(2);
                        String platformid = remdeviceres.getString(3);
                        Integer dad = remdeviceres.getInt(4);

                        ThreeStringAndTowIntegerBean bean = cachMap.computeIfAbsent(startday + "-" + tagvalue + "-" + platformid, k -> new ThreeStringAndTowIntegerBean());
                        bean.setName1(startday);
                        bean.setName2(tagvalue);
                        bean.setName3(platformid);
                        bean.setNum2(dad);
                    }

                    // Each bean becomes one insert with endday fixed to day and serverid and
                    // channelid '0'; num1 fills the dau column and num2 the dad column.
                    for (ThreeStringAndTowIntegerBean bean : new ArrayList<>(cachMap.values())) {
                        statement.setString(1, bean.getName1());
                        statement.setString(2, day);
                        statement.setString(3, bean.getName2());
                        statement.setString(4, bean.getName3());
                        statement.setInt(5, bean.getNum1());
                        statement.setInt(6, bean.getNum2());
                        statement.addBatch();
                    }
                }
            }

            // Rows from all 12 groups go out in this single batch, then the connection is
            // committed.
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(statement, preStatement, rs, remdeviceres);
        }
    }


    /**
     * Expects day, statementId and timezone in that order; any other argument count, or a day for
     * which DateUtil.getDay returns null, ends the run with no output.
     */
    public static void main(String[] args) throws Exception{
        if(args.length != 3) {
            return;
        }

        if(DateUtil.getDay(args[0]) == null){
            return;
        }

        new Dau().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
