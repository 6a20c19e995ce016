/*
 * Runs each first-layer task in taskList one after another, passing args[0], args[1] and args[2]
 * (logged as day, statementId and timezone) to selectAndInsertMysql. The arguments are checked
 * once up front, and an optional fourth argument limits the run to one task. The inherited
 * exceptionHandleMode decides whether a failure ends the whole run.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeDau;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeSteplogreport;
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
 * 第一层计算 维度：全部
 *
 */
public class TaskManagerAll extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Tasks run in list order. With eight entries, an unfiltered run makes up to eight
     * selectAndInsertMysql calls.
     */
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
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // The name filter applies only when exactly four arguments are passed. With a fifth
            // argument, no task is skipped by name.
            if (args.length == 4) {
                if (!sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                // getTimeAndReset is called only on the success path, after selectAndInsertMysql
                // returns.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // In THROW mode the first failure propagates out of main and the tasks after it
                // never run. Otherwise the error is logged with all arguments and the loop moves
                // on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
