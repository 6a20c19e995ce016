/*
 * Counts and totals the day's cash additions per platform, addtype and individual cashadd amount.
 * It rewrites the day's platform rows in total_cash through one delete-then-insert batch. The
 * total comes from one of two queries, chosen by the inherited ifornot_hshk flag.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalCash extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String tableType) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, tableType);
        TimeUtil totalTime = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = getBigDataStatement(tableType);
            String sql;
            // When ifornot_hshk is "1", rows whose productid contains "hk" contribute cashadd *
            // 3.9 and the sum is rounded. Example: two additions of 10, one of them an hk product,
            // give round(39 + 10) = 49. Otherwise the plain sum is used.
            if (ifornot_hshk.equals("1")) {
                sql = "select platform, addtype,cashadd,count(1),round(sum(if(productid like '%hk%', cashadd * 3.9, cashadd))) from addcash where dt = '" + day + "' group by addtype,cashadd,platform";

            } else {
                // Because cashadd is part of the grouping, each result row covers one amount:
                // count(1) is how many additions had that amount, and the sum is their total.
                sql = "select platform,addtype,cashadd,count(1),sum(cashadd) from addcash where dt = '" + day + "' group by addtype,cashadd,platform";

            }
            rs = st.executeQuery(sql);

            ps = getMysqlStatement("insert into total_cash (day,platformid,addtype,cash,cashcount,total_cash) values (?,?,?,?,?,?)");
            // The delete is queued before the inserts, so rerunning a day replaces its platform
            // rows instead of duplicating them.
            ps.addBatch("delete from total_cash where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0'");

            Timestamp recordDate = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, recordDate);
                ps.setString(2, rs.getString(1));
                ps.setString(3, rs.getString(2));
                // The amount and the count are read as ints, and the total as a long.
                ps.setInt(4, rs.getInt(3));
                ps.setInt(5, rs.getInt(4));
                ps.setLong(6, rs.getLong(5));
                ps.addBatch();
            }

            ps.executeBatch();
            // Commits the delete and the inserts together on ps's connection when auto-commit is
            // off.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", totalTime.getTimeAndReset());
        } finally {
            closeAllConnection(ps, st, rs);
        }
    }


    public static void main(String[] args) throws Exception {
        // Requires exactly two arguments, the first a parseable day; otherwise it returns without
        // doing anything.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new TotalCash().selectAndInsertMysql(args[0], args[1]);
    }
}
