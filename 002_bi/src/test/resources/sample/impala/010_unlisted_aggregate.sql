-- Rows for the jobs in no task manager of schema/impala/004_unlisted_aggregate.sql (the columns it adds), 2026-12-01

-- RealDeviceid: activations (stepcode 1000) with device ids, d0001 and d0011 sharing an imei;
-- DaySteplogreport: the activations' server/user/role/step columns
insert into deviceactive (channel, deviceid, dt, eventtime, logtime, platform, clientip, serverid, userid, roleid,
                          stepcode, devicemodel, logid, imei, oaid, androidid, idfa, caid1, caid2) values
('101', 'd0001', '2026-12-01', 1796090400, '2026-12-01 10:00:00', '1', '10.0.0.1', '1', 'u0001', 'r0001', 1000, 'devicemodel1', 'logid2', 'imei1', '', 'androidid1', '', '', ''),
('101', 'd0011', '2026-12-01', 1796091000, '2026-12-01 10:10:00', '1', '10.0.0.1', '1', 'u0011', 'r0011', 1000, 'devicemodel1', 'logid3', 'imei1', '', 'androidid11', '', '', ''),
('102', 'd0002', '2026-12-01', 1796090700, '2026-12-01 10:05:00', '2', '10.0.0.1', '2', 'u0002', 'r0002', 1000, 'devicemodel1', 'logid4', '', '', '', 'idfa2', 'caid2', '');

-- DaySteplogreport: a step with its role
insert into steplogreport (channel, clientip, deviceid, devicemodel, dt, eventtime, logid, logtime, platform, serverid,
                           stepcode, userid, uuid, roleid, imei, oaid, androidid, idfa, caid1, caid2) values
('101', '10.0.0.1', 'd0001', 'devicemodel1', '2026-12-01', 1796090460, 'logid5', '2026-12-01 10:01:00', '1', '1', 2, 'u0001', 'd0001', 'r0001', 'imei1', '', 'androidid1', '', '', '');

-- SearchVersion: versions that match its pattern; the third-party version (logmessage, JSON) on the step that
-- ios_third_version_step_code / android_third_version_step_code name (sample/mysql/bi/011_unlisted_aggregate.sql)
insert into sdksteplogreport (appversion, deviceid, logmessage, platform, stepcode, svnversion, dt, eventtime) values
('1.0.1', 'd0001', '', '2', 1, '100', '2026-12-01', 1796090400),
('1.0.1', 'd0001', '{"sdk":"1.2"}', '2', 3001, '100', '2026-12-01', 1796090400),
('1.0.2', 'd0002', '{"sdk":"1.3"}', '3', 3001, '101', '2026-12-01', 1796090700);

-- TotalRoleLevelup: a level-up with its time; the totals of the day before
insert into rolelevelup (afterlevel, beforelevel, channel, dt, platform, roleid, serverid, userid, viplevel, eventtime,
                         logtime) values
(15, 10, '101', '2026-12-01', '1', 'r0001', '1', 'u0001', 2, 1796094000, '2026-12-01 11:00:00');
insert into totalrolelevelup partition(dt, timezone) values
('2026-11-30 09:00:00', '2026-11-30 09:00:00', 'u0002', 'r0002', '2', '2', '102', 1, 9, 1, '2026-11-30', 8),
('2026-11-30 09:00:00', '2026-11-30 09:00:00', 'u0012', 'r0012', '2', '2', '102', 1, 5, 0, '2026-11-30', 8);

-- TotalRoleName: a rename
insert into rolenamechange (userid, dt, eventtime, logtime, roleid, aftername) values
('u0001', '2026-12-01', 1796094000, '2026-12-01 11:00:00', 'r0001', 'rolename2');

-- TotalRoleCurrencyConsume: spending (changenum < 0); the totals of the day before.
-- EventWideTable: count of currency
insert into currency (changenum, channel, currencytype, deviceid, dt, eventtime, leftnum, level, logid, logtime, param,
                      platform, reason, roleid, rolelevel, serverid, userid, `count`) values
(-5, '101', '1', 'd0001', '2026-12-01', 1796094000, 5, 10, 'logid2', '2026-12-01 11:00:00', '1', '1', '1', 'r0001', 10, '1', 'u0001', 1),
(-3, '102', '1', 'd0002', '2026-12-01', 1796094300, 8, 11, 'logid3', '2026-12-01 11:05:00', '1', '2', '1', 'r0002', 11, '2', 'u0002', 1);
insert into totalrolecurrencyconsume partition(dt, timezone) values
('2026-11-30 09:00:00', '2026-11-30 09:00:00', 'u0002', 'r0002', '2', '2', '102', '1', -2.0, '2026-11-30', 8),
('2026-11-30 09:00:00', '2026-11-30 09:00:00', 'u0012', 'r0012', '2', '2', '102', '-999', 0.0, '2026-11-30', 8);

-- EventWideTable: heartbeat with a role, role login/logout with their device
insert into userheartbeat (channel, deviceid, dt, eventtime, logtime, platform, serverid, userid, zoneareaid, roleid) values
('101', 'd0001', '2026-12-01', 1796090460, '2026-12-01 10:01:00', '1', '1', 'u0001', '1', 'r0001');
insert into rolelogin (logtime, roleid, rolename, userid, dt, eventtime, rolelevel, serverid, valueamount, bindamount,
                       platform, channel, deviceid) values
('2026-12-01 10:02:00', 'r0001', 'rolename1', 'u0001', '2026-12-01', 1796090520, 12, '1', 100, 50, '1', '101', 'd0001');
insert into rolelogout (dt, logtime, playtime, roleid, rolename, userid, serverid, eventtime, valueamount, bindamount,
                        platform, channel, deviceid) values
('2026-12-01', '2026-12-01 10:30:00', 1680, 'r0001', 'rolename1', 'u0001', '1', 1796092200, 120, 60, '1', '101', 'd0001');

-- SetAbTestFlag: logins with their A/B test group
insert into userlogin (channel, deviceid, dt, dtimezone, eventtime, logid, loginip, logtime, platform, serverid,
                       stimezone, subchan, userid, zoneareaid, abtest) values
('101', 'd0001', '2026-12-01', '1', 1796090460, 'logid2', '10.0.0.1', '2026-12-01 10:01:00', '1', '1', '1', '101', 'u0001', '1', 'A'),
('102', 'd0002', '2026-12-01', '1', 1796090760, 'logid2', '10.0.0.1', '2026-12-01 10:06:00', '2', '2', '1', '102', 'u0002', '1', 'B');

-- TotalFunneled: guide steps of the day
insert into funneleddata values
('1', '101', '1', 'd0001', 'u0001', '1001', 1, 1, 'A', '1.0', '2026-12-01', 1796090400),
('1', '101', '1', 'd0001', 'u0001', '1002', 2, 0, 'A', '1.0', '2026-12-01', 1796090460),
('2', '102', '2', 'd0002', 'u0002', '1001', 1, 1, 'B', '1.0', '2026-12-01', 1796090700);

-- RealTimeCityCountByQuantum (cover server): online counts with their time
insert into citycount (channel, citycount, platform, quantum, serverid, dt, eventtime, logtime) values
('101', '3', '1', '0', '1', '2026-12-01', 1796090400, '2026-12-01 10:00:00'),
('102', '2', '2', '0', '2', '2026-12-01', 1796090700, '2026-12-01 10:05:00');
