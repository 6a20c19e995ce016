/*
 * Runs a fixed, ordered list of real-time SQLBase jobs one after another for a single day, handing
 * each the same three command-line values through selectAndInsertMysql. main validates the
 * arguments and then walks taskList. An optional fourth argument keeps only the jobs whose simple
 * class name equals it. Each finished job's elapsed time is logged, and a failing job either
 * aborts the run or is logged and passed over, depending on the inherited exceptionHandleMode.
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

public class TaskManager1 extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Built once when the class loads, through an anonymous ArrayList subclass whose initializer
     * adds the jobs. List order is execution order, and the same instances are reused for every
     * run in this JVM.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {

        {
            add(new com.fennolor.bi.computev2.realtime.all.RealTimeDau());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeDau());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeDau());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeDau());

            add(new com.fennolor.bi.computev2.realtime.all.RealTimeAddCashUser());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeAddCashUser());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeAddCashUser());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeAddCashUser());

            add(new com.fennolor.bi.computev2.realtime.server.RealTimeDistinctNewUser());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeLTV());
        }
    };

    public static void main(String[] args) throws Exception {

        // At least three arguments are required, and the first must parse as a day through
        // DateUtil.getDay; otherwise main throws before any job runs.
        if(args.length < 3 || DateUtil.getDay(args[0]) == null){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil tu = new TimeUtil();

        for (SQLBase sqlBase : taskList) {
            // With exactly four arguments, the fourth selects jobs by simple class name.
            // "RealTimeDau" matches the all, platform, channel and server variants here, while
            // "Dau" matches nothing because a dot must come directly before it.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",sqlBase.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if ( ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName()+" failed, args="+ Arrays.toString(args),e);
                }
            }
        }
    }
}
