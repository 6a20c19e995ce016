-- Sample rows of the hourly realtime new-user jobs, 2026-12-01, timezone 8, channel 9290 (platform 9, server 909)

-- RealTimeUserSecondLeftByHour (realtime all/channel/platform/server): h2u1 and h2u2 first created on 2026-11-30 in
-- one hour at different minutes, both active on 2026-12-01
insert into `totalusercreate` (`channel`, `createday`, `dt`, `fiveminute`, `logtime`, `platform`, `serverid`, `tagvalue`, `timezone`, `userid`) values
('9290', '2026-11-30', '2026-11-30', '1', '2026-11-30 09:05:00', 9, 909, '1', '8', 'h2u1'),
('9290', '2026-11-30', '2026-11-30', '1', '2026-11-30 09:40:00', 9, 909, '1', '8', 'h2u2');

-- RealTimeNewUserByHour, RealTimeCountryNewUserByHour: h2u1, h2u2 (created before the day) and h2n1 (new, tag h2tag)
-- active on 2026-12-01; h2n1's row at 11:30 is stored before its first one at 09:10. h2n1's tag row is dated
-- 2026-10-01, outside the days whose realtime_tag rows the tests clear and re-tag
insert into `realtime_activeuser` (`channelid`, `deviceid`, `eventtime`, `logday`, `loginip`, `logtime`, `platform`, `serverid`, `userid`) values
('9290', 'h2d1', '1796089800', 20261201, '10.0.0.1', '2026-12-01 09:50:00', '9', '909', 'h2u1'),
('9290', 'h2d2', '1796092200', 20261201, '10.0.0.1', '2026-12-01 10:30:00', '9', '909', 'h2u2'),
('9290', 'h2d3', '1796095800', 20261201, '10.0.0.1', '2026-12-01 11:30:00', '9', '909', 'h2n1'),
('9290', 'h2d3', '1796087400', 20261201, '10.0.0.1', '2026-12-01 09:10:00', '9', '909', 'h2n1');

insert into `realtime_tag` (`day`, `tagvalue`, `userid`) values
('2026-10-01', 'h2tag', 'h2n1');

-- RealTimeNewUserAddCashUserByHour: h2u1 (created before the day) and h2n1 (new) pay on 2026-12-01 in one hour
insert into `realtime_addcash` (`cashadd`, `channelid`, `deviceid`, `eventtime`, `fiveminute`, `logday`, `logtime`, `platform`, `serverid`, `userid`) values
('6.0', '9290', 'h2d1', '1796088600', '1', 20261201, '2026-12-01 09:30:00', '9', '909', 'h2u1'),
('6.0', '9290', 'h2d3', '1796088000', '1', 20261201, '2026-12-01 09:20:00', '9', '909', 'h2n1');
