-- Sample rows of the tests of mended faults, special_handle: an attributed ad event of 2026-12-01 (device d0131) whose
-- clickid, idfa and other columns are null, which CleanAdevent copies into adevent keeping them null; users u0001 (in
-- fake_data_devicemodel's 2026-12-01 partition only) and u0011 (also in 2026-11-30's) at step 20100 on 2026-12-01, of
-- whom FakeDataDevicemodel, run again for that day, keeps u0001 only.
insert into adevent_bak (accountid, adgroup, adid, appid, attributiontype, campaignname, country, creativename, deviceid, dt,
                         eventtime, logtime, networkname, platform, projectid, siteid, tracker, trackername) values
('1', 'adgroup1', 'd0131', 'appid1', '1', 'campaignname1', 'US', 'creativename1', 'd0131', '2026-12-01',
 1796092200, '2026-12-01 10:30:00', 'networkname1', '1', '1', 'siteid1', 'tracker1', 'trackername1');

insert into steplogreport (channel, clientip, deviceid, devicemodel, dt, eventtime, logid, logtime, platform, serverid, stepcode, userid, uuid) values
('101', '10.0.0.1', 'd0001', 'devicemodel1', '2026-12-01', 1796090520, 'logid1', '2026-12-01 10:02:00', '1', '1', 20100, 'u0001', 'd0001'),
('101', '10.0.0.1', 'd0011', 'devicemodel1', '2026-12-01', 1796091120, 'logid1', '2026-12-01 10:12:00', '1', '1', 20100, 'u0011', 'd0011');
