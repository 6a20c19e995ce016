/*
 * Runs the platform-level set of five SQLBase tasks in list order with one shared day, statementId
 * and timezone. An optional fourth argument picks a single task by class name. The inherited
 * exceptionHandleMode chooses between stopping at the first failure and logging it and going on.
 */
package com.fennolor.bi.computev3.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.cover.platform.RealTimeAddCashUser;
import com.fennolor.bi.computev3.cover.platform.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.cover.platform.RealTimeDad;
import com.fennolor.bi.computev3.cover.platform.RealTimeDau;
import com.fennolor.bi.computev3.cover.platform.RealTimeDauTotalByHour;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerPlatform extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The entries are the platform package versions, created once at class load and reused; add
     * order is run order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUser());
            add(new RealTimeAddCashUserByHour());
            add(new RealTimeDau());
            add(new RealTimeDauTotalByHour());
            add(new RealTimeDad());
        }
    };

    //args 1:3 ： yyyy-MM-dd statementId timezone
    //args 1:4 ： yyyy-MM-dd statementId timezone className
    public static void main(String[] args) throws Exception {
        // A missing args array, fewer than three values or an unparseable day throws
        // ParamException.
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timer = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // "RealTimeDad" selects only RealTimeDad, since the fully qualified name must end in
            // ".RealTimeDad".
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timer.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // Under THROW the exception leaves main and later tasks are skipped; otherwise the
                // loop goes on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
