-- 样例数据(BI 库)：按开关加入的任务(见 004_switches.sql)所读的几行，2026-12-01，timezone 8

-- RealtimeIpArea：当天步骤日志里一个 realtime_iparea 还没有的 IP
insert into realtime_steplogreport (channelid, clientip, deviceid, eventtime, logday, platform, stepcode, logtime) values
('101', '198.51.100.7', 'd0001', '1796092200', 20261201, '1', '1', '2026-12-01 10:30:00');
