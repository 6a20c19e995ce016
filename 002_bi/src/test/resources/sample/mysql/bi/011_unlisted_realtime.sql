-- Sample rows for jobs in no task manager (computev2/computev3 realtime, computev3 advertise), 2026-12-01, timezone 8

-- computev2.realtime.all/platform.RealTimeNewDevicePlayTime: the day's new devices d0001, d0002 (no totalmaccreate
-- row before the day) log out after more than an hour played in all
insert into `realtime_rolelogout` (`deviceid`, `playtime`, `logday`, `eventtime`) values
('d0001', '2400', 20261201, '1796092800'),
('d0001', '1800', 20261201, '1796094600'),
('d0002', '3700', 20261201, '1796094400'),
('d0011', '4000', 20261201, '1796094600');

-- computev2/computev3.realtime.server.RealTimeCityCountByQuantum: city counts of two servers' channels at 10:00
-- and 10:05
insert into `realtime_citycount` (`serverid`, `channelid`, `citycount`, `logtime`, `logday`, `eventtime`) values
('1', '101', '3', '2026-12-01 10:00:00', 20261201, '1796090400'),
('1', '101', '4', '2026-12-01 10:05:00', 20261201, '1796090700'),
('1', '102', '2', '2026-12-01 10:00:00', 20261201, '1796090400'),
('2', '102', '1', '2026-12-01 10:05:00', 20261201, '1796090700');

-- computev3.offline.advertise.AdvConsume: account_id1 (its spend in adv_common_insights) configured for the day
insert into `adv_account_config` (`account_id`, `discount`, `media`, `day`) values
('account_id1', '1', 'media1', '2026-12-01 00:00:00');
