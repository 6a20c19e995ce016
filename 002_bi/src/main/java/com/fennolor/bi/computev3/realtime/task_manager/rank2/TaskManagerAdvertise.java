/*
 * Runs an ordered list of advertise realtime aggregation tasks for one day, statement id and
 * timezone given on the command line. The static initializer builds the list at class load, before
 * main runs, and includes the removal and one-country tasks only when the matching SQLBase
 * settings enable them. main validates the arguments, then calls selectAndInsertMysql on each task
 * in list order and logs its elapsed time.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.offline.aggregate.RemoveDevice;
import com.fennolor.bi.computev3.offline.aggregate.RemoveDeviceUpdate;
import com.fennolor.bi.computev3.offline.aggregate.RemoveUser;
import com.fennolor.bi.computev3.offline.aggregate.RemoveUserUpdate;
import com.fennolor.bi.computev3.realtime.advertise.RealtimeAddeviceidAggregate;
import com.fennolor.bi.computev3.realtime.advertise.RealtimeAdvNewMac;
import com.fennolor.bi.computev3.realtime.advertise.RealtimeAdvTotalSteplogreport;
import com.fennolor.bi.computev3.realtime.advertise.RealtimeAdvTrackerConfigAggregateNew;
import com.fennolor.bi.computev3.realtime.aggregate.IPArea;
import com.fennolor.bi.computev3.realtime.aggregate.TotalSteplogreportKudu;
import com.fennolor.bi.computev3.realtime.aggregate.UserOrDeviceidOneCountry;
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
        // A fourth argument keeps only the task whose class name ends in '.' plus that argument,
        // so IPArea matches IPArea but not a class named RealtimeIPArea. With five or more
        // arguments nothing is filtered, and skipped tasks are not logged here.
        if (args.length == 4 && !sql.getClass().getName().endsWith("." + args[3])) {
          continue;
        }
        try {
          sql.selectAndInsertMysql(args[0], args[1], args[2]);
          LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
              sql.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1],
              args[2]);
        } catch (Exception e) {
          // The inherited exceptionHandleMode decides whether a failure stops the run. In THROW
          // mode the exception ends main and later tasks do not run; otherwise it is logged and
          // the loop goes on.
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
      add(new RealtimeAddeviceidAggregate());
      add(new IPArea());
      if (SQLBase.adid_deviceid_num != null && !SQLBase.adid_deviceid_num.isEmpty()) {
        add(new RemoveDevice());
        add(new RemoveDeviceUpdate());
      }
      if (SQLBase.remove_userid != null && SQLBase.remove_userid.equals("true")) {
        add(new RemoveUser());
        add(new RemoveUserUpdate());
      }
      // Any value other than exactly "false" adds this task. The removal tasks above instead need
      // a non-empty device list or exactly "true".
      if(!SQLBase.one_country.equals("false")) {
        add(new UserOrDeviceidOneCountry());
      }
      add(new TotalSteplogreportKudu());
      add(new RealtimeAdvNewMac());
      add(new RealtimeAdvTrackerConfigAggregateNew());
      add(new RealtimeAdvTotalSteplogreport());
    }};
  }
}
