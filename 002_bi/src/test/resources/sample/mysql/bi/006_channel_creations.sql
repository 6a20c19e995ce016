-- 样例数据(BI 库)：compute_timezone 渠道级多日留存 RealTimeUserDaysLeft 读的 totalusercreate 分渠道行 (平台 0, 区服 0, 渠道)，
-- 在 001_sample.sql 之后加载；创建日 2026-11-29 与 2026-11-30 的用户 2026-12-01 在 realtime_activeuser 中登录
delete from `totalusercreate` where createday in ('2026-11-29', '2026-11-30') and platform = 0 and serverid = 0 and channel != '0';
insert into `totalusercreate` (`channel`, `createday`, `dt`, `fiveminute`, `logtime`, `platform`, `serverid`, `tagvalue`, `timezone`, `userid`) values
('101', '2026-11-29', '2026-11-29', '1', '2026-11-29 10:00:00', 0, 0, '1', '8', 'u0021'),
('102', '2026-11-29', '2026-11-29', '1', '2026-11-29 10:05:00', 0, 0, '1', '8', 'u0022'),
('101', '2026-11-30', '2026-11-30', '1', '2026-11-30 10:00:00', 0, 0, '1', '8', 'u0011'),
('102', '2026-11-30', '2026-11-30', '1', '2026-11-30 10:05:00', 0, 0, '1', '8', 'u0012');
