/*
 * Runs the seven overall retention tasks, user and device, one after another for one day,
 * statement id and time zone given on the command line. main checks the arguments, then hands the
 * same three values to each task's selectAndInsertMysql. A fourth argument narrows the run to one
 * task. The exceptionHandleMode field inherited from TaskMangerBase decides whether a failure
 * stops the run or is logged and passed over.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeMacSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeMacSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeMacThirdLeft;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeUserSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeUserThirdLeft;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("manager");

    /**
     * 待执行的任务统一加入队列  注意先后顺序
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
             //总的二次留存
            add(new RealTimeUserSecondLeft());
             //总的二次留存按小时
            add(new RealTimeUserSecondLeftByHour());
             //总的7留
            add(new RealTimeUserSevenLeft());
             // 总的3留
            add(new RealTimeUserThirdLeft());
             // 总的设备二次留存
            add(new RealTimeMacSecondLeft());
             // 总的设备3留
            add(new RealTimeMacThirdLeft());
             // 总的设备7留
            add(new RealTimeMacSevenLeft());
        }
    };

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments, or a day for which DateUtil.getDay returns null, the
        // run ends quietly and no task runs.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // With exactly four arguments, only the task whose class name ends in a dot plus
            // args[3] runs, so RealTimeUserSecondLeft does not also select
            // RealTimeUserSecondLeftByHour; any other count runs every task.
            if(args.length == 4 &&  !task.getClass().getName().endsWith("."  + args[3])){
                LOGGER.info(task.getClass().getCanonicalName() +  " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            }catch (Exception e){
                if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                }else {
                    LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
