-- Sample rows of the tests of mended faults, the config aggregates (AmmpConfigAggregate,
-- AdvTrackerConfigAggregateNew): a tracker first seen on 2026-11-30, timezone 8, that the run of 2026-12-01 copies
-- to the Impala adv_config partition of the timezone along with that day's trackers.
insert into `adv_config` (`account_id`, `adgroup`, `adgroup_id`, `campaign_id`, `campaign_platform`, `campaignname`, `creative_id`, `creativename`, `delivery_mode`, `logday`, `media`, `networkname`, `timezone`, `tracker`) values
('account_id1', 'adgroup1', 'adgroup_id1', 'accampaign0', '1', 'accampaign0', 'creative_id1', 'creativename1', 1, '2026-11-30', 'media1', 'networkname1', '8', 'actracker0');
