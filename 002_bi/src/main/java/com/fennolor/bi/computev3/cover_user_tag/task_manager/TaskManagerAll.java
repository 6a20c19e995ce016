/*
 * Runs a fixed, ordered batch of SQLBase jobs for one day, each of which writes its result to
 * MySQL through selectAndInsertMysql. main checks the arguments, then walks the static task list
 * in order, and can narrow the run to one job named by a fourth argument. A failing job either
 * ends the run or is logged and passed over, as the inherited exceptionHandleMode decides.
 */
package com.fennolor.bi.computev3.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.cover_user_tag.all.RealTimeAddCashDevice;
import com.fennolor.bi.computev3.cover_user_tag.all.RealTimeDad;
import com.fennolor.bi.computev3.cover_user_tag.all.UserRealTimeAddCashUser;
import com.fennolor.bi.computev3.cover_user_tag.all.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.cover_user_tag.all.UserRealTimeDau;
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

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new UserRealTimeAddCashUser());
            add(new UserRealTimeAddCashUserByHour());
            add(new UserRealTimeDau());
            add(new RealTimeAddCashDevice());
            add(new RealTimeDad());
        }
    };

    public static void main(String[] args) throws Exception {
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // The run is narrowed only when exactly four arguments are given. The fully qualified
            // class name must end with "." plus args[3], so "RealTimeDad" selects that one class.
            // A fragment such as "Dad" matches nothing, and every job is then logged as skipped.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                // The three arguments are passed through unchanged; the log line below labels them
                // day, statementId and timezone.
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }

}
