/*
 * Computes per-day advertising statistics for each 15-minute slot and spread URL, and rewrites
 * them into td_adv_statistics. selectAndInsertMysql builds one read query in which four subqueries
 * are joined on (timeindex, spreadurl). The first subquery counts all events; the others count
 * devices seen in step logs, new devices and users, and paying new users with their payment sum. A
 * delete of the day's rows is queued ahead of one insert per result row, then the batch is
 * executed and committed. The inherited mtime map turns each slot index into the slot's start and
 * end strings.
 */
package com.fennolor.bi.compute_timezone.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告Tendingevent 统计结果
 */
public class RealTimeAdvCalculate extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "td_adv_statistics";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {

        LOGGER.info("start, day={}, statementId={}", day, statementId);

        TimeUtil tu = new TimeUtil();
        PreparedStatement mysql_ps = null;
        PreparedStatement mysql_ps_read = null;
        ResultSet mysql_rs = null;
        // The SQL compares logday with this unquoted, so a day in yyyy-MM-dd form becomes the
        // number yyyyMMdd.
        String logday = day.replaceAll("-", "");
        // Start of the day in epoch seconds, as returned by DateUtil.getDay. It is the origin for
        // every slot index in the query below.
        long begTime = DateUtil.getDay(day).getTime()/1000;

