/*
 * Computes seven server-package figures, four User and three Mac jobs, for a single day and
 * statement id, calling selectAndInsertMysql on each in list order. After argument validation, an
 * optional third argument keeps only the job whose simple class name matches. Each success is
 * logged with the timer reading, and a failure is rethrown or logged depending on the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.compute.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime.server.RealTimeMacSecondLeft;
import com.fennolor.bi.compute.realtime.server.RealTimeMacSevenLeft;
import com.fennolor.bi.compute.realtime.server.RealTimeMacThirdLeft;
import com.fennolor.bi.compute.realtime.server.RealTimeUserSecondLeft;
import com.fennolor.bi.compute.realtime.server.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute.realtime.server.RealTimeUserSevenLeft;
import com.fennolor.bi.compute.realtime.server.RealTimeUserThirdLeft;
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

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Created once per class load. The list holds seven distinct instances, so each job runs at
     * most once per call.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        //================================实时服务器3级===================================================
//         服务器--新增用户次日留存
        add(new RealTimeUserSecondLeft());
        //服务器--实时新用户次日留存
        add(new RealTimeUserSecondLeftByHour());
        //服务器--新增用户7日留存
        add(new RealTimeUserSevenLeft());
        //服务器--新增用户3日留存
        add(new RealTimeUserThirdLeft());
        //服务器--活跃设备次日留存
        add(new RealTimeMacSecondLeft());
        //服务器--活跃设备3日留存
        add(new RealTimeMacThirdLeft());
        //服务器--活跃设备7日留存
        add(new RealTimeMacSevenLeft());
//        ================================实时服务器3级END===================================================


    }};

    public static void main(String[] args) throws Exception {

        // The checks run in this order so a null or short array is never indexed. A failure logs
        // and throws ParamException.
        if(null == args || args.length < 2 ||  null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // With exactly three arguments, "RealTimeMacSevenLeft" runs only the last job. A name
            // that matches none skips all seven.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try{
                task.selectAndInsertMysql(args[0],args[1]);

                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(),args[0],args[1]);

            }catch (Exception e){
                // THROW mode rethrows at once, so jobs after the failing one do not run.
                if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                }
                // Otherwise the failure is logged with the task name and all arguments, and the
                // loop moves on.
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }

}
