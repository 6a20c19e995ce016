/*
 * Runs seventeen real-time jobs in list order for one day, passing the validated day plus the
 * statement id and timezone arguments to each job's selectAndInsertMysql. RealTimeNewDevice,
 * RealTimeNewRole, RealTimeAddCashDevice and RealTimeNewUserRolecreateByHour each appear at the
 * all, platform, channel and server levels, and RealTimeFirstPayUser appears at server level only.
 * The loop, filter and error policy match the other managers in this package.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank1.concurrence;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager4 extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Seventeen entries: four groups of four plus the single server-level RealTimeFirstPayUser.
     * Filtering on "RealTimeFirstPayUser" therefore runs one job, and filtering on any other name
     * here runs four.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {

        {
            add(new com.fennolor.bi.computev2.realtime.all.RealTimeNewDevice());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeNewDevice());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeNewDevice());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeNewDevice());

            add(new com.fennolor.bi.computev2.realtime.all.RealTimeNewRole());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeNewRole());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeNewRole());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeNewRole());

            add(new com.fennolor.bi.computev2.realtime.server.RealTimeFirstPayUser());
            add(new com.fennolor.bi.computev2.realtime.all.RealTimeAddCashDevice());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeAddCashDevice());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeAddCashDevice());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeAddCashDevice());

            add(new com.fennolor.bi.computev2.realtime.all.RealTimeNewUserRolecreateByHour());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeNewUserRolecreateByHour());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeNewUserRolecreateByHour());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeNewUserRolecreateByHour());
        }
    };

    public static void main(String[] args) throws Exception {

        // args[0] must be a day DateUtil.getDay accepts. Anything it returns null for, or fewer
        // than three arguments, throws ParamException carrying the raw arguments.
        if(args.length < 3 || DateUtil.getDay(args[0]) == null){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil tu = new TimeUtil();

        for (SQLBase sqlBase : taskList) {
            // The filter applies only when the array length is exactly four. With three arguments
            // every job runs, and with five or more this test is false, so every job also runs.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                // Jobs run strictly one at a time on the calling thread, each waiting for the
                // previous selectAndInsertMysql call to return.
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",sqlBase.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // THROW mode rethrows the original exception and stops the loop. Any other mode
                // logs the class name and arguments and moves on, so the process can finish
                // normally after failures.
                if ( ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName()+" failed, args="+ Arrays.toString(args),e);
                }
            }
        }
    }
}