        try {
            StringBuilder sb = new StringBuilder();
            // Subquery a drives the result, so only slot and URL pairs with at least one event are
            // returned. ifnull turns pairs missing from the joined subqueries into 0, and the
            // payment sum in cents is divided by 100.
            sb.append("select   a.timeindex,a.spreadurl,ifnull(a.te,0)tdactivate ,ifnull(e.cam,0)newactive , ");
            sb.append("ifnull(c.cm,0)newmac , ifnull(c.cu,0)newuser , ifnull(d.cu,0)payuser , ifnull(d.sa,0)/100 paymoney from ( ");
            sb.append("select timeindex ,spreadurl,count(1)te  from ( ");
            // A slot is 900 seconds. For example, an event 4200 seconds after begTime gets
            // floor(4200/900) = 4, the fifth quarter hour of the day.
            sb.append("select floor((unix_timestamp(t.logtime)- "+begTime+")/900) as timeindex, ");
            sb.append("spreadurl ");
            sb.append("from realtime_tdevent t ");
            sb.append("where logday = "+logday+" ");
            sb.append("and spreadurl !='') as tdevent ");
            sb.append("group by timeindex , spreadurl)a ");

            sb.append("left join ( ");
            // Grouping by device first means each device counts once per slot and URL. The inner
            // join keeps only devices that also appear in realtime_steplogreport that day.
            sb.append("select timeindex, spreadurl, count(distinct tmp_tdevent.deviceid)cam from  (select timeindex , spreadurl , deviceid from ( ");
            sb.append("select floor((unix_timestamp(t.logtime)- "+begTime+")/900) as timeindex, ");
            sb.append("spreadurl,deviceid ");
            sb.append("from realtime_tdevent t ");
            sb.append("where  logday = "+logday+" ");
            sb.append("and spreadurl !='') as tdevent ");
            sb.append("group by timeindex , spreadurl , deviceid)as tmp_tdevent ");
            sb.append("inner join ( ");
            sb.append("select distinct(deviceid)deviceid  from realtime_steplogreport ");
            sb.append("where logday = "+logday+" and deviceid != '00000000-0000-0000-0000-000000000000')b ");
            sb.append("on tmp_tdevent.deviceid = b.deviceid group by timeindex, spreadurl ");
            sb.append(")e ");
            sb.append("on a.timeindex = e.timeindex and a.spreadurl = e.spreadurl ");

            sb.append("left join( ");
            sb.append("select timeindex, spreadurl, count(distinct tmp_tdevent.deviceid)cm, count(distinct b.userid)cu from ( ");
            sb.append("select timeindex , spreadurl , deviceid from ( ");
            sb.append("select floor((unix_timestamp(t.logtime)- "+begTime+")/900) as timeindex, ");
            sb.append("spreadurl,deviceid ");
            sb.append("from realtime_tdevent t ");
            sb.append("where  logday = "+logday+" ");
            sb.append("and spreadurl !='') as tdevent ");
            sb.append("group by timeindex , spreadurl , deviceid)as tmp_tdevent ");
            sb.append("inner join ( ");
            sb.append("select distinct userid , deviceid from realtime_activeuser ");
            sb.append("where logday = "+logday+" and deviceid != '00000000-0000-0000-0000-000000000000')b ");

            sb.append("on tmp_tdevent.deviceid = b.deviceid ");
            // The left join with "c.userid is null" keeps only users with no totalusercreate row
            // dated before the day. Those users are counted as new, together with their devices.
            sb.append("left join  totalusercreate c on b.userid = c.userid and c.createday < '"+day+"'  ");
            sb.append("where  c.userid is null  ");
            sb.append(" group by timeindex, spreadurl ");
            sb.append(")c ");
            sb.append("on a.timeindex = c.timeindex and a.spreadurl = c.spreadurl ");


            sb.append("left join ( ");
            // Uses the same new-user test as subquery c, but over realtime_addcash, where cashadd
            // is first summed per device and user.
            sb.append("select timeindex, spreadurl,count(distinct b.userid)cu, sum(totalpay)sa from ( ");
            sb.append("select timeindex , spreadurl , deviceid from ( ");
            sb.append("select floor((unix_timestamp(t.logtime)- "+begTime+")/900) as timeindex, ");
            sb.append("spreadurl,deviceid ");
            sb.append("from realtime_tdevent t ");
            sb.append("where  logday = "+logday+" ");
            sb.append("and spreadurl !='') as tdevent ");
            sb.append("group by timeindex , spreadurl , deviceid)as tmp_tdevent ");
            sb.append("inner join ( ");
            sb.append("select deviceid ,userid, sum(cashadd)totalpay from ");
            sb.append("realtime_addcash where logday = "+logday+" and deviceid != '00000000-0000-0000-0000-000000000000' group by deviceid,userid)b ");

            sb.append("on tmp_tdevent.deviceid = b.deviceid ");
            sb.append("left join  totalusercreate c on b.userid = c.userid and c.createday < '"+day+"'  ");
            sb.append("where  c.userid is null  ");
            sb.append(" group by timeindex, spreadurl  ");
            sb.append(")d ");
            sb.append("on a.timeindex = d.timeindex and a.spreadurl = d.spreadurl  ");

            mysql_ps = getMysqlStatement("insert into td_adv_statistics values (?,?,?,?,?,?,?,?,?,?,?)");
            // The delete is queued before any insert, so executeBatch clears the day's old rows
            // before writing. Running a day again replaces its rows instead of adding to them.
            mysql_ps.addBatch("delete from " + TABLE + " where logday = '" + day + "' ");

            // mtime is loaded lazily on first use and reused while it stays non-empty.
            if(mtime==null||mtime.size()==0){
                mtime = DateUtil.getTimeMap();
            }
            mysql_ps_read = getMysqlReadStatement(sb.toString());
            mysql_rs = mysql_ps_read.executeQuery();

            while (mysql_rs.next()) {
                mysql_ps.setString(1, day);
                // The slot index is the mtime key, and its value is split on "~" into the slot's
                // start and end. An index that is missing from the map gives null here, and the
                // split then throws.
                String[] array = mtime.get(mysql_rs.getInt(1)).split("~");
                mysql_ps.setString(2, array[0]);
                mysql_ps.setString(3, array[1]);
                mysql_ps.setString(4, mysql_rs.getString(2));
                // Column 5 is always written as 0; the remaining columns take the eight query
                // fields in order.
                mysql_ps.setInt(5, 0);
                mysql_ps.setInt(6, mysql_rs.getInt(3));
                mysql_ps.setInt(7, mysql_rs.getInt(4));
                mysql_ps.setInt(8, mysql_rs.getInt(5));
                mysql_ps.setInt(9, mysql_rs.getInt(6));
                mysql_ps.setInt(10, mysql_rs.getInt(7));
                mysql_ps.setInt(11, mysql_rs.getInt(8));
                mysql_ps.addBatch();
            }

            mysql_ps.executeBatch();
            mysql_ps.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            // Runs even when the query or the batch fails, closing both statements and the result
            // set.
            closeAllConnection(mysql_ps_read, mysql_ps, mysql_rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Without exactly two arguments and a parseable day, main returns without doing anything.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealTimeAdvCalculate job = new RealTimeAdvCalculate();
            job.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
