/*
 * Builds per-server running totals up to a day and writes them to MySQL table total_data. It sums
 * new devices, new users, money paid, role creations and first-time payers. The five collector
 * methods share one map keyed by serverid: each adds its own figure to an existing entry, or
 * creates an entry stamped with the day, timezone, platform 0 and channel "0". New devices, new
 * users and pay money combine daily tables from mOpenDate up to the day before with the realtime
 * table for the day itself. Role creations and first payers come from realtime tables only, across
 * the whole range including the day. The map is then written out after the day's rows are cleared.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.TotalDataVO;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalData extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * total_data is the one target table for both the delete and the insert.
     */
    private static final String TABLE = "total_data";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        try {
            // The collectors fill this map in turn; its keys are server ids and never include 0,
            // because every query excludes serverid 0.
            Map<Integer, TotalDataVO> m = new HashMap<>();
            newDevice(day, timezone, m);
            newUser(day, timezone, m);
            roleCreate(day, timezone, m);
            payMoney(day, timezone, m);
            firstPayUser(day, timezone, m);
            preparedStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, new_device, new_user, pay_money, role_create, first_pay_user) values " +
                    "(?,?,?,?,?,?,?,?,?,?)");
            // The delete only removes rows whose serverid is not '0'. Rows for server 0 are left
            // in place, and none are reinserted here.
            preparedStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid != '0' ");


            // Each server in the map becomes one row, with all five totals gathered from the
            // separate sources.
            for (Map.Entry<Integer, TotalDataVO> entry : m.entrySet()) {
                TotalDataVO totalDataVO = entry.getValue();
                preparedStatement.setString(1, totalDataVO.getDay());
                preparedStatement.setInt(2, totalDataVO.getTimezone());
                preparedStatement.setInt(3, totalDataVO.getServerId());
                preparedStatement.setString(4, totalDataVO.getChannelId());
                preparedStatement.setInt(5, totalDataVO.getPlatformId());
                preparedStatement.setInt(6, totalDataVO.getNewDevice());
                preparedStatement.setInt(7, totalDataVO.getNewUser());
                // Pay money is written as a long because the collector reads and sums it as a
                // long.
                preparedStatement.setLong(8, totalDataVO.getPayMoney());
                preparedStatement.setInt(9, totalDataVO.getRoleCreate());
                preparedStatement.setInt(10, totalDataVO.getFirstPayUser());
                preparedStatement.addBatch();
            }

            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
        } finally {
            closeAllConnection(preparedStatement);
        }

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    /**
     * The total for a server is the sum of new_device rows from mOpenDate up to the day before,
     * plus the realtime_new_device sum for the day. For example, 100 in history plus 7 today gives
     * 107.
     */
    public void newDevice(String day, String timezone, Map<Integer, TotalDataVO> totalDataVOMap) throws Exception {
        PreparedStatement reader = null;
        PreparedStatement realtimeReader = null;
        ResultSet resource = null;
        ResultSet realtimeResource = null;
        try {
            reader = getMysqlReadStatement("select serverid, sum(new_device) as newDevice from new_device where day >= '" + mOpenDate + "' and day < '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            resource = reader.executeQuery();
            int serverid, newDevice;
            while (resource.next()) {
                serverid = resource.getInt(1);
                newDevice = resource.getInt(2);
                // When an entry already exists for this server, the figure is added to what is
                // already stored, so repeated rows for a server accumulate.
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setNewDevice(totalDataVO.getNewDevice() + newDevice);
                } else {
                    // For a server seen for the first time, the entry is created with platform 0
                    // and channel "0", and only the new-device figure is set.
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setNewDevice(newDevice);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }

            // The day itself comes from the realtime table, matched on day equal to the given day.
            // It adds to, rather than replaces, the historic sum.
            realtimeReader = getMysqlReadStatement("select serverid, sum(new_device) as newDevice from realtime_new_device where day = '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            realtimeResource = realtimeReader.executeQuery();
            while (realtimeResource.next()) {
                serverid = realtimeResource.getInt(1);
                newDevice = realtimeResource.getInt(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setNewDevice(totalDataVO.getNewDevice() + newDevice);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setNewDevice(newDevice);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
        } finally {
            closeAllConnection(reader, realtimeReader, resource, realtimeResource);
        }
    }

    /**
     * Uses the same two-step sum as newDevice: new_user rows before the day, plus
     * realtime_new_user for the day. It is merged into the map with the same create-or-add rule.
     */
    public void newUser(String day, String timezone, Map<Integer, TotalDataVO> totalDataVOMap) throws Exception {
        PreparedStatement reader = null;
        PreparedStatement realtimeReader = null;
        ResultSet resource = null;
        ResultSet realtimeResource = null;
        try {
            reader = getMysqlReadStatement("select serverid, sum(new_user) as newUser from new_user where day >= '" + mOpenDate + "' and day < '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            resource = reader.executeQuery();
            int serverid, newUser;
            while (resource.next()) {
                serverid = resource.getInt(1);
                newUser = resource.getInt(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setNewUser(totalDataVO.getNewUser() + newUser);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setNewUser(newUser);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
            // The day's realtime count is added onto each server's historic total.
            realtimeReader = getMysqlReadStatement("select serverid, sum(new_user) as newUser from realtime_new_user where day = '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            realtimeResource = realtimeReader.executeQuery();
            while (realtimeResource.next()) {
                serverid = realtimeResource.getInt(1);
                newUser = realtimeResource.getInt(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setNewUser(totalDataVO.getNewUser() + newUser);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setNewUser(newUser);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
        } finally {
            closeAllConnection(reader, realtimeReader, resource, realtimeResource);
        }
    }

    /**
     * This reads one realtime table from mOpenDate through the day inclusive (note the <=). Unlike
     * newDevice there is no second query, so today's figure is already part of the single sum.
     */
    public void roleCreate(String day, String timezone, Map<Integer, TotalDataVO> totalDataVOMap) throws Exception {
        PreparedStatement reader = null;
        ResultSet resource = null;
        try {
            // The range starts at mOpenDate, so role creations before that date are never counted.
            reader = getMysqlReadStatement("select serverid, sum(rolecreate_num) as roleCreate from realtime_rolecreate_num where day >= '" + mOpenDate + "' and day <= '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            resource = reader.executeQuery();
            int serverid, roleCreate;
            while (resource.next()) {
                serverid = resource.getInt(1);
                roleCreate = resource.getInt(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setRoleCreate(totalDataVO.getRoleCreate() + roleCreate);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setRoleCreate(roleCreate);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
        } finally {
            closeAllConnection(reader, resource);
        }
    }

    /**
     * Pay money is summed from total_cash before the day, plus realtime_cashadd for the day. Both
     * are read with getLong, so large totals are kept as longs up to the insert.
     */
    public void payMoney(String day, String timezone, Map<Integer, TotalDataVO> totalDataVOMap) throws Exception {
        PreparedStatement reader = null;
        PreparedStatement realtimeReader = null;
        ResultSet resource = null;
        ResultSet realtimeResource = null;
        try {
            reader = getMysqlReadStatement("select serverid, sum(total_cash) as payMoney from total_cash where day >= '" + mOpenDate + "' and day < '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            resource = reader.executeQuery();
            int serverid;
            long payMoney;
            while (resource.next()) {
                serverid = resource.getInt(1);
                payMoney = resource.getLong(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setPayMoney(totalDataVO.getPayMoney() + payMoney);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setPayMoney(payMoney);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
            // The day's cash comes from the realtime table and is added to each server's historic
            // sum.
            realtimeReader = getMysqlReadStatement("select serverid, sum(cashadd) as payMoney from realtime_cashadd where day = '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            realtimeResource = realtimeReader.executeQuery();
            while (realtimeResource.next()) {
                serverid = realtimeResource.getInt(1);
                payMoney = realtimeResource.getLong(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setPayMoney(totalDataVO.getPayMoney() + payMoney);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setPayMoney(payMoney);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
        } finally {
            closeAllConnection(reader, realtimeReader, resource, realtimeResource);
        }
    }

    /**
     * Like roleCreate, this uses a single realtime table over the inclusive range from mOpenDate
     * to the day, with no separate query for today.
     */
    public void firstPayUser(String day, String timezone, Map<Integer, TotalDataVO> totalDataVOMap) throws Exception {
        PreparedStatement reader = null;
        ResultSet resource = null;
        try {
            reader = getMysqlReadStatement("select serverid, sum(first_pay_user) as firstPayUser from realtime_first_pay_user where day >= '" + mOpenDate + "' and day <= '" + day + "' and timezone = " + timezone + " and serverid != 0 group by serverid");
            resource = reader.executeQuery();
            int serverid, firstPayUser;
            while (resource.next()) {
                serverid = resource.getInt(1);
                firstPayUser = resource.getInt(2);
                if (totalDataVOMap.containsKey(serverid)) {
                    TotalDataVO totalDataVO = totalDataVOMap.get(serverid);
                    totalDataVO.setFirstPayUser(totalDataVO.getFirstPayUser() + firstPayUser);
                } else {
                    TotalDataVO totalDataVO = new TotalDataVO();
                    totalDataVO.setServerId(serverid);
                    totalDataVO.setPlatformId(0);
                    totalDataVO.setChannelId("0");
                    totalDataVO.setTimezone(Integer.parseInt(timezone));
                    totalDataVO.setDay(day);
                    totalDataVO.setFirstPayUser(firstPayUser);
                    totalDataVOMap.put(serverid, totalDataVO);
                }
            }
        } finally {
            closeAllConnection(reader, resource);
        }
    }

    /**
     * Runs only with exactly three arguments: a parsable day, a statement id and a timezone.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalData totalData = new TotalData();
            totalData.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
