/*
 * Entry point that runs the totals tasks for one day. It validates the arguments, then runs each
 * task in the fixed static list in order, handing it the day, statement id and timezone. After
 * each task succeeds it logs a useTime value read from the one shared TimeUtil.
 */
package com.fennolor.bi.computev3.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime_user_tag.all.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev3.realtime_user_tag.all.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev3.realtime_user_tag.all.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.all.RealTimeCountryDad;
import com.fennolor.bi.computev3.realtime_user_tag.all.RealTimeCountryDau;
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
 计算总数
 入口
 */
public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new RealTimeCountryAddCashUser());
        add(new RealTimeCountryAddCashUserByHour());
        add(new RealTimeCountryDau());
        add(new RealTimeCountryAddCashDevice());
        add(new RealTimeCountryDad());
    }};


    public static void main(String[] args) throws Exception {
        // At least three arguments are required, and DateUtil.getDay must not return null for the
        // first. Otherwise a ParamException carrying all arguments is thrown before any task runs.
        // Arguments after the third are not checked here.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil tu = new TimeUtil();
        for (SQLBase task : taskList) {
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // When the inherited mode matches THROW, the first failure ends main and later
                // tasks in the list never run. In any other mode the failure is logged with the
                // arguments and the loop moves on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
