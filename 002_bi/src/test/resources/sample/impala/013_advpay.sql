-- Sample rows of the tests of mended faults, computev3 advertise AdvActiveTran / AdvBehavior: an ad event and an in-app
-- event of tracker1 with no platform on 2026-12-01 (adid apa1, device apd1, in no id map), the day's earliest, so the
-- config jobs that keep each tracker's latest event do not pick them
insert into adevent (a, accountid, adgroup, adgroupid, adid, af_channel, appid, appname, attributiontype, campaignid, campaignname, country, creativeid, creativename, designer, deviceid, eventtime, ip, logtime, mainbody, material, media, media_category, networkname, optimizer, platform, puttype, rn, siteid, tracker, trackername, dt) values
('1', 'apu1', 'adgroup1', '1', 'apa1', '1', 'appid1', 'appname1', '1', '1', 'campaignname1', 'US', '1', 'creativename1', 'designer1', 'apd1', 1796083200, '10.0.0.1', '2026-12-01 08:00:00', '1', '1', 'media1', '1', 'networkname1', '1', null, '1', '1', 'siteid1', 'tracker1', 'trackername1', '2026-12-01');

insert into inappevent (accountid, adgroup, adgroupid, adid, af_channel, appid, campaignid, campaignname, country, creativeid, creativename, deviceid, eventname, eventtime, logtime, networkname, partner, placement, platform, siteid, tracker, trackername, trackid, trackname, dt) values
('apu1', 'adgroup1', '1', 'apa1', 'placement1', 'appid1', '1', 'campaignname1', 'US', '1', 'creativename1', 'apd1', 'eventname1', 1796083200, '2026-12-01 08:00:00', 'networkname1', '', 'placement1', null, 'siteid1', 'tracker1', 'trackername1', '1', 'trackname1', '2026-12-01');
