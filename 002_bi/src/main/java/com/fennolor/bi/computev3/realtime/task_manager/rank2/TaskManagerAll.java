/*
 * Runs the all-scope hourly add-cash realtime task for one day, statement id and timezone given on
 * the command line. It uses the same validate-then-loop flow as the other task managers. The list
 * is built once by the static initializer and holds one task.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.all.RealTimeAddCashUserByHour;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAll extends TaskMangerBase {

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
        // With exactly four arguments, any name other than RealTimeAddCashUserByHour skips the
        // only task, so the run does nothing but log the skip.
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
          // In THROW mode the error propagates out of main; otherwise it is logged together with
          // the arguments.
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
    }};
  }
}
