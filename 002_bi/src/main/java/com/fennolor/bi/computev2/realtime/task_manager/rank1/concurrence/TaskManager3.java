/*
 * Runs RealTimeOnlineNumByQuantum at four levels, RealTimeSteplogreport at three, and then one
 * aggregate TotalUserCreateKudu job, in that order, for a single day. Argument validation,
 * fourth-argument name filtering and failure handling are the same as in the other managers in
 * this package.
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

public class TaskManager3 extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * RealTimeSteplogreport has no server variant in this list, so filtering on that name runs
     * three jobs, and filtering on TotalUserCreateKudu runs exactly one.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {

        {
            add(new com.fennolor.bi.computev2.realtime.all.RealTimeOnlineNumByQuantum());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeOnlineNumByQuantum());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeOnlineNumByQuantum());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeOnlineNumByQuantum());

            add(new com.fennolor.bi.computev2.realtime.all.RealTimeSteplogreport());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeSteplogreport());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeSteplogreport());

            add(new com.fennolor.bi.computev2.realtime.aggregate.TotalUserCreateKudu());

        }
    };

    public static void main(String[] args) throws Exception {

        // A missing day, statement id or timezone argument, or a day DateUtil.getDay rejects, ends
        // the run with ParamException before the list is touched.
        if(args.length < 3 || DateUtil.getDay(args[0]) == null){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil tu = new TimeUtil();

        for (SQLBase sqlBase : taskList) {
            // A fourth argument that matches no simple class name skips every job, and main then
            // returns normally with only "skip!" lines logged.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",sqlBase.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // When the mode is not THROW, a failure in one job does not stop the later ones,
                // including the aggregate job at the end of the list.
                if ( ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName()+" failed, args="+ Arrays.toString(args),e);
                }
            }
        }
    }
}
