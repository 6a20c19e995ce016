-- Sample rows of computev3 channel RealTimeUserDaysLeft (cover and realtime) for 2026-12-01, timezone 8: d14u1 and
-- d14u2 are created on 2026-11-28 in channel 1404 on platforms 141 and 142 (tag d14tag), both active on 2026-12-01,
-- so each platform's row holds one new and one retained user
insert into `totalusercreate` (`channel`, `createday`, `dt`, `fiveminute`, `logtime`, `platform`, `serverid`, `tagvalue`, `timezone`, `userid`) values
('1404', '2026-11-28', '2026-11-28', '1', '2026-11-28 12:00:00', 141, 1404, 'd14tag', '8', 'd14u1'),
('1404', '2026-11-28', '2026-11-28', '1', '2026-11-28 12:05:00', 142, 1404, 'd14tag', '8', 'd14u2');

insert into `tagtotalusercreate` (`channel`, `createday`, `platform`, `serverid`, `tagvalue`, `timezone`, `userid`) values
('1404', '2026-11-28', '141', '0', 'd14tag', '8', 'd14u1'),
('1404', '2026-11-28', '142', '0', 'd14tag', '8', 'd14u2');

insert into `realtime_activeuser` (`channelid`, `deviceid`, `eventtime`, `logday`, `loginip`, `logtime`, `platform`, `serverid`, `userid`) values
('1404', 'd14d1', '1796097600', 20261201, '10.0.0.1', '2026-12-01 12:00:00', '141', '1404', 'd14u1'),
('1404', 'd14d2', '1796097900', 20261201, '10.0.0.1', '2026-12-01 12:05:00', '142', '1404', 'd14u2');
