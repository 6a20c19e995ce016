/*
 * Builds an ordered list of SQLBase tasks once, when the class loads. Some tasks are included only
 * when a system config value or a SQLBase static setting allows them. main then calls
 * selectAndInsertMysql on each task with the day, statement id and timezone taken from the command
 * line. An optional fourth argument limits the run to the task whose class name ends with it. A
 * failing task either stops the run or is logged and skipped, depending on the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.offline.advertise.AdvCommonInsights;
import com.fennolor.bi.computev2.offline.advertise.AdvCommonInsightsOS;
import com.fennolor.bi.computev2.offline.aggregate.RemoveDevice;
import com.fennolor.bi.computev2.offline.aggregate.RemoveDeviceUpdate;
import com.fennolor.bi.computev2.offline.aggregate.RemoveRole;
import com.fennolor.bi.computev2.offline.aggregate.RemoveRoleUpdate;
import com.fennolor.bi.computev2.offline.aggregate.RemoveUser;
import com.fennolor.bi.computev2.offline.aggregate.RemoveUserUpdate;
import com.fennolor.bi.computev2.offline.aggregate.TotalNoTrackNewDevice;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAddeviceidAggregate;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAdvNewMac;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAdvTotalSteplogreport;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAdvTrackerConfigAggregateNew;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeDayAddcash;
import com.fennolor.bi.computev2.realtime.aggregate.IPArea;
import com.fennolor.bi.computev2.realtime.aggregate.IPAreaCz;
import com.fennolor.bi.computev2.realtime.aggregate.TotalSteplogreportKudu;
import com.fennolor.bi.computev2.realtime.aggregate.UserOrDeviceidOneCountry;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.special_handle.RealtimeDayUserActive;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时广告
 */
public class TaskManagerAdvertise extends TaskMangerBase {

	/**
	 * Every task manager here uses the logger name "manager", so all their output goes through the
	 * same logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	/**
	 * The instance initializer runs only once, at class load, so config and SQLBase values are
	 * read only then. The order of the add calls is the order in which main runs the tasks.
	 */
	@SuppressWarnings({ "serial" })
	private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
		{
			// Only an exact "fennolor" setting (case ignored) enables these tasks. Any other value,
			// including an unset one, skips them.
			if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))) {
				add(new TotalNoTrackNewDevice());
				//充值金额
				add(new RealtimeDayAddcash());
				//活跃用户
				add(new RealtimeDayUserActive());
				add(new IPAreaCz());
			}
			//新激活
			add(new RealtimeAddeviceidAggregate());

			//IP
			add(new IPArea());

			// A non-null, non-empty adid_deviceid_num adds RemoveDevice and then
			// RemoveDeviceUpdate, so the pair stays adjacent and in that order.
			if (SQLBase.adid_deviceid_num != null && !SQLBase.adid_deviceid_num.isEmpty()) {
				add(new RemoveDevice());
				add(new RemoveDeviceUpdate());
			}

			// Only the exact, case-sensitive string "true" adds the user pair; "TRUE" or null
			// leaves it out.
			if (SQLBase.remove_userid != null && SQLBase.remove_userid.equals("true")) {
				add(new RemoveUser());
				add(new RemoveUserUpdate());
			}

			if (SQLBase.deviceid_roleid_num != null && !SQLBase.deviceid_roleid_num.isEmpty()) {
				add(new RemoveRole());
				add(new RemoveRoleUpdate());
			}

			// Any one_country value except exactly "false" adds this task.
			if (!SQLBase.one_country.equals("false")) {
				add(new UserOrDeviceidOneCountry());
			}

			add(new TotalSteplogreportKudu());
			//新设备
			add(new RealtimeAdvNewMac());

			// This repeats the check of the first conditional block, so AdvCommonInsights is added
			// only when the tasks in that block were added too.
			if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media"))) {
				add(new AdvCommonInsights());
			}

			//追踪统计
			add(new RealtimeAdvTrackerConfigAggregateNew());
			
			add(new RealtimeAdvTotalSteplogreport());
			
			// Any china_project value other than exactly "true", null included, adds
			// AdvCommonInsightsOS as the last task.
			if(!"true".equals(SQLBase.china_project)){
				add(new AdvCommonInsightsOS());
			}
		}
	};

	/**
	 * 任务入口
	 */
	@SuppressWarnings("rawtypes")
	public static void main(String[] args) throws Exception {

		// 判断参数是否正确
		if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
			// Because the condition short-circuits, args[0] is parsed by DateUtil.getDay only when
			// at least three arguments are present.
			LOGGER.error("params error!");
			throw new ParamException(args);
		}

		TimeUtil timeUtil = new TimeUtil();
		for (SQLBase sb : taskList) {
			if (args.length == 4) {
				// The match uses the fully qualified name. So "IPArea" selects aggregate.IPArea
				// but not IPAreaCz, whose name ends in ".IPAreaCz". With five or more arguments,
				// no filter applies at all.
				if (!sb.getClass().getName().endsWith("." + args[3])) {
					continue;
				}
			}
			try {
				sb.selectAndInsertMysql(args[0], args[1], args[2]);
				// The time comes from one TimeUtil created before the loop. A task that fails
				// never calls getTimeAndReset, so nothing is reset for it.
				LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", 
						sb.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
			} catch (Exception e) {
				// In any mode other than THROW, the error is logged together with all arguments
				// and the loop moves on to the next task.
				if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
					throw e;
				}
				LOGGER.error(sb.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
			}
		}
	}

}
