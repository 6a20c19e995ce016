/*
 * Command-line entry point that checks its arguments, then runs each SQLBase task in taskList in
 * order by passing args[0], args[1] and args[2] to selectAndInsertMysql. An optional fourth
 * argument narrows the run to one task. The inherited exceptionHandleMode decides whether a
 * failing task ends the run or is logged and skipped.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.pre_once;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.aggregate.TotalMacCreate;
import com.fennolor.bi.compute_timezone.realtime.aggregate.TotalSteplogreport;
import com.fennolor.bi.compute_timezone.realtime.aggregate.TotalUserCreate;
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
 * 预计算的聚合计算，写入mysql
 *
 */
public class TaskManagerAggregate extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new TotalMacCreate());
        add(new TotalSteplogreport());
        add(new TotalUserCreate());
    }};


    public static void main(String[] args) throws Exception {
        // The run stops before any task starts if there are fewer than three arguments or
        // DateUtil.getDay returns null for the first one.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            if (args.length == 4) {
                // args[3] must match the whole simple class name. "TotalUserCreate" keeps only
                // that class, while a fragment such as "UserCreate" matches nothing, because a dot
                // must come right before it.
                if (!sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
