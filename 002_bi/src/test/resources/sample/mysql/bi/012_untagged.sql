-- Sample rows of the realtime_user_tag 5-minute jobs for a paying user with no tag, 2026-12-01, timezone 8: h3u1
-- (channel 931, platform 93, server 930) pays at 10:30 and has no row in realtime_tag
insert into `realtime_addcash` (`cashadd`, `channelid`, `deviceid`, `eventtime`, `fiveminute`, `logday`, `logtime`, `platform`, `serverid`, `userid`) values
('6.0', '931', 'h3d1', '1796092200', '1', 20261201, '2026-12-01 10:30:00', '93', '930', 'h3u1');
