/*
 * Runs the seven per-server retention tasks, user and device, sequentially for one day, statement
 * id and time zone taken from the command line. main throws ParamException on missing or
 * unparsable arguments, then calls selectAndInsertMysql on each task with the same three values. A
 * fourth argument restricts the run to the task with that simple class name. The inherited
 * exceptionHandleMode field sets whether an exception ends the run or is only logged.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeMacSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeMacSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeMacThirdLeft;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeUserSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeUserThirdLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerServer extends TaskMangerBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("manager");

    /**
     * 待执行的任务统一加入队列  注意先后顺序
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {

             // 分服的二次留存
            add(new RealTimeUserSecondLeft());
             //分服的二次留存按小时
            add(new RealTimeUserSecondLeftByHour());
             //分服的7留
            add(new RealTimeUserSevenLeft());
             //分服的3留
            add(new RealTimeUserThirdLeft());
             //分服的设备二次留存
            add(new RealTimeMacSecondLeft());
             //分服的设备3留
            add(new RealTimeMacThirdLeft());
             //分服的设备7留
            add(new RealTimeMacSevenLeft());
        }
    };

    public static void main(String[] args) throws Exception {
        // args[0] must be a day that DateUtil.getDay does not return null for; args[1] and args[2]
        // are passed through to every task unchecked.
        if (args.length < 3  || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // Only an argument count of exactly four enables the filter; for example, args[3] of
            // RealTimeUserSevenLeft runs that task alone and logs a skip for the other six.
            if(args.length == 4 &&  !task.getClass().getName().endsWith("."  + args[3])){
                LOGGER.info(task.getClass().getCanonicalName() +  " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            }catch (Exception e){
                // With THROW, the exception propagates out of main and later tasks do not run;
                // otherwise the failure is logged and the loop continues.
                if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                }else {
                    LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
