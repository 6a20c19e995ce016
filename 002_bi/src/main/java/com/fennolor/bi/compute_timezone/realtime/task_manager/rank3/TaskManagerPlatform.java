/*
 * Runs the seven platform retention tasks, user and device, one by one for one day, statement id
 * and time zone from the command line. main throws ParamException on bad arguments, then passes
 * the same three values to each task's selectAndInsertMysql. An optional fourth argument picks a
 * single task. The exceptionHandleMode field from TaskMangerBase chooses between aborting and
 * logging on failure.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeMacSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeMacSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeMacThirdLeft;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeUserSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeUserThirdLeft;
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
    private static final Logger LOGGER= LoggerFactory.getLogger("manager");

    /**
     * 待执行的任务统一加入队列  注意先后顺序
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
 //登录平台二次留存
            add(new RealTimeUserSecondLeft());
//登录平台二次留存按小时
            add(new RealTimeUserSecondLeftByHour());
// 登录平台7留
            add(new RealTimeUserSevenLeft());
//登录平台 3留
            add(new RealTimeUserThirdLeft());
//登录平台 设备二次留存
            add(new RealTimeMacSecondLeft());
//登录平台 设备3留
            add(new RealTimeMacThirdLeft());
//登录平台 设备7留
            add(new RealTimeMacSevenLeft());
        }
    };

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments, or a day that DateUtil.getDay returns null for, stops the
        // run before any task starts.
        if (args.length < 3  || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            if(args.length == 4 &&  !task.getClass().getName().endsWith("."  + args[3])){
                LOGGER.info(task.getClass().getCanonicalName() +  " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // The timer is reset only on this success path, so time spent in a task that
                // failed and was logged is counted in the next task's useTime.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            }catch (Exception e){
                // THROW rethrows and leaves the remaining tasks unrun; any other value, null
                // included, only logs the failure with the full argument array and moves on.
                if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                }else {
                    LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
