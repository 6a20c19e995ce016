-- 样例数据(Impala)：realtime 预计算 TotalMacCreate(compute_timezone、computev3)，2026-12-01，timezone 8
-- 当天 dayuseractive_view 的其他设备都在 remove_deviceid_kudu(devicetype 1)里，adid_deviceid_num 打开时最后一步全部删掉；
-- d0041 不在其中，留下它的新增设备行(serverid、channel、platform、全部 四级)
insert into dayuseractive_view values
('101', 'd0041', '2026-12-01', '2026-12-01 10:40:00', '1', '1', '1', '1', '8', 'u0041');
