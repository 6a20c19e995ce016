/*
 * Runs the four tasks of the realtime server package in a fixed order for one day, statement id
 * and timezone taken from the command line. The list is built once by the static initializer
 * before main runs. main validates the arguments and runs each task through selectAndInsertMysql,
 * timing each one.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.server.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.realtime.server.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev3.realtime.server.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev3.realtime.server.RealTimeNewUserCashAddByHour;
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

  private final static Logger LOGGER = LoggerFactory.getLogger("manager");
  private static List<SQLBase> taskList;

  public static void main(String[] args) throws Exception {
    if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
      LOGGER.error("params error!");
      throw new ParamException(args);
    }

    {
      // 计算前初始化
      TimeUtil timeUtil = new TimeUtil();
      for (SQLBase sql : taskList) {
        // With exactly four arguments, only the task whose class name ends in '.' plus args[3]
        // runs, and every other task logs a skip.
        if(args.length ==4 && !sql.getClass().getName().endsWith("."+args[3])){
          LOGGER.info(sql.getClass().getCanonicalName() + " skip!");
          continue;
        }
        try {
          sql.selectAndInsertMysql(args[0], args[1], args[2]);
          LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
              sql.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1],
              args[2]);
        } catch (Exception e) {
          // In THROW mode the first failing task ends the run and the tasks after it never start.
          // In any other mode the failure is logged with all arguments and the next task runs.
          if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
            throw e;
          }
          LOGGER.error(sql.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args),
              e);
        }
      }
    }
  }

  static {
    taskList = new ArrayList<SQLBase>() {{
      add(new RealTimeAddCashUserByHour());
      add(new RealTimeNewUserAddCashUserByHour());
      add(new RealTimeNewUserCashAddByHour());
      add(new RealTimeNewDeviceAddCashDeviceByHour());
    }};
  }
}
