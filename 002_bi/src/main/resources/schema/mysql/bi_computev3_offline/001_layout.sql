-- The older computev3 offline layout in database bi_computev3_offline (loaded after schema/mysql/bi/*.sql): the
-- tables those jobs write with other columns than the listed jobs give them. Each table is made anew in that layout.

-- computev2.offline.advertise.AdvConfigAggregate: adv_config(logday, platform, country, networkname, campaignname,
-- adgroup, creativename), without tracker and timezone, which the listed config jobs write and key on
-- (`UNIQUE (tracker, timezone)` for their `on duplicate key update`): here neither column is required nor keyed.
DROP TABLE IF EXISTS `adv_config`;
CREATE TABLE `adv_config` (
  `account_id` varchar(255) DEFAULT NULL,
  `adgroup` varchar(255) DEFAULT NULL,
  `adgroup_id` varchar(255) DEFAULT NULL,
  `agent_name` varchar(255) DEFAULT NULL,
  `agent_type` varchar(255) DEFAULT NULL,
  `app_id` varchar(255) DEFAULT NULL,
  `app_name` varchar(255) DEFAULT NULL,
  `bid_type_name` varchar(255) DEFAULT NULL,
  `campaign_id` varchar(255) DEFAULT NULL,
  `campaign_platform` varchar(255) DEFAULT NULL,
  `campaignname` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `creative_id` varchar(255) DEFAULT NULL,
  `creativename` varchar(255) DEFAULT NULL,
  `delivery_mode` int DEFAULT NULL,
  `delivery_mode_name` varchar(255) DEFAULT NULL,
  `designer` varchar(255) DEFAULT NULL,
  `dt` varchar(255) DEFAULT NULL,
  `external_action` varchar(255) DEFAULT NULL,
  `logday` varchar(255) DEFAULT NULL,
  `main_body` varchar(255) DEFAULT NULL,
  `material` varchar(255) DEFAULT NULL,
  `material_md5` varchar(255) DEFAULT NULL,
  `material_name` varchar(255) DEFAULT NULL,
  `material_type` varchar(255) DEFAULT NULL,
  `media` varchar(255) DEFAULT NULL,
  `networkname` varchar(255) DEFAULT NULL,
  `optimizer` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `timezone` varchar(100) DEFAULT NULL,
  `track_id` varchar(255) DEFAULT NULL,
  `track_name` varchar(255) DEFAULT NULL,
  `tracker` varchar(100) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
