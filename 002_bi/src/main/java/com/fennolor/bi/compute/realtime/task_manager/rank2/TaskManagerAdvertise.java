/*
 * Runs a fixed list of three SQLBase jobs for one day and statement id, calling
 * selectAndInsertMysql on each in list order. main checks the arguments, can narrow the run to one
 * job by simple class name, and times and logs each job that succeeds. A failing job either aborts
 * the run or is logged and passed over, depending on the inherited exceptionHandleMode.
 */
package com.fennolor.bi.compute.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime.advertise.RealtimeAddeviceidAggregate;
import com.fennolor.bi.compute.realtime.advertise.RealtimeAdvNewMac;
import com.fennolor.bi.compute.realtime.advertise.RealtimeAdvTrackerConfigAggregateNew;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAdvertise extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Built once at class load. List order is run order, and the same instances serve every call
     * of main.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        //每日多少新adviceid激活多少新设备
        add(new RealtimeAddeviceidAggregate());

        //最近七天每天激活使用多少新设备
        add(new RealtimeAdvNewMac());

        //每日多少新广告配置映射多少新设备
        add(new RealtimeAdvTrackerConfigAggregateNew());

    }};

    public static void main(String[] args) throws Exception {

        // Needs a day in args[0] that DateUtil.getDay can parse and a statement id in args[1].
        // Anything else is rejected before any job runs.
        if(null == args || args.length < 2 ||  null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // The leading dot makes args[2] match a whole simple name: "RealtimeAdvNewMac" selects
            // only that job, while "AdvNewMac" selects none. The filter applies only when exactly
            // three arguments are given.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try{
                task.selectAndInsertMysql(args[0],args[1]);

                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(),args[0],args[1]);

            }catch (Exception e){
                // In THROW mode the first failure ends main, and the remaining jobs do not run.
                if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }

}
