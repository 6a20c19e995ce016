-- Sample rows of the mended compute_timezone realtime RealTimeAddCashUser and realtime_user_tag
-- RealTimeCountryAddCashUser, 2026-12-01, timezone 8 (local 05:00-05:15), server 1414, channel 1401, platform 14:
-- b14u1 has only a zero-cash event; b14u2 has a negative-cash event, then a payment, then a zero-cash event, so
-- only b14u2 pays, in the 05:10 slot. Their tag rows are dated 2026-10-01, outside the days the tests re-tag
insert into `realtime_addcash` (`cashadd`, `channelid`, `deviceid`, `eventtime`, `fiveminute`, `logday`, `logtime`, `platform`, `serverid`, `userid`) values
('0', '1401', 'b14d1', '1796072400', '1', 20261201, '2026-12-01 05:00:00', '14', '1414', 'b14u1'),
('-6.0', '1401', 'b14d2', '1796072700', '1', 20261201, '2026-12-01 05:05:00', '14', '1414', 'b14u2'),
('6.0', '1401', 'b14d2', '1796073000', '1', 20261201, '2026-12-01 05:10:00', '14', '1414', 'b14u2'),
('0', '1401', 'b14d2', '1796073300', '1', 20261201, '2026-12-01 05:15:00', '14', '1414', 'b14u2');

insert into `realtime_tag` (`day`, `tagvalue`, `userid`) values
('2026-10-01', 'b14tag', 'b14u1'),
('2026-10-01', 'b14tag', 'b14u2');

-- realtime RealTimeNewRole: the role b14r2 is logged with channel, platform and server '0' (the columns' defaults),
-- a row of the all level only
insert into `realtime_rolecreate` (`channelid`, `eventtime`, `logday`, `logtime`, `platform`, `roleid`, `serverid`, `userid`) values
('0', '1796073600', '2026-12-01 00:00:00', '2026-12-01 05:20:00', '0', 'b14r2', '0', 'b14u4');
