/*
 * Runs a fixed list of seventeen report tasks from the all package for one day, statement id and
 * timezone, one after another in list order. main checks the arguments and can narrow the run to a
 * single task by its simple class name. It times each task with one shared TimeUtil. A failing
 * task either aborts the whole run or is logged and passed over, depending on the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.compute_timezone.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeDau;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeDauTotalByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeSteplogreport;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.cover.all.RealTimeUserThirdLeft;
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
 * 任务管理器
 *
 */
public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

//    装入任务类的列表
    private static List<SQLBase> taskList = new ArrayList<SQLBase>(){{
        // Double-brace initialization fills an anonymous ArrayList subclass once, when the class
        // loads. The order of these adds is the order in which the tasks run.
        add(new RealTimeAddCashUser());
        add(new RealTimeAddCashUserByHour());
        add(new RealTimeCashAdd());
        add(new RealTimeCashAddByHour());
        add(new RealTimeDau());
        add(new RealTimeDauTotalByHour());
        add(new RealTimeNewUser());
        add(new RealTimeNewUserAddCashUserByHour());
        add(new RealTimeNewUserByHour());
        add(new RealTimeNewUserCashAddByHour());
        add(new RealTimeOnlineNumByQuantum());
        add(new RealTimeSteplogreport());
        add(new RealTimeNewDevice());
        add(new RealTimeUserSecondLeftByHour());
        add(new RealTimeNewUserRolecreateByHour());
        add(new RealTimeUserSecondLeft());
        add(new RealTimeUserThirdLeft());

    }};

    public static void main(String[] args) throws Exception {

        // Arguments are day, statementId, timezone and an optional task name. Fewer than three, or
        // a day DateUtil cannot parse, ends the run with ParamException before any task starts.
        if(null == args || args.length < 3 || null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // The filter applies only with exactly four arguments; with five or more, every task
            // runs. Matching on "." plus the name means "RealTimeDau" selects RealTimeDau but not
            // RealTimeDauTotalByHour.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // getTimeAndReset is reached only after a success. A logged time therefore covers
                // everything since the previous successful task, or since the start, including any
                // skipped or failed tasks in between.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // In THROW mode the exception propagates and the later tasks in the list do not
                // run; any other mode logs the failure and moves on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
