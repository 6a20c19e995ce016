-- 样例开关(BI 库 system_config)：打开任务管理器里按开关才加入的任务，在 001_sample.sql 之后载入
-- adv_third_media=fennolor: computev2 实时广告的 TotalNoTrackNewDevice/RealtimeDayAddcash/RealtimeDayUserActive/IPAreaCz/AdvCommonInsights
-- adid_deviceid_num: 同一adid的设备数超过此值的设备剔除(RemoveDevice/RemoveDeviceUpdate)
-- remove_userid=true: 剔除用户(RemoveUser/RemoveUserUpdate)
-- deviceid_roleid_num: 同一设备的角色数超过此值的角色剔除(RemoveRole/RemoveRoleUpdate)
-- one_country: 单一国家(IP库给出的国家名)，非 false 时加入 ...OneCountry/RealtimeIpArea
-- one_country_stepcode: 取登录IP的步骤
-- workRoomUpate=true: 更新白名单(Remove*Update)

update system_config set enumValue = 'true' where enumName = 'remove_userid';
update system_config set enumValue = '中国' where enumName = 'one_country';

insert into system_config (enumName, enumValue) values
('adv_third_media', 'fennolor'),
('adid_deviceid_num', '1'),
('deviceid_roleid_num', '1'),
('one_country_stepcode', '1'),
('workRoomUpate', 'true');
