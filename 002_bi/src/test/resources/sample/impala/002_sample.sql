insert into adv_country values
('us', 'US'),
('cn', '中国');

-- 新设备 d0051(adid g0051)：2026-12-01 10:50 首次出现，不在 remove_deviceid_kudu 里，也还没写进 addeviceidaggregate；
-- realtime.advertise 的 RealtimeAddeviceidAggregate(adnewdevice_view，或 addeviceid_view + adevent_view)和
-- RealtimeAdvNewMac(adnewdevice_kudu)在样例数据上为它写行
insert into adnewdevice_view values
('g0051', 'appid1', '101', 'US', 'd0051', '2026-12-01', 1796093400, '10.0.0.1', '1', 'networkname1', '1', 'siteid1', 'tracker1', 'trackername1', 'u0051');

insert into adnewdevice_kudu values
('g0051', 'appid1', 'attribution_install', '101', 'US', 'd0051', '2026-12-01', 1796093400, '10.0.0.1', '2026-12-01 10:50:00', '1', 'networkname1', '1', '1', 'siteid1', 'tracker1', 'trackername1', 'u0051');

insert into addeviceid_view values
('g0051', 'd0051', '2026-12-01', 1796093400);

insert into adevent_view values
('adgroup1', '1', 'g0051', '1', 'appid1', '1', 'campaignname1', 'US', '1', 'creativename1', 'd0051', '2026-12-01', 1796093400, '10.0.0.1', '2026-12-01 10:50:00', 'networkname1', '1', 'siteid1', 'tracker1', 'trackername1');
