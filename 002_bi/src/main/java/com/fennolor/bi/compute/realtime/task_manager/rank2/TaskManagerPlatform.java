/*
 * Executes three hourly payment jobs from the platform package for a given day and statement id.
 * main rejects bad arguments and may keep only the job whose simple class name equals a third
 * argument. It runs the rest one after another through selectAndInsertMysql, and either aborts or
 * logs on failure according to the inherited exceptionHandleMode.
 */
package com.fennolor.bi.compute.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime.platform.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute.realtime.platform.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute.realtime.platform.RealTimeNewUserCashAddByHour;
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

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * List order is execution order. The anonymous subclass is filled once at class load.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{


        //================================实时平台2级===================================================
        //当日平台付费金额排行
        add(new RealTimeAddCashUserByHour());

        //新用户付费用户数--平台
        add(new RealTimeNewUserAddCashUserByHour());

        //新用户付费金额--平台
        add(new RealTimeNewUserCashAddByHour());
//        ================================实时平台2级 END===================================================


    }};

    public static void main(String[] args) throws Exception {

        // args[0] must be a day that DateUtil.getDay accepts, and args[1] the statement id.
        // Otherwise nothing runs.
        if(null == args || args.length < 2 ||  null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // The dot prefix keeps partial names from matching. "NewUserCashAddByHour" selects no
            // job, because the full name ends in "RealTimeNewUserCashAddByHour" with no dot before
            // "New".
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try{
                task.selectAndInsertMysql(args[0],args[1]);

                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(),args[0],args[1]);

            }catch (Exception e){
                // Rethrowing here skips the remaining jobs for this run.
                if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }

}
