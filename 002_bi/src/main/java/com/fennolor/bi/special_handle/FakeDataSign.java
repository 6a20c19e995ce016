/*
 * Keeps a per-role sign count in fake_data_sign_kudu. A role counts as signed on day when it has a
 * rewardgroup row that day whose reward_id also appears in rewardgroupdt that day. Known roles are
 * rewritten with signnum plus one, then unknown roles are added with signnum 1. For those, userid
 * comes from rolecreate since mOpenDate, and openid is the first '$' part of that userid.
 */
package com.fennolor.bi.special_handle;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeDataSign extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        Statement stmt1 = null, stmt2 = null;
        ResultSet rs = null;
        try {

            // The increment must run before the insert; in the opposite order, a role added today
            // would be matched again and counted twice in the same run. A signed role with no
            // rolecreate row since mOpenDate gets no record. The increment reads every row of
            // fake_data_sign_kudu regardless of dt.
            stmt1 = getBigDataStatement("3");

            // The same subquery text is spliced into both upserts, so both steps work on the same
            // set of signed roles.
            String dtNewRoleSql = "select distinct a.roleid from (select distinct roleid, reward_id from rewardgroup where dt = \'" + day + "\')a " +
                    "inner join (select reward_id from rewardgroupdt where dt = \'" + day + "\')b on a.reward_id = b.reward_id";

            // 已记录的角色，签到次数加1
            stmt1.execute("upsert into fake_data_sign_kudu " +
                    "(dt, openid, userid, roleid, signnum) " +
                    "select distinct \'" + day + "\', cast(split_part(b.userid, '$', 1) as bigint) as openid, b.userid, b.roleid, cast((1 + b.signnum) as int) " +
                    "from (" + dtNewRoleSql + ")a " +
                    "inner join (select * from fake_data_sign_kudu)b on a.roleid = b.roleid"
            );

            // 未记录的角色，新增签到次数为1的记录
            stmt1.execute("upsert into fake_data_sign_kudu " +
                    "(dt, openid, userid, roleid, signnum) " +
                    "select distinct \'" + day + "\', cast(split_part(c.userid, '$', 1) as bigint) as openid, c.userid, c.roleid, 1 from " +
                    "(select a.roleid from (" + dtNewRoleSql + ")a " +
                    "left join (select roleid from fake_data_sign_kudu)b on a.roleid = b.roleid where b.roleid is null)a " +
                    "inner join (select distinct userid, roleid from rolecreate where dt >= \'" + mOpenDate + "\')c on a.roleid = c.roleid"
            );

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(stmt2, stmt1, rs);
        }

    }

    /**
     * The job runs only with three arguments and a date that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
            {
                new FakeDataSign().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
