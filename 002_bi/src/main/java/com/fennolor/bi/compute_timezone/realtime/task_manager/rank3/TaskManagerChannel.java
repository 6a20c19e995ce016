/*
 * Runs the seven channel retention tasks, user and device, in list order for one day, statement id
 * and time zone read from the command line. main rejects bad arguments with a ParamException, then
 * calls selectAndInsertMysql on each task with the same three values. A fourth argument limits the
 * run to one task. The inherited exceptionHandleMode field decides whether a failing task aborts
 * the run or is logged so the next task still runs.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeMacSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeMacSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeMacThirdLeft;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeUserSevenLeft;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeUserThirdLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerChannel extends TaskMangerBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("manager");

    /**
     * 待执行的任务统一加入队列  注意先后顺序
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
//登录渠道二次留存
            add(new RealTimeUserSecondLeft());
//登录渠道二次留存按小时
            add(new RealTimeUserSecondLeftByHour());
//登录渠道7留
            add(new RealTimeUserSevenLeft());
//登录渠道 3留
            add(new RealTimeUserThirdLeft());
//登录渠道 设备二次留存
            add(new RealTimeMacSecondLeft());
//登录渠道 设备3留
            add(new RealTimeMacThirdLeft());
//登录渠道 设备7留
            add(new RealTimeMacSevenLeft());
        }
    };

    public static void main(String[] args) throws Exception {
        // Needs the day, statement id and time zone in args[0] to args[2]; a day for which
        // DateUtil.getDay returns null counts as bad input.
        if (args.length < 3  || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // When there are exactly four arguments, args[3] is matched against the class name
            // after its final dot: RealTimeMacThirdLeft picks only that task, while a name that
            // matches none skips all seven.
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
