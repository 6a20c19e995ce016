/*
 * Loops over the eight platform tasks in taskList, calling selectAndInsertMysql on each with
 * args[0], args[1] and args[2]. Validation happens once before the loop, and a fourth argument
 * names a single task to run. A failure either rethrows or is logged, according to the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeDau;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeSteplogreport;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 第一层计算 维度：平台
 *
 */
public class TaskManagerPlatform extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new RealTimeAddCashUser());
        add(new RealTimeCashAdd());
        add(new RealTimeDau());
        add(new RealTimeNewDevice());
        add(new RealTimeNewUser());
        add(new RealTimeSteplogreport());
        add(new RealTimeOnlineNumByQuantum());
        add(new RealTimeNewUserRolecreateByHour());
    }};


    public static void main(String[] args) throws Exception {
        // The null check on DateUtil.getDay(args[0]) is the only check on argument content.
        // args[1] and args[2] pass through unchecked.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            if (args.length == 4) {
                // getName gives the package-qualified name, so the leading dot makes args[3] match
                // a whole simple name. "RealTimeDau" runs one task, and "Dau" runs none.
                if (!sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                // This line is reached only after selectAndInsertMysql returns, so a failed task
                // produces the error line below instead of a timing line.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                // Reached only outside THROW mode. It logs the full args array with the stack
                // trace, then the loop continues to the next task.
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
