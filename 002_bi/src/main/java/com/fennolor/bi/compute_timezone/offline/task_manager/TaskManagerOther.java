/*
 * Runs, in list order, each task class named under the otherTaskManager configuration key for one
 * day, statement id and timezone given on the command line. Each class is loaded by its full name
 * and built with its no-argument constructor. Its selectAndInsertMysql(String, String, String) is
 * then called by reflection. The shared TaskMangerBase.exceptionHandleMode decides whether a
 * failure stops the run.
 */
package com.fennolor.bi.compute_timezone.offline.task_manager;

import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;
import com.fennolor.bi.util.XmlUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跑其他指定时区
 *
 */
public class TaskManagerOther extends TaskMangerBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    public static void main(String args[]) throws Exception
    {
        // At least three arguments are needed, and DateUtil.getDay must not return null for the
        // first. Otherwise a ParamException ends the run before any task starts.
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0]))
        {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        else
        {
            // 获取所有的任务名
            List<String> tasks = (List<String>) XmlUtil.getObject("otherTaskManager");
            if (tasks == null || tasks.isEmpty())
                return;

            TimeUtil timeUtil = new TimeUtil();
            for (String task : tasks)
            {
                // Entries are full class names, with no package prefix added. A bad name throws
                // here, outside the try.
                Class t = Class.forName(task);
                Object obj = t.newInstance();
                Method method = t
                        .getMethod("selectAndInsertMysql", new Class[] { String.class, String.class, String.class });
                try
                {
                    method.invoke(obj, args[0], args[1], args[2]);
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", t.getCanonicalName(),
                            timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
                }
                catch (Exception e)
                {
                    // THROW mode ends main at the first failure; any other mode logs it and
                    // continues with the next entry.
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
        }
    }
}
