/*
 * Builds one day's partitions of eventwidetable, one per event name (useractive, addcash,
 * rolecreate, roleactive, currency), from the htglobal226_parquet raw log tables. For each event,
 * the day's partition is first overwritten from the dt '1970-01-01' partition of the same event,
 * and then the freshly aggregated rows are appended to it. The day filter and the country-tag
 * columns are built once and shared by the SQL of every event. All statements run in a fixed order
 * on one big-data statement, which is closed at the end.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础宽表
 * useractive
 * addcash
 * rolecreate
 * roleactive
 * currency
 *
 */
public class EventWideTable extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Runs the five event loads in sequence on one statement. A failing statement throws and stops
     * the later events, so partitions for earlier events stay written while later ones keep their
     * old contents. The day string is placed directly into the SQL text, so it must already be in
     * the form the dt partitions use.
     */
    @Override
    public void selectAndInsertMysql(String day, String uuidStr, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[]{day, uuidStr, tz});

        TimeUtil tu = new TimeUtil();
        Statement s = null;
        try {
            String dtFilter ;

            // In multi-timezone mode, rows are read from the three dt partitions around day and
            // then cut to the local calendar day of tz by eventtime. This catches events logged
            // under a neighbouring dt that still fall on day in tz; both bounds are inclusive.
            if(is_multi_timezone.equals("true")){
                String preDay = DateUtil.getFewDaysAgoString(day, -1);
                String nextDay = DateUtil.getFewDaysAgoString(day, 1);
                long dayBegin = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
                long dayEnd = TimeUtil.strToTimestamp(day + " 23:59:59", tz);

                dtFilter = " dt >= '" + preDay + "' and dt <= '" + nextDay + "' and eventtime >= " + dayBegin + " and eventtime <= " + dayEnd + " ";
            }
            else{
                // Otherwise the dt partition alone defines the day, and eventtime is not checked.
                dtFilter = " dt = '" + day + "' ";
            }

            String userTagSelect;
            String userTagJoin;
            //是否需要处理玩家标签
            if(ifornot_country.equals("true")){
                // Country tags come from the tag and devicetag tables over every dt from mOpenDate
                // through day, falling back to 'nation' when no tag row matches. Each matching tag
                // row for an id joins separately, so several rows for the same id in that range
                // give several output rows.
                userTagSelect = " ifnull(b.tagvalue, 'nation') as usertagvalue, ifnull(c.tagvalue, 'nation') as devicetagvalue ";
                userTagJoin = " left join (select id,tagvalue from htglobal226_parquet.tag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.userid = b.id " +
                        "left join (select id,tagvalue from htglobal226_parquet.devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as c on a.deviceid = c.id";
            }else{
                // Without tags, both country columns hold the constant 'nation' and no join is
                // added, so the select list keeps the same width.
                userTagSelect = " 'nation' as usertagvalue, 'nation' as devicetagvalue ";
                userTagJoin = "";
            }

            // One statement carries every insert below, so each insert runs only after the one
            // before it has returned.
            s = getBigDataStatement(uuidStr);

            String eventName = "useractive";
            // Replaces the day's useractive partition with the rows held under dt '1970-01-01'.
            // Because of this, the insert into that follows adds to that base instead of to rows
            // left by an earlier run of the same day.
            s.execute("insert overwrite table eventwidetable partition (dt = '" + day + "',eventname = '" + eventName + "') " +
                    " select logtime, eventtime, serverid, platform, channel, userid, deviceid, " +
                    "usercountry, devicecountry, roleid, rolename, rolelevel, viplevel, fightvalue, playtime, cashadd, addtype, " +
                    "thirdpay_channel, currencytype, reason, param, changenum, leftnum, count " +
                    "from eventwidetable " +
                    "where dt = '" + "1970-01-01" + "' and eventname = '" + eventName + "'");

            // Unions heartbeat, login and logout rows, then groups them per server, platform,
            // channel, device and user. Only logout rows carry playtime, so a login plus a logout
            // of 120 become one row with playtime 120 and the earliest logtime and eventtime of
            // the three sources. The tag columns fill usercountry and devicecountry.
            s.execute("insert into table eventwidetable (dt, eventname, logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, usercountry, devicecountry, playtime) " +
                    " select '" + day + "', '" + eventName + "', logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, " + userTagSelect + ", playtime" +
                    " from (select min(logtime) as logtime, min(eventtime) as eventtime, serverid, platform, channel, deviceid, userid, sum(playtime) as playtime from " +
                    " (select logtime, eventtime, serverid, platform, channel, deviceid, userid, 0 as playtime" +
                    " from htglobal226_parquet.userheartbeat where " + dtFilter +
                    " union all select logtime, eventtime, serverid, platform, channel, deviceid, userid, 0 as playtime" +
                    " from htglobal226_parquet.userlogin where " + dtFilter +
                    " union all select logtime, eventtime, serverid, platform, channel, deviceid, userid, playtime" +
                    " from htglobal226_parquet.userlogout where " + dtFilter +
                    " ) as A" +
                    " group by serverid, platform, channel, deviceid, userid)a " + userTagJoin);

            eventName = "addcash";
            // Same partition reset as for useractive, applied to the addcash partition.
            s.execute("insert overwrite table eventwidetable partition (dt = '" + day + "',eventname = '" + eventName + "') " +
                    " select logtime, eventtime, serverid, platform, channel, userid, deviceid, " +
                    "usercountry, devicecountry, roleid, rolename, rolelevel, viplevel, fightvalue, playtime, cashadd, addtype, " +
                    "thirdpay_channel, currencytype, reason, param, changenum, leftnum, count " +
                    "from eventwidetable " +
                    "where dt = '" + "1970-01-01" + "' and eventname = '" + eventName + "'");
            // Sums cashadd per user, role, addtype and thirdpay_channel, then casts the sum to
            // int. For example, two payments of 30 and 70 for the same key become a single row
            // with cashadd 100.
            s.execute("insert into table eventwidetable (dt, eventname, logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, roleid, addtype, thirdpay_channel, cashadd) " +
                    " select '" + day + "', '" + eventName + "', logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, roleid, addtype, thirdpay_channel, cast(cashadd as int)" +
                    " from (select serverid, platform, channel, deviceid, userid, roleid, addtype, thirdpay_channel, min(logtime) as logtime, min(eventtime) as eventtime, sum(cashadd) as cashadd from " +
                    "htglobal226_parquet.addcash where " + dtFilter +
                    " group by serverid, platform, channel, deviceid, userid, roleid, addtype, thirdpay_channel)a ");

            eventName = "rolecreate";
            s.execute("insert overwrite table eventwidetable partition (dt = '" + day + "',eventname = '" + eventName + "') " +
                    " select logtime, eventtime, serverid, platform, channel, userid, deviceid, " +
                    "usercountry, devicecountry, roleid, rolename, rolelevel, viplevel, fightvalue, playtime, cashadd, addtype, " +
                    "thirdpay_channel, currencytype, reason, param, changenum, leftnum, count " +
                    "from eventwidetable " +
                    "where dt = '" + "1970-01-01" + "' and eventname = '" + eventName + "'");
            // Role creations are copied one for one, with no grouping, so every source row becomes
            // its own wide-table row.
            s.execute("insert into table eventwidetable (dt, eventname, logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, roleid, rolename) " +
                    " select '" + day + "', '" + eventName + "', logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, roleid, rolename" +
                    " from htglobal226_parquet.rolecreate where " + dtFilter + "");

            eventName = "roleactive";
            s.execute("insert overwrite table eventwidetable partition (dt = '" + day + "',eventname = '" + eventName + "') " +
                    " select logtime, eventtime, serverid, platform, channel, userid, deviceid, " +
                    "usercountry, devicecountry, roleid, rolename, rolelevel, viplevel, fightvalue, playtime, cashadd, addtype, " +
                    "thirdpay_channel, currencytype, reason, param, changenum, leftnum, count " +
                    "from eventwidetable " +
                    "where dt = '" + "1970-01-01" + "' and eventname = '" + eventName + "'");
            // Works like useractive, but per role: rolelogin and rolelogout replace the user-level
            // login tables. rolename is taken from that day's totalrolename partition, or
            // 'unknown' if none is found. rolelevel, viplevel and fightvalue are taken from that
            // day's roleinfo partition, each defaulting to 0.
            s.execute("insert into table eventwidetable (dt, eventname, logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, roleid, rolename, rolelevel, viplevel, fightvalue, playtime) " +
                    " select '" + day + "', '" + eventName + "', logtime, eventtime, serverid, platform, channel, " +
                    "a.userid, a.deviceid, a.roleid, ifnull(b.rolename, 'unknown'), ifnull(c.rolelevel, 0), " +
                    "ifnull(c.viplevel, 0), ifnull(c.fightvalue, 0), playtime" +
                    " from (select serverid, platform, channel, deviceid, userid, roleid, min(logtime) as logtime, min(eventtime) as eventtime, sum(playtime) as playtime from " +
                    " (select logtime, eventtime, serverid, platform, channel, deviceid, userid, roleid, 0 as playtime " +
                    "from htglobal226_parquet.userheartbeat where " + dtFilter +
                    " union all select logtime, eventtime, serverid, platform, channel, deviceid, userid, roleid, 0 as playtime " +
                    "from htglobal226_parquet.rolelogin where " + dtFilter +
                    " union all select logtime, eventtime, serverid, platform, channel, deviceid, userid, roleid, playtime " +
                    "from htglobal226_parquet.rolelogout where " + dtFilter +
                    " ) as A " +
                    "group by serverid, platform, channel, deviceid, userid, roleid)a " +
                    "left join htglobal226_parquet.totalrolename b on a.roleid = b.roleid and b.dt = '" + day + "' " +
                    "left join htglobal226_parquet.roleinfo c on a.roleid = c.roleid and c.dt = '" + day + "'");


            eventName = "currency";
            s.execute("insert overwrite table eventwidetable partition (dt = '" + day + "',eventname = '" + eventName + "') " +
                    " select logtime, eventtime, serverid, platform, channel, userid, deviceid, " +
                    "usercountry, devicecountry, roleid, rolename, rolelevel, viplevel, fightvalue, playtime, cashadd, addtype, " +
                    "thirdpay_channel, currencytype, reason, param, changenum, leftnum, count " +
                    "from eventwidetable " +
                    "where dt = '" + "1970-01-01" + "' and eventname = '" + eventName + "'");
            // Groups currency rows per role, currency, reason and param: changenum and count are
            // summed, and logtime and eventtime take the latest value. leftnum is the value from
            // the row with the largest eventtime for the same key, found with first_value ordered
            // by eventtime descending and collapsed by distinct. A key with a null column never
            // matches in the equality join, so it gets leftnum 0.
            s.execute("insert into table eventwidetable (dt, eventname, logtime, eventtime, serverid, platform, channel, " +
                    "userid, deviceid, roleid, currencytype, reason, param, changenum, count, leftnum) " +
                    " select '" + day + "', '" + eventName + "', " +
                    "a.logtime, a.eventtime, a.serverid, a.platform, a.channel, a.userid, a.deviceid, a.roleid, a.currencytype, a.reason, " +
                    "cast(a.param as int), a.changenum, cast(a.counts as int), ifnull(b.leftnum, 0) as leftnum from " +
                    "(select serverid, platform, channel, deviceid, userid, roleid, currencytype, reason, param, max(logtime) as logtime, " +
                    "max(eventtime) as eventtime, sum(changenum) as changenum, sum(count) as " +
                    " counts from " +
                    "htglobal226_parquet.currency where " + dtFilter +
                    " group by serverid, platform, channel, deviceid, userid, roleid, currencytype, reason, param)a " +
                    "left join " +
                    "(select distinct serverid, platform, channel, deviceid, userid, roleid, currencytype, reason, param, leftnum from " +
                    " (select serverid, platform, channel, deviceid, userid, roleid, currencytype, reason, param, first_value(leftnum) over(partition by serverid, platform, channel, deviceid, userid, roleid, currencytype, reason, param order by eventtime desc) as leftnum" +
                    " from " +
                    "htglobal226_parquet.currency where " + dtFilter +
                    ")a)b " +
                    "on a.serverid = b.serverid and a.platform = b.platform and a.channel = b.channel " +
                    "and a.deviceid = b.deviceid and a.userid = b.userid and a.roleid = b.roleid " +
                    "and a.currencytype = b.currencytype and a.reason = b.reason and a.param = b.param");


            LOGGER.info("end, useTime={}", tu.getTimeAndReset());

        } finally {
            // Runs whether or not a statement failed, so the statement is handed back even after
            // an exception.
            this.closeAllConnection(s);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statement id and timezone) and only when
     * DateUtil.getDay accepts the day. Otherwise it returns without any message.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            java.util.Date dayStr = DateUtil.getDay(args[0]);
            if (dayStr != null) {
                EventWideTable r = new EventWideTable();
                r.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
