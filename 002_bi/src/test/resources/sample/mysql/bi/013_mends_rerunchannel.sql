-- Sample rows of the computev3 realtime channel jobs RealTimeNewRole, RealTimeNewUserRolecreateByHour and
-- RealTimeSteplogreport for ids 0, 2026-12-01, timezone 8, server 1314: rows with channel '0' or platform 0 belong to
-- the other levels, so the channel jobs must not write them; r14u3/r14d3 (channel 1314, platform 14) are written

-- new users r14u1 (channel '0', platform 14), r14u2 (channel 1314, platform 0) and r14u3 (channel 1314, platform 14)
-- create a role on 2026-12-01
insert into `realtime_rolecreate` (`channelid`, `eventtime`, `logday`, `logtime`, `platform`, `roleid`, `serverid`, `userid`) values
('0', '1796097600', '2026-12-01 00:00:00', '2026-12-01 12:00:00', '14', 'r14r1', '1314', 'r14u1'),
('1314', '1796097900', '2026-12-01 00:00:00', '2026-12-01 12:05:00', '0', 'r14r2', '1314', 'r14u2'),
('1314', '1796098200', '2026-12-01 00:00:00', '2026-12-01 12:10:00', '14', 'r14r3', '1314', 'r14u3');

-- new devices r14d1 (channel '0', platform 14), r14d2 (channel 1314, platform 0) and r14d3 (channel 1314, platform 14)
insert into `realtime_steplogreport` (`channelid`, `clientip`, `deviceid`, `eventtime`, `logday`, `platform`, `stepcode`, `logtime`) values
('0', '10.0.0.1', 'r14d1', '1796097600', 20261201, '14', '1', '2026-12-01 12:00:00'),
('1314', '10.0.0.1', 'r14d2', '1796097900', 20261201, '0', '1', '2026-12-01 12:05:00'),
('1314', '10.0.0.1', 'r14d3', '1796098200', 20261201, '14', '1', '2026-12-01 12:10:00');
