/*
 * Runs twelve real-time jobs in list order for one day: RealTimeNewUser, RealTimeDad and
 * RealTimeCashAdd, each at the all, platform, channel and server level. The same day, statement id
 * and timezone go to every job. Argument checks, name filtering and failure handling work exactly
 * as in TaskManager1, so only the job list differs.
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

public class TaskManager2 extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Entries are grouped in fours by job name, so a fourth-argument filter such as
     * "RealTimeCashAdd" runs one four-job group and skips the other eight entries.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {

        {
            add(new com.fennolor.bi.computev2.realtime.all.RealTimeNewUser());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeNewUser());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeNewUser());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeNewUser());

            add(new com.fennolor.bi.computev2.realtime.all.RealTimeDad());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeDad());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeDad());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeDad());

            add(new com.fennolor.bi.computev2.realtime.all.RealTimeCashAdd());
            add(new com.fennolor.bi.computev2.realtime.platform.RealTimeCashAdd());
            add(new com.fennolor.bi.computev2.realtime.channel.RealTimeCashAdd());
            add(new com.fennolor.bi.computev2.realtime.server.RealTimeCashAdd());

        }
    };

    public static void main(String[] args) throws Exception {

        if(args.length < 3 || DateUtil.getDay(args[0]) == null){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // A single timer serves the whole loop. getTimeAndReset is called only after a job
        // succeeds, never after a skipped job or a failure that is logged and ignored.
        TimeUtil tu = new TimeUtil();

        for (SQLBase sqlBase : taskList) {
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                // args[1] and args[2] are passed through unchecked; only args[0] was validated,
                // and the log line below labels the other two statementId and timezone.
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",sqlBase.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // exceptionHandleMode is inherited from TaskMangerBase. In THROW mode the first
                // failure propagates out of main and the remaining jobs never run; in any other
                // mode the error is logged with the full argument array and the loop continues.
                if ( ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName()+" failed, args="+ Arrays.toString(args),e);
                }
            }
        }
    }
}
