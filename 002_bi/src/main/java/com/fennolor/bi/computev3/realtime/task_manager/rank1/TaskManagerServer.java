/*
 * Runs eleven real-time jobs from the server package as one batch for a single day, driven by
 * command-line arguments. After validation, each job in taskList is called with the day, statement
 * id and timezone, and its elapsed time is logged. Failures either end the batch or are only
 * logged, depending on the inherited exceptionHandleMode. A fourth argument can restrict the run
 * to one job by class name.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.server.RealTimeAddCashDevice;
import com.fennolor.bi.computev3.realtime.server.RealTimeAddCashUser;
import com.fennolor.bi.computev3.realtime.server.RealTimeCashAdd;
import com.fennolor.bi.computev3.realtime.server.RealTimeDad;
import com.fennolor.bi.computev3.realtime.server.RealTimeDau;
import com.fennolor.bi.computev3.realtime.server.RealTimeDistinctNewUser;
import com.fennolor.bi.computev3.realtime.server.RealTimeFirstPayUser;
import com.fennolor.bi.computev3.realtime.server.RealTimeNewDevice;
import com.fennolor.bi.computev3.realtime.server.RealTimeNewUser;
import com.fennolor.bi.computev3.realtime.server.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.computev3.realtime.server.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  区服 数据化
 */
public class TaskManagerServer extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Order here is execution order; in THROW mode a failure in an early job, for example
     * RealTimeAddCashUser, stops every job after it.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUser());
            add(new RealTimeCashAdd());
            add(new RealTimeDau());
            add(new RealTimeDistinctNewUser());
            add(new RealTimeNewDevice());
            add(new RealTimeNewUser());
            add(new RealTimeOnlineNumByQuantum());
            add(new RealTimeNewUserRolecreateByHour());
            add(new RealTimeFirstPayUser());
            add(new RealTimeDad());
            add(new RealTimeAddCashDevice());
        }
    };

    public static void main(String[] args) throws Exception {
        // Only args[0] is validated, and the statement id and timezone are passed through as
        // given. Arguments beyond the fourth are never read, though their presence turns the
        // fourth-argument filter off.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase base : taskList) {
            // When filtering, each skipped job still leaves an info line, so the log names every
            // job the loop reached.
            if (args.length == 4 && !base.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(base.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                base.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", base.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode))
                    throw e;
                else
                    LOGGER.error(base.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }

}
