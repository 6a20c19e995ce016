/*
 * Runs one task class, named in full by the first argument, for the day, statement id and timezone
 * given as the next three arguments. The class is built with its no-argument constructor, and its
 * selectAndInsertMysql(String, String, String) is called by reflection. The shared
 * TaskMangerBase.exceptionHandleMode decides whether a failure is rethrown or only logged.
 */
package com.fennolor.bi.compute_timezone.offline.task_manager;

import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跑底层指定时区指定job
 *
 */
public class TaskManagerOne extends TaskMangerBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    public static void main(String args[]) throws Exception
    {
        // Here the date is the second argument, because the first is the class name; four or more
        // arguments are required.
        if (null != args && args.length >= 4 && null != DateUtil.getDay(args[1]))
        {
            TimeUtil timeUtil = new TimeUtil();

            Class t = Class.forName(args[0]);
            Object obj = t.newInstance();
            // Lookup and construction sit outside the try, so their exceptions leave main in every
            // mode.
            Method method = t.getMethod("selectAndInsertMysql", new Class[] { String.class, String.class, String.class });
            try
            {
                method.invoke(obj, args[1], args[2], args[3]);
                LOGGER.info("{} useTime: {}, class={}, day={}, statementId={}, timezone={}", t.getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2], args[3]);
            }
            catch (Exception e)
            {
                // In THROW mode the failure ends main with an error; otherwise it is only logged,
                // and main returns normally.
                if (ExceptionHandleModeEnum.THROW.getType().equals(TaskMangerBase.exceptionHandleMode))
                {
                    throw e;
                }
                else
                {
                    LOGGER.error(t.getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
        else
        {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
    }
}
