-- Sample rows of the realtime device jobs, 2026-12-01, timezone 8, channels 8801/8802 (platform 88, server 808)

-- compute_timezone realtime channel RealTimeNewDevice: device h8d1 used by h8u1 (8801, 11:00) and then by h8u2
-- (8802, 11:20); one new device, in its first slot and channel
insert into `realtime_activeuser` (`channelid`, `deviceid`, `eventtime`, `logday`, `loginip`, `logtime`, `platform`, `serverid`, `userid`) values
('8801', 'h8d1', '1796094000', 20261201, '10.0.0.1', '2026-12-01 11:00:00', '88', '808', 'h8u1'),
('8802', 'h8d1', '1796095200', 20261201, '10.0.0.1', '2026-12-01 11:20:00', '88', '808', 'h8u2');

-- computev2 realtime channel/platform RealTimeNewDevice, hourly mode with the offline insert: h8d2 created at 09:00,
-- h8d3 at 22:30 (inside the 22:00-23:59 window a past day gets); the day's offline total is 2
insert into `totalmaccreate` (`channel`, `createday`, `deviceid`, `fiveminute`, `logtime`, `platform`, `serverid`, `tagvalue`, `timezone`) values
('8801', '2026-12-01', 'h8d2', '1', '2026-12-01 09:00:00', 88, 0, '1', '8'),
('8801', '2026-12-01', 'h8d3', '1', '2026-12-01 22:30:00', 88, 0, '1', '8');

-- compute realtime_user_tag channel RealTimeCountryUserThirdLeft: h8u1 created 2026-11-29 in the non-numeric channel
-- h8ch (channel-level row), active on 2026-12-01 (above); third-day retention 1 of 1
insert into `tagtotalusercreate` (`channel`, `createday`, `platform`, `serverid`, `tagvalue`, `timezone`, `userid`) values
('h8ch', '2026-11-29', '0', '0', '1', '8', 'h8u1');
