/*
 * Records which app and svn versions each platform reported in the SDK step log on a day, and
 * writes them to two MySQL tables. The first pass builds version_info. It reads each distinct
 * platform, app version and svn version, together with any third-party version message. A
 * combination is inserted only if version_info has no matching row yet, and the earliest known
 * dates are carried over from older rows. The second pass, on a fresh big-data statement, counts
 * distinct devices and users per version into versionusenum. Both passes use timezone 8 rather
 * than the timezone argument.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.google.common.base.Strings;
import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.JsonUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchVersion extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Anchored version check, used through matches() so the whole string must fit. It accepts
     * digits, then repeated groups of an optional dot and one digit, then optionally a "-" or ":"
     * followed by another such number, or such a number in parentheses. So "1.2.3", "1.10",
     * "2.0-45" and "3.1(7)" pass, while "v1.2" and "1.2 beta" fail.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^\\d+(\\.?\\d)*([-:]\\d+(\\.?\\d)*|\\(\\d+(\\.?\\d)*\\))?");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // All time bounds and every written row use this fixed value; the timezone argument is
        // only logged.
        String engineTimezone = "8";

        // The dt range covers the day plus one neighbouring day on each side, so rows whose
        // partition date differs from their event date are still scanned. The eventtime bounds
        // from the next lines then keep only events inside the day itself.
        String startDt = DateUtil.getFewDaysAgoString(day, -1);
        String endDt = DateUtil.getFewDaysAgoString(day, 1);

        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", engineTimezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", engineTimezone);

        String where = "dt >= '" + startDt + "' and dt <= '" + endDt + "' and eventtime >= " + startTime + " and eventtime <= " + endTime;

        Statement statement = null;
        ResultSet bigResultSet = null;
        PreparedStatement mysqlInsertStmt = null;
        Statement mysqlStatement = null;
        ResultSet mysqlResultSet = null;
        try {
            statement = getBigDataStatement(statementId);
            // Subquery a lists every non-empty version triple. Subquery b picks the log message of
            // the third-party version step: the iOS step code for platform 2 and the Android code
            // for platform 3. The left join and ifnull turn a missing message into an empty string
            // in column 4.
            bigResultSet = statement
                    .executeQuery("select a.platform, a.appversion, a.svnversion, ifnull(b.logmessage, '') from " +
                            "(select platform, appversion, svnversion from sdksteplogreport" +
                            " where " + where + " and appversion != '' and svnversion != ''" +
                            " and platform is not null group by platform, appversion, svnversion) a left join " +
                            "(select platform, appversion, svnversion, logmessage from sdksteplogreport" +
                            " where " + where + " and ((platform = 2 and stepcode = '" + ios_third_version_step_code + "') or" +
                            " (platform = 3 and stepcode = '" + android_third_version_step_code + "'))" +
                            " and logmessage != '' and platform is not null and appversion != '' and svnversion != '' " +
                            "group by platform, appversion, svnversion, logmessage)b on a.platform = b.platform and a.appversion = b.appversion and a.svnversion = b.svnversion");
            mysqlInsertStmt = getMysqlStatement("insert into version_info (day, timezone, platform, app_version, app_first_date," +
                    " svn_version, svn_first_date, three_version) values (?,?,?,?,?,?,?,?)");
            // The day's own rows are removed first. This way a rerun re-evaluates the day, and the
            // existence checks below only match rows from other days.
            mysqlInsertStmt.execute("delete from version_info where day = '" + day + "' and timezone = " + engineTimezone);

            mysqlStatement = getMysqlStatement();


            while (bigResultSet.next()) {
                String appVersion = bigResultSet.getString(2);
                // Rows whose app or svn version is empty or fails VERSION_PATTERN are skipped.
                if (Strings.isNullOrEmpty(appVersion) || !VERSION_PATTERN.matcher(appVersion).matches()) continue;
                String svnVersion = bigResultSet.getString(3);
                if (Strings.isNullOrEmpty(svnVersion) || !VERSION_PATTERN.matcher(svnVersion).matches()) continue;
                String threeVersion = bigResultSet.getString(4);
                // A row is also skipped unless its third column parses as JSON through JsonUtil.
                if (Strings.isNullOrEmpty(svnVersion) || JsonUtil.transToObject(threeVersion, Object.class) == null) continue;
                // The lookup searches every day of version_info for the same platform, app version
                // and svn version, with either the same third-party string or a null one.
                // Backslashes and single quotes in that string are escaped so it stays one SQL
                // literal. If a match is found, nothing is inserted for this row.
                mysqlResultSet = mysqlStatement.executeQuery("select 1 from version_info where app_version = '" + bigResultSet.getString(2) + "'" +
                        " and svn_version = '" + bigResultSet.getString(3) + "' and platform = " + bigResultSet.getInt(1) +
                        " and (three_version = '" + bigResultSet.getString(4).replace("\\", "\\\\").replaceAll("'", "\\\\'") + "' or three_version is null)" +
                        " limit 1");
                if (!mysqlResultSet.next()) {
                    mysqlInsertStmt.setString(1, day);
                    mysqlInsertStmt.setInt(2, Integer.parseInt(engineTimezone));
                    mysqlInsertStmt.setInt(3, bigResultSet.getInt(1));
                    mysqlInsertStmt.setString(4, appVersion);

                    // The app version keeps its first date from any existing row with the same app
                    // version and platform; only a version never seen before gets today as its
                    // first date.
                    mysqlResultSet = mysqlStatement.executeQuery("select app_first_date from version_info where" +
                            " app_version = '" + bigResultSet.getString(2) + "' and platform = " + bigResultSet.getInt(1) +
                            " limit 1");
                    if (!mysqlResultSet.next()) {
                        mysqlInsertStmt.setString(5, day);
                    } else {
                        mysqlInsertStmt.setString(5, mysqlResultSet.getString(1));
                    }

                    mysqlInsertStmt.setString(6, svnVersion);
                    // The svn version gets the same treatment, keyed on svn version and platform
                    // only.
                    mysqlResultSet = mysqlStatement.executeQuery("select svn_first_date from version_info where" +
                            " svn_version = '" + bigResultSet.getString(3) + "' and platform = " + bigResultSet.getInt(1) +
                            " limit 1");
                    if (!mysqlResultSet.next()) {
                        mysqlInsertStmt.setString(7, day);
                    } else {
                        mysqlInsertStmt.setString(7, mysqlResultSet.getString(1));
                    }

                    mysqlInsertStmt.setString(8, bigResultSet.getString(4));
                    mysqlInsertStmt.addBatch();
                }
            }

            mysqlInsertStmt.executeBatch();
            mysqlInsertStmt.getConnection().commit();
        } finally {
            // Each resource is closed through the local helper, so a failure closing one still
            // lets the others close.
            close(statement, bigResultSet);
            close(mysqlStatement, mysqlResultSet);
            close(mysqlInsertStmt);
        }

        Statement statement1 = null;
        ResultSet resultSet1 = null;
        PreparedStatement mysqlPreparedStatement1 = null;
        try {
            statement1 = getBigDataStatement(statementId);
            // By default, the distinct devices from the step log are joined to the day's
            // dayuseractive rows on deviceid, matching on dt only. Devices with no active user
            // yield a null userid, and count(distinct userid) leaves nulls out. So a version seen
            // on 5 devices of which 2 map to one user counts devicenum 5 and usernum 1.
            String mysql1 = "select a.platform, a.appversion, a.svnversion, count(distinct a.deviceid) as devicenum," +
                    " count(distinct userid) as usernum from " +
                    "(select distinct platform, appversion, svnversion, deviceid from sdksteplogreport" +
                    " where " + where + " and appversion != '' and platform is not null and svnversion != '') a " +
                    "left join (select distinct deviceid, userid from dayuseractive where dt= '" + day + "' )b " +
                    "on a.deviceid = b.deviceid group by a.platform, a.appversion, a.svnversion";

            // With computeWithRealdeviceid set, each device id is first swapped for its
            // realdeviceid when the realdeviceid table maps it through nowdeviceid. Otherwise the
            // original id is kept, so devices are counted under their mapped identity.
            if (computeWithRealdeviceid) {
                mysql1 = "select a.platform, a.appversion, a.svnversion, count(distinct a.deviceid) as devicenum," +
                        " count(distinct userid) as usernum from " +
                        "(select distinct a.platform, appversion, svnversion, ifnull(b.realdeviceid, a.deviceid) as deviceid from (" +
                        "select distinct platform, appversion, svnversion, deviceid from sdksteplogreport" +
                        " where " + where + " and appversion != '' and platform is not null and svnversion != '') a " +
                        "left join (select * from realdeviceid)b " +
                        "on a.deviceid = b.nowdeviceid)a left join (select distinct deviceid, userid from dayuseractive where dt= '" + day + "' )b on a.deviceid = b.deviceid " +
                        "group by a.platform, a.appversion, a.svnversion";
            }

            resultSet1 = statement1.executeQuery(mysql1);

            // The values are given by position. They must follow the table's column order:
            // platform, app version, svn version, device count, user count, date and timezone.
            mysqlPreparedStatement1 = getMysqlStatement("insert into versionusenum values (?,?,?,?,?,?,?)");
            // The delete is queued as the first batch entry, so it runs before the inserts when
            // the batch executes.
            mysqlPreparedStatement1.addBatch("delete from versionusenum where date='" + day + "' and timezone=" + engineTimezone);
            while (resultSet1.next()) {
                String appVersion = resultSet1.getString(2);
                // The same version check is applied here, so both tables drop the same malformed
                // versions.
                if (!VERSION_PATTERN.matcher(appVersion).matches()) continue;
                String svnVersion = resultSet1.getString(3);
                if (!VERSION_PATTERN.matcher(svnVersion).matches()) continue;
                mysqlPreparedStatement1.setInt(1, resultSet1.getInt(1));
                mysqlPreparedStatement1.setString(2, appVersion);
                mysqlPreparedStatement1.setString(3, svnVersion);
                mysqlPreparedStatement1.setInt(4, resultSet1.getInt(4));
                mysqlPreparedStatement1.setInt(5, resultSet1.getInt(5));
                mysqlPreparedStatement1.setString(6, day);
                mysqlPreparedStatement1.setInt(7, Integer.parseInt(engineTimezone));
                mysqlPreparedStatement1.addBatch();
            }

            mysqlPreparedStatement1.executeBatch();
            mysqlPreparedStatement1.getConnection().commit();
        } finally {
            close(mysqlPreparedStatement1);
            closeAllConnection(statement1, resultSet1);
        }
    }


    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            SearchVersion p = new SearchVersion();
            p.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

    /**
     * Closes every given result set and then the statement, skipping nulls. A SQLException is
     * logged instead of thrown, so the remaining closes still run.
     */
    private void close(Statement statement, ResultSet... resultSets) {
        if (null != resultSets && resultSets.length > 0) {
            for (ResultSet rs : resultSets) {
                try {
                    if (null != rs) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    LOGGER.error("closeResultSet error", e);
                }
            }
        }
        try {
            if (null != statement) {
                statement.close();
            }
        } catch (SQLException e) {
            LOGGER.error("closeStatement error", e);
        }
    }

}
