-- Rows for the jobs in no task manager of schema/impala/003_unlisted_advertise.sql (2026-12-01, timezone 8), in the
-- columns that file adds

-- inappevent with its dt (computev2/computev3 AdvBehavior, computev3 AddeviceidAggregate, AdvTrackerConfigAggregateNew)
insert into inappevent (accountid, adgroup, adgroupid, adid, af_channel, appid, campaignid, campaignname, country, creativeid, creativename, deviceid, eventname, eventtime, logtime, networkname, partner, placement, platform, siteid, tracker, trackername, trackid, trackname, dt) values
('u0001', 'adgroup1', '1', 'd0001', 'placement1', 'appid1', '1', 'campaignname1', 'US', '1', 'creativename1', 'd0001', 'eventname1', 1796090400, '2026-12-01 10:00:00', 'networkname1', '', 'placement1', '1', 'siteid1', 'tracker1', 'trackername1', '1', 'trackname1', '2026-12-01');

-- a reattribution of d0011 with appid and af_channel, just before the one in 001_sample.sql, so that it is the first
-- of the day (computev2.offline.advertise.AdvBackMac)
insert into adreattribution (a, adgroup, adgroupid, adid, campaignid, campaignname, country, creativeid, creativename, dt, eventtime, networkname, platform, rn, siteid, tracker, appid, af_channel, partner, accountid) values
('1', 'adgroup1', '1', 'd0011', '1', 'campaignname1', 'US', '1', 'creativename1', '2026-12-01', 1796090990, 'networkname1', '1', '1', 'siteid1', 'tracker1', 'appid1', 'placement1', '', 'u0011');
