/*
 * Runs a fixed list of five SQLBase tasks from the all package in list order, each with the same
 * day, statementId and timezone. An optional fourth argument limits the run to the task whose
 * class name ends with it. The inherited exceptionHandleMode decides whether a failing task stops
 * the run or is logged and skipped.
 */
package com.fennolor.bi.computev3.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.cover.all.RealTimeAddCashUser;
import com.fennolor.bi.computev3.cover.all.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.cover.all.RealTimeDad;
import com.fennolor.bi.computev3.cover.all.RealTimeDau;
import com.fennolor.bi.computev3.cover.all.RealTimeDauTotalByHour;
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
 * 在平台、渠道、服 三个的基础上计算出全和
 */
public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Double-brace initialization fills the list once at class load; add order is run order, and
     * the same instances serve every run.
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
        // Fewer than three arguments or a day that DateUtil.getDay cannot parse throws
        // ParamException before any task runs.
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timer = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // Matching uses the fully qualified name, so "RealTimeDau" selects RealTimeDau but not
            // RealTimeDauTotalByHour; a name matching no task runs nothing.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timer.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // With THROW the first failure ends the loop; any other mode, including null, logs
                // and continues.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
