-- Sample rows of the realtime channel/platform jobs for ids 0, 2026-12-01, timezone 8, server 1313: rows with
-- channel '0' or platform 0 belong to the other levels, so the channel and platform jobs must not write them

-- RealTimeLTV: the new payer r13u1 (no totalusercreate row) pays through channel '0' on platform 13
insert into `realtime_addcash` (`cashadd`, `channelid`, `deviceid`, `eventtime`, `fiveminute`, `logday`, `logtime`, `platform`, `serverid`, `userid`) values
('6.0', '0', 'r13d1', '1796097600', '1', 20261201, '2026-12-01 12:00:00', '13', '1313', 'r13u1');

-- RealTimeMacSecondLeft: r13d2 (channel '0', platform 13), r13d3 (channel 1313, platform 0) and r13d4 (channel 1313,
-- platform 13) first created on 2026-11-30, all active on 2026-12-01
insert into `totalmaccreate` (`channel`, `createday`, `deviceid`, `fiveminute`, `logtime`, `platform`, `serverid`, `tagvalue`, `timezone`) values
('0', '2026-11-30', 'r13d2', '1', '2026-11-30 12:00:00', 13, 1313, '1', '8'),
('1313', '2026-11-30', 'r13d3', '1', '2026-11-30 12:05:00', 0, 1313, '1', '8'),
('1313', '2026-11-30', 'r13d4', '1', '2026-11-30 12:10:00', 13, 1313, '1', '8');

insert into `realtime_activeuser` (`channelid`, `deviceid`, `eventtime`, `logday`, `loginip`, `logtime`, `platform`, `serverid`, `userid`) values
('0', 'r13d2', '1796097600', 20261201, '10.0.0.1', '2026-12-01 12:00:00', '13', '1313', 'r13u2'),
('1313', 'r13d3', '1796097900', 20261201, '10.0.0.1', '2026-12-01 12:05:00', '0', '1313', 'r13u3'),
('1313', 'r13d4', '1796098200', 20261201, '10.0.0.1', '2026-12-01 12:10:00', '13', '1313', 'r13u4');
