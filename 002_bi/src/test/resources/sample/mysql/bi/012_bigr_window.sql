-- Sample rows for the thirty-day window of BigRGatherGeneralSituation, 2026-12-01, timezone 8, channel 944 (no other sample row uses it):
-- uh4001 last logged in 29 days before the day (inside the 30 days 2026-11-02..2026-12-01), uh4002 30 days before
-- (outside), so thirtydayusernumber of 944 is 1 of totalusernumber 2
insert into `bigr_base_message` (`cashroleid`, `category`, `channel`, `channelid`, `createday`, `day`, `dayqian`, `maxczdt`, `maxlgdt`, `qian`, `roleid`, `rolelevel`, `rolename`, `serverid`, `timezone`, `userid`, `viplevel`) values
('rh4001', 1, '944', '944', '2026-10-01', '2026-12-01', 0, '2026-11-02', '2026-11-02', 600, 'rh4001', 10, 'rolename1', 1, '8', 'uh4001', 10),
('rh4002', 1, '944', '944', '2026-10-01', '2026-12-01', 0, '2026-11-01', '2026-11-01', 600, 'rh4002', 10, 'rolename1', 1, '8', 'uh4002', 10);
