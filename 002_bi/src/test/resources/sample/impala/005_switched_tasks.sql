-- 样例数据(Impala)：按开关加入的任务(见 mysql/bi/004_switches.sql)所读的几行，2026-12-01，timezone 8

-- RemoveDevice：同一adid g0001 下 2 台设备(超过 adid_deviceid_num=1)
insert into addeviceid_view values
('g0001', 'd0031', '2026-12-01', 1796092200),
('g0001', 'd0032', '2026-12-01', 1796092500);

-- RemoveUser：当天在这两台设备上活跃的用户(RemoveDeviceUpdate / RemoveUserUpdate 的付费记录已在 001_sample.sql 的 paydevice、payuser 里)
insert into dayuseractive_view values
('101', 'd0031', '2026-12-01', '2026-12-01 10:30:00', '1', '1', '1', '1', '8', 'u0031'),
('102', 'd0032', '2026-12-01', '2026-12-01 10:35:00', '2', '2', '1', '1', '8', 'u0032');

-- RemoveRole：设备 d0031 当天建 2 个角色(超过 deviceid_roleid_num=1)
insert into rolecreate values
('101', '1', 'd0031', '2026-12-01', 'eventname1', 1796092200, '2026-12-01 10:30:00', 1, '1', 'r0031', 'rolename1', '1', 'u0031'),
('101', '1', 'd0031', '2026-12-01', 'eventname1', 1796092500, '2026-12-01 10:35:00', 1, '1', 'r9031', 'rolename1', '1', 'u0031');

-- IPAreaCz：激活日志里一个 ipareacz_view 还没有的 IP
insert into deviceactive (channel, deviceid, dt, eventtime, logtime, platform, clientip) values
('101', 'd0031', '2026-12-01', 1796092200, '2026-12-01 10:30:00', '1', '198.51.100.7');

-- AdvCommonInsights：CPA 渠道的新设备(价格见 ammp.project_channel：101networkname1、202networkname1)
insert into ad_adv_totalmaccreate_view values
('appid1', 'US', 'd0031', '2026-12-01', 'networkname1', 'placement1', '1', '0', 'siteid1', '8', 'tracker1', 'u0031', '101', 'CPA', 'tracker1:101'),
('appid1', 'US', 'd0032', '2026-12-01', 'networkname1', 'placement1', '2', '0', 'siteid1', '8', 'tracker1', 'u0032', '102', 'CPA', 'tracker1:abc');

-- UserOrDeviceidOneCountry：步骤日志的登录IP 10.0.0.1 在 iparea 里的国家(IP库给出 中国，即 one_country)
insert into iparea partition(dt, timezone) values
('10.0.0.1', '中国', '北京', '北京', '2026-12-01', 8);

-- RemoveRoleUpdate：被剔除的角色 r0031 当天充值(记为付费角色)
insert into addcash_view values
(6.0, '101', 'd0031', '2026-12-01', 1796092800, 'logid1', '1', 'r0031', '1', '1', 'u0031');
