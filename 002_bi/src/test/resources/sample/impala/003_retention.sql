-- 样例数据(Impala 侧)：设备标签，在 001_sample.sql 之后加载
-- devicetag 的 id 是设备号(addcash/dayuseractive 按 a.deviceid = t.id 关联)；这些设备 2026-12-01 活跃并充值
-- (d0061/d0062 不在 remove_deviceid_kudu 里，adid_deviceid_num 打开时 RealTimeDad 仍有设备)
insert into devicetag partition(dt, timezone) values
('d0001', '1', '2026-12-01', 8),
('d0002', '1', '2026-12-01', 8),
('d0011', '1', '2026-11-30', 8),
('d0012', '1', '2026-11-30', 8),
('d0021', '1', '2026-11-29', 8),
('d0022', '1', '2026-11-29', 8),
('d0061', '1', '2026-11-25', 8),
('d0062', '1', '2026-11-25', 8);
