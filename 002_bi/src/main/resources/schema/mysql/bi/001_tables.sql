-- BI 库(MySQL/MariaDB)：作业读写的表，列取自作业自身的 SQL

CREATE TABLE IF NOT EXISTS `acitve_user_left` (
  `channelid` int DEFAULT 0,
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `remainnum` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_device` (
  `active_device` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `role_number` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_instance_status_rolenum` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `instancetid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `status` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_instance_status_times` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `instancetid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `status` int DEFAULT NULL,
  `sumpasstime` bigint DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_instance_stay` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `instancetid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_occupation_statistics` (
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `occupationid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_school_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `occupation` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_task_status_rolenum` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `status` int DEFAULT NULL,
  `taskid` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_task_status_times` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `status` int DEFAULT NULL,
  `sumpasstime` int DEFAULT NULL,
  `taskid` int DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_task_stay` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `taskid` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_role_vip_level_num` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `viplevel` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_10_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level_name` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` int DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_120day_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` int DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_5_level_first_addcash` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level_name` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `sumcashadd` bigint DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_60day_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_90day_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_addcash_produce` (
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `sumyuanbaoadd` bigint DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `usernum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_month_left` (
  `active_user_month_left` varchar(255) DEFAULT NULL,
  `afternum` varchar(255) DEFAULT NULL,
  `beforenum` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_second_left` (
  `active_user_second_left` varchar(255) DEFAULT NULL,
  `afternum` varchar(255) DEFAULT NULL,
  `beforenum` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_seven_left` (
  `active_user_seven_left` double DEFAULT NULL,
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_six_left` (
  `active_user_six_left` double DEFAULT NULL,
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `active_user_third_left` (
  `active_user_third_left` double DEFAULT NULL,
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `acu` (
  `acu` bigint DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `number` bigint DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `sumonlinenum` bigint DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_active` (
  `logdate` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_active_tracker` (
  `appid` varchar(255) DEFAULT NULL,
  `attribution` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `devicepaymoney` int DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `matchins` varchar(255) DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `newuser` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `paymoney` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `rolecreatedevice` int DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `tdactivate` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_active_tracker_asa` (
  `attribution` varchar(255) DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_activethird_tracker` (
  `logdate` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_behavior_tracker` (
  `appid` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `eventname` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `num` int DEFAULT NULL,
  `num_dist` int DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `siteid` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_consume` (
  `consume` double DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_device_totalpaythird_tracker` (
  `appid` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `reattributed` int DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalpay` int DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_server_active_tracker` (
  `appid` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `devicepaymoney` int DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `newuser` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `paymoney` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `rolecreatedevice` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `siteid` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_totalpay` (
  `logdate` datetime DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `networkname` varchar(255) DEFAULT NULL,
  `campaignname` varchar(255) DEFAULT NULL,
  `adgroup` varchar(255) DEFAULT NULL,
  `creativename` varchar(255) DEFAULT NULL,
  `totalpay` int DEFAULT NULL,
  `nums` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_totalpaydevice_tracker` (
  `logdate` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_totalpaythird_tracker` (
  `logdate` datetime DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `totalpay` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_totalpayuser` (
  `logdate` datetime DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `networkname` varchar(255) DEFAULT NULL,
  `campaignname` varchar(255) DEFAULT NULL,
  `adgroup` varchar(255) DEFAULT NULL,
  `creativename` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_totalpayuser_tracker` (
  `logdate` datetime DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `userid` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `channelname` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ad_adv_totalpayuserthird_tracker` (
  `logdate` datetime DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `addcash_balance` (
  `addtype` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `outerorderidnum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `sumcashadd` bigint DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `addcash_statistics` (
  `cashadd` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `productid` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalcash` int DEFAULT NULL,
  `usernum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `addcash_user` (
  `addcash_device` int DEFAULT NULL,
  `addcash_user` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `addcash_user_area` (
  `addcash_device` int DEFAULT NULL,
  `addcash_user` int DEFAULT NULL,
  `area` varchar(255) DEFAULT NULL,
  `endday` varchar(255) DEFAULT NULL,
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `addcash_user_structure` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `paycount` bigint DEFAULT NULL,
  `period` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `usercount` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `addcash_user_tag` (
  `addcash_user` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `endday` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` datetime DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_adv_active_tracker` (
  `country` varchar(100) NOT NULL DEFAULT '0',
  `incometillnow` double DEFAULT NULL,
  `install` int DEFAULT NULL,
  `logdate` varchar(100) NOT NULL DEFAULT '0',
  `newpay` double DEFAULT NULL,
  `newpayuser` int DEFAULT NULL,
  `newuser` int DEFAULT NULL,
  `payusertillnow` int DEFAULT NULL,
  `platform` varchar(100) NOT NULL DEFAULT '0',
  `reattributed` varchar(100) NOT NULL DEFAULT '0',
  `reattribution` int DEFAULT NULL,
  `timezone` int NOT NULL DEFAULT 0,
  `tracker` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_adjust_adv_active_tracker` (`logdate`, `platform`, `country`, `tracker`, `reattributed`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_adv_remainandpay_tracker` (
  `country` varchar(100) NOT NULL DEFAULT '0',
  `createdate` varchar(100) NOT NULL DEFAULT '0',
  `period` int NOT NULL DEFAULT 0,
  `platform` varchar(100) NOT NULL DEFAULT '0',
  `reattributed` varchar(100) NOT NULL DEFAULT '0',
  `remainnum` int DEFAULT NULL,
  `timezone` int NOT NULL DEFAULT 0,
  `totalpay` double DEFAULT NULL,
  `tracker` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_adjust_adv_remainandpay_tracker` (`createdate`, `period`, `platform`, `country`, `tracker`, `reattributed`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_adv_totalpay_tracker` (
  `country` varchar(255) DEFAULT NULL,
  `createdate` datetime DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `period` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `reattributed` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalpay` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_adv_totalpaythird_tracker` (
  `country` varchar(255) DEFAULT NULL,
  `createdate` datetime DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `period` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `reattributed` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalpay` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_adv_totalpayuser_tracker` (
  `adid` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `period` int DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `reattributed` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_adv_totalpayuserthird_tracker` (
  `adid` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `period` int DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `reattributed` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adjust_daily_param` (
  `paramname` varchar(255) DEFAULT NULL,
  `paramvalue` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_account_config` (
  `account_id` varchar(255) DEFAULT NULL,
  `discount` varchar(255) DEFAULT NULL,
  `media` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_active_back` (
  `country` varchar(255) DEFAULT NULL,
  `devicepaymoney` int DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `matchins` int DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `tdactivate` int DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_active_third_back` (
  `logdate` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_common_insights` (
  `account_id` varchar(255) DEFAULT NULL,
  `ad_id` varchar(255) DEFAULT NULL,
  `ad_name` varchar(255) DEFAULT NULL,
  `adgroup_id` varchar(255) DEFAULT NULL,
  `adgroup_name` varchar(255) DEFAULT NULL,
  `agent_name` varchar(255) DEFAULT NULL,
  `campaign_id` varchar(255) DEFAULT NULL,
  `campaign_name` varchar(255) DEFAULT NULL,
  `clicks` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `currency` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `impressions` varchar(255) DEFAULT NULL,
  `media` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `spend` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_config` (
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
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  `track_id` varchar(255) DEFAULT NULL,
  `track_name` varchar(255) DEFAULT NULL,
  `tracker` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_adv_config` (`tracker`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_config_view` (
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_country` (
  `code` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_material_insights` (
  `account_id` varchar(255) DEFAULT NULL,
  `ad_id` varchar(255) DEFAULT NULL,
  `ad_id_list` varchar(255) DEFAULT NULL,
  `ad_name` varchar(255) DEFAULT NULL,
  `adgroup_id` varchar(255) DEFAULT NULL,
  `adgroup_name` varchar(255) DEFAULT NULL,
  `campaign_id` varchar(255) DEFAULT NULL,
  `campaign_name` varchar(255) DEFAULT NULL,
  `material_id` varchar(255) DEFAULT NULL,
  `material_md5` varchar(255) DEFAULT NULL,
  `material_name` varchar(255) DEFAULT NULL,
  `material_type` varchar(255) DEFAULT NULL,
  `media` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_new_device_ltv` (
  `addcash_device` bigint DEFAULT NULL,
  `cashadd` bigint DEFAULT NULL,
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_totalpay_device` (
  `flag` int DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `deviceid` varchar(255) DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `channelname` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_totalpay_device_third` (
  `flag` int DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `adv_totalpay_device_type` (
  `id` bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `flag` int DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `deviceid` varchar(255) DEFAULT NULL,
  `usertype` int DEFAULT NULL,
  `activeday` int DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `channelname` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `advconfigaggregate` (
  `adgroup` varchar(255) DEFAULT NULL,
  `campaign` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `creative` varchar(255) DEFAULT NULL,
  `logday` datetime DEFAULT NULL,
  `network` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `af_realization_base_data` (
  `adstatus` int DEFAULT NULL,
  `channelid` int DEFAULT 0,
  `day` varchar(255) DEFAULT NULL,
  `nums` bigint DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` int DEFAULT 0,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `af_third_realization_base_data` (
  `adunit` varchar(255) DEFAULT NULL,
  `day` varchar(255) DEFAULT NULL,
  `impressions` bigint DEFAULT NULL,
  `monetizationnetwork` varchar(255) DEFAULT NULL,
  `nums` bigint DEFAULT NULL,
  `pays` double DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `segment` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `agent_account` (
  `account_id` varchar(255) DEFAULT NULL,
  `agent_name` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `agent_track` (
  `agent_name` varchar(255) DEFAULT NULL,
  `track_id` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ammp_active_device_again` (
  `active_device` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `back_mac_14day` (
  `activenewusermacs` int DEFAULT NULL,
  `activeoldusermacs` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `macnewuser` int DEFAULT NULL,
  `macolduser` int DEFAULT NULL,
  `newusermacrate` double DEFAULT NULL,
  `oldusermacrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `back_mac_30day` (
  `activenewusermacs` int DEFAULT NULL,
  `activeoldusermacs` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `macnewuser` int DEFAULT NULL,
  `macolduser` int DEFAULT NULL,
  `newusermacrate` double DEFAULT NULL,
  `oldusermacrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `back_mac_7day` (
  `activenewusermacs` int DEFAULT NULL,
  `activeoldusermacs` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `macnewuser` int DEFAULT NULL,
  `macolduser` int DEFAULT NULL,
  `newusermacrate` double DEFAULT NULL,
  `oldusermacrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `back_user_14day` (
  `activeuser` int DEFAULT NULL,
  `activevipuser` int DEFAULT NULL,
  `backrate` double DEFAULT NULL,
  `backuser` int DEFAULT NULL,
  `backviprate` double DEFAULT NULL,
  `backvipuser` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `back_user_30day` (
  `activeuser` int DEFAULT NULL,
  `activevipuser` int DEFAULT NULL,
  `backrate` double DEFAULT NULL,
  `backuser` int DEFAULT NULL,
  `backviprate` double DEFAULT NULL,
  `backvipuser` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `back_user_7day` (
  `activeuser` int DEFAULT NULL,
  `activevipuser` int DEFAULT NULL,
  `backrate` double DEFAULT NULL,
  `backuser` int DEFAULT NULL,
  `backviprate` double DEFAULT NULL,
  `backvipuser` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bi_adv_type_value` (
  `adv_type` varchar(255) DEFAULT NULL,
  `adv_value` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bi_channel` (
  `area` varchar(255) DEFAULT NULL,
  `id` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bi_platform` (
  `id` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bigr_active_situation` (
  `avtimechange` double DEFAULT NULL,
  `category` int DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `day` varchar(255) DEFAULT NULL,
  `daychange` double DEFAULT NULL,
  `fourteenloss` int DEFAULT NULL,
  `lastavtime` double DEFAULT NULL,
  `lastlastavtime` double DEFAULT NULL,
  `lastlastloginday` int DEFAULT NULL,
  `lastlastmaxlv` int DEFAULT NULL,
  `lastloginday` int DEFAULT NULL,
  `lastmaxlv` int DEFAULT NULL,
  `rolename` varchar(255) DEFAULT NULL,
  `sevenloss` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bigr_base_message` (
  `cashroleid` varchar(255) DEFAULT NULL,
  `category` int DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `createday` varchar(255) DEFAULT NULL,
  `day` varchar(255) DEFAULT NULL,
  `dayqian` int DEFAULT NULL,
  `maxczdt` varchar(255) DEFAULT NULL,
  `maxlgdt` varchar(255) DEFAULT NULL,
  `qian` int DEFAULT NULL,
  `roleid` varchar(255) DEFAULT NULL,
  `rolelevel` int DEFAULT NULL,
  `rolename` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL,
  `viplevel` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bigr_pay_situation` (
  `category` int DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` varchar(255) DEFAULT NULL,
  `fourteennotpay` int DEFAULT NULL,
  `lastlastpaycount` int DEFAULT NULL,
  `lastlastpayday` int DEFAULT NULL,
  `lastlastqian` int DEFAULT NULL,
  `lastpaycount` int DEFAULT NULL,
  `lastpayday` int DEFAULT NULL,
  `lastqian` int DEFAULT NULL,
  `paychange` double DEFAULT NULL,
  `qianchange` double DEFAULT NULL,
  `sevennotpay` int DEFAULT NULL,
  `sevenpayday` int DEFAULT NULL,
  `sevenqian` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bigr_total_situation` (
  `activeuserqian` int DEFAULT NULL,
  `activeuserqianpercent` double DEFAULT NULL,
  `category` int DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` varchar(255) DEFAULT NULL,
  `dayactiveusernumber` int DEFAULT NULL,
  `newusernumber` int DEFAULT NULL,
  `newuserqian` int DEFAULT NULL,
  `newuserqianpercent` double DEFAULT NULL,
  `thirtydayusernumber` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalusernumber` int DEFAULT NULL,
  `userpercent` double DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `da_logintimes` (
  `averagetimes` double DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `totaltimes` bigint DEFAULT NULL,
  `usernums` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `da_playtime` (
  `channelid` varchar(255) DEFAULT '0',
  `da_playtime` bigint DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `sumplaytime` bigint DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `useridnum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `da_playtime_area` (
  `area` varchar(255) DEFAULT NULL,
  `da_playtime` bigint DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `sumplaytime` bigint DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `useridnum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `da_playtime_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `da_playtime` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `sumplaytime` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `useridnum` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `dau` (
  `channelid` varchar(255) DEFAULT '0',
  `dad` int DEFAULT NULL,
  `dau` int DEFAULT NULL,
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `dau_area` (
  `area` varchar(255) DEFAULT NULL,
  `dad` int DEFAULT NULL,
  `dau` int DEFAULT NULL,
  `endday` varchar(255) DEFAULT NULL,
  `startday` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `dau_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `dau` varchar(255) DEFAULT NULL,
  `endday` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` datetime DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `dayroleactive` (
  `dt` varchar(255) DEFAULT NULL,
  `roleid` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `dayuseractive` (
  `deviceid` varchar(255) DEFAULT NULL,
  `dt` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_120day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_120day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_180day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_180day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_360day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_360day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_60day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_60day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_90day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_90day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_five_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_five_left` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_five_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_four_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_four_left` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_fourteen_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_fourteen_left` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_fourteen_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_left` (
  `channelid` varchar(255) DEFAULT '0',
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `remainnum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_month_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_month_left` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_month_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_second_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_second_left` varchar(255) DEFAULT NULL,
  `devicecreatenum` varchar(255) DEFAULT NULL,
  `logindevicenum` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_second_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_seven_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_seven_left` varchar(255) DEFAULT NULL,
  `devicecreatenum` varchar(255) DEFAULT NULL,
  `logindevicenum` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_seven_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_six_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_six_left` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_six_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_third_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_third_left` varchar(255) DEFAULT NULL,
  `devicecreatenum` varchar(255) DEFAULT NULL,
  `logindevicenum` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `device_third_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `first_addcash_user` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `first_addcash_user` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `first_pay_device_days_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_days_left` varchar(255) DEFAULT NULL,
  `first_pay_day` varchar(255) DEFAULT NULL,
  `first_pay_device_num` varchar(255) DEFAULT NULL,
  `login_device_num` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_120day_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_60day_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_90day_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_five_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_five_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_four_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_four_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_fourteen_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_fourteen_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_left` (
  `channelid` varchar(255) DEFAULT '0',
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `remainnum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_month_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_month_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_second_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_second_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_seven_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_seven_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_six_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_six_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `firstpay_user_third_left` (
  `afternum` int DEFAULT NULL,
  `beforenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `firstpay_user_third_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `iterative_event_analysis` (
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `finishnum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `stepcode` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `uuidnum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `iterative_event_analysis_devicemodel` (
  `channelid` varchar(255) DEFAULT '0',
  `devicemodel` varchar(255) DEFAULT NULL,
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `stepcode` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `uuidnum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `kuaishou_ad_campaign` (
  `campaign_id` varchar(255) DEFAULT NULL,
  `delivery_mode_name` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `kuaishou_ad_unit` (
  `bid_type` varchar(255) DEFAULT NULL,
  `deep_conversion_type_name` varchar(255) DEFAULT NULL,
  `ocpx_action_type_name` varchar(255) DEFAULT NULL,
  `unit_id` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `mall_statistics_10_level` (
  `channelid` varchar(255) DEFAULT '0',
  `currencytype` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `param` bigint DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `reason` int DEFAULT NULL,
  `rolelevel` int DEFAULT NULL,
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `sumchangenum` bigint DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `mall_statistics_10_level_no_param` (
  `channelid` varchar(255) DEFAULT '0',
  `currencytype` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `reason` int DEFAULT NULL,
  `rolelevel` int DEFAULT NULL,
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `sumchangenum` bigint DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `mall_statistics_all` (
  `channelid` varchar(255) DEFAULT '0',
  `currencytype` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `param` bigint DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `reason` int DEFAULT NULL,
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `sumchangenum` bigint DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `mall_statistics_all_no_param` (
  `channelid` varchar(255) DEFAULT '0',
  `currencytype` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `reason` int DEFAULT NULL,
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `sumchangenum` bigint DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_device` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_device` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_device_addcash_device` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_device_addcash_device` int DEFAULT NULL,
  `new_device_cashadd` bigint DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_device_ltv` (
  `addcash_device` bigint DEFAULT NULL,
  `cashadd` bigint DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_device_ltv_tag` (
  `addcash_device` bigint DEFAULT NULL,
  `cashadd` bigint DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_device_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_device` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_role` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_country_occupation_statistics` (
  `channelid` varchar(255) DEFAULT '0',
  `countryid` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `occupationid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_occupation_statistics` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `occupationid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_school_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `occupation` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_school_pass_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `occupation` int DEFAULT NULL,
  `passtype` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_school_second_loss_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `occupation` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_second_loss_instance_stay` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `instancetid` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_task_status_rolenum` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `status` int DEFAULT NULL,
  `taskid` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_role_task_status_times` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `status` int DEFAULT NULL,
  `sumpasstime` int DEFAULT NULL,
  `taskid` int DEFAULT NULL,
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user_addcash_user` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `distinct_new_user_addcash_user` int DEFAULT NULL,
  `new_user_addcash_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user_ltv` (
  `addcash_user` bigint DEFAULT NULL,
  `cashadd` bigint DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user_ltv_tag` (
  `addcash_user` bigint DEFAULT NULL,
  `cashadd` bigint DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `endday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `startday` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `new_user_totalcash` (
  `channelid` varchar(255) DEFAULT '0',
  `createday` varchar(255) DEFAULT NULL,
  `distinct_totalcash` int DEFAULT NULL,
  `logday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalcash` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `paydevice` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` datetime DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  KEY `createday_index` (`createday`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `paydevice_second_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftdevice` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `paydevice_second_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `paydevice_seven_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftdevice` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `paydevice_seven_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `paydevice_third_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftdevice` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `paydevice_third_left` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `payuser` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` datetime DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `payuser_second_left` (
  `channelid` int DEFAULT 0,
  `day` datetime DEFAULT NULL,
  `leftuser` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `payuser_second_left` double DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `payuser_seven_left` (
  `channelid` int DEFAULT 0,
  `day` datetime DEFAULT NULL,
  `leftuser` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `payuser_seven_left` double DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `payuser_third_left` (
  `channelid` int DEFAULT 0,
  `day` datetime DEFAULT NULL,
  `leftuser` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `payuser_third_left` double DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pcu` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `pcu` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realdeviceid` (
  `androidid` varchar(255) DEFAULT NULL,
  `caid1` varchar(255) DEFAULT NULL,
  `caid2` varchar(255) DEFAULT NULL,
  `day` varchar(255) DEFAULT NULL,
  `idfa` varchar(255) DEFAULT NULL,
  `imei` varchar(255) DEFAULT NULL,
  `nowdeviceid` varchar(255) DEFAULT NULL,
  `oaid` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `realdeviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_activeuser` (
  `channelid` varchar(255) DEFAULT '0',
  `deviceid` varchar(255) DEFAULT NULL,
  `eventtime` varchar(255) DEFAULT NULL,
  `logday` int DEFAULT NULL,
  `loginip` varchar(255) DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `userid` varchar(255) DEFAULT NULL,
  KEY `activeuser_logday_index` (`logday`),
  KEY `activeuser_mac_index` (`deviceid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_activeuser_tagvalue` (
  `channelid` varchar(255) DEFAULT '0',
  `deviceid` varchar(255) DEFAULT NULL,
  `devicetagvalue` varchar(255) DEFAULT NULL,
  `logday` datetime DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `userid` varchar(255) DEFAULT NULL,
  `usertagvalue` varchar(255) DEFAULT NULL,
  KEY `activeuser_logday_index` (`logday`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash` (
  `cashadd` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `deviceid` varchar(255) DEFAULT NULL,
  `eventtime` varchar(255) DEFAULT NULL,
  `fiveminute` varchar(255) DEFAULT NULL,
  `logday` int DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash_device` (
  `addcash_device` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash_device_tag` (
  `addcash_device` int DEFAULT NULL,
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_addcash_device_tag` (`day`, `timezone`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash_user` (
  `addcash_user` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash_user_by_hour` (
  `addcash_user` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash_user_tag` (
  `addcash_user` int DEFAULT NULL,
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_addcash_user_tag` (`day`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_addcash_user_tag_by_hour` (
  `addcash_user` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_cashadd` (
  `cashadd` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_cashadd_by_hour` (
  `cashadd` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_cashadd_tag` (
  `cashadd` int DEFAULT NULL,
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_cashadd_tag` (`day`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_cashadd_tag_by_hour` (
  `cashadd` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_citycount` (
  `channelid` varchar(255) DEFAULT '0',
  `citycount` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_citycount_by_quantum` (
  `channelid` varchar(255) DEFAULT '0',
  `citycount` bigint DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `quantum` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  UNIQUE KEY `uk_realtime_citycount_by_quantum` (`day`, `quantum`, `serverid`, `channelid`, `platformid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_dad` (
  `channelid` varchar(255) DEFAULT '0',
  `dad` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_dad_tag` (
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `dad` int DEFAULT NULL,
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_dad_tag` (`day`, `timezone`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_dau` (
  `channelid` varchar(255) DEFAULT '0',
  `dau` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_dau_tag` (
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `dau` int DEFAULT NULL,
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_dau_tag` (`day`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_dau_total_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `dau` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_device_days_left` (
  `channelid` varchar(255) DEFAULT '0',
  `createday` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `device_days_left` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_device_ltv` (
  `channelid` varchar(255) DEFAULT '0',
  `createday` datetime DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `total_cash` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_device_second_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_device_third_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `device_left_rate` double DEFAULT NULL,
  `devicecreatenum` int DEFAULT NULL,
  `logindevicenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_deviceid_tag` (
  `day` varchar(255) DEFAULT NULL,
  `deviceid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  UNIQUE KEY `uk_realtime_deviceid_tag` (`deviceid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_distinct_new_user` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_first_pay_user` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `first_pay_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_iparea` (
  `day` varchar(255) DEFAULT NULL,
  `ip` varchar(255) DEFAULT NULL,
  `ipcountry` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_ltv` (
  `channelid` int DEFAULT 0,
  `createday` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL,
  `total_cash` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_mac_second_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginmacnum` int DEFAULT NULL,
  `mac_second_left` double DEFAULT NULL,
  `maccreatenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_mac_seven_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginmacnum` int DEFAULT NULL,
  `mac_seven_left` double DEFAULT NULL,
  `maccreatenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_mac_third_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginmacnum` int DEFAULT NULL,
  `mac_third_left` double DEFAULT NULL,
  `maccreatenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_device` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_device` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_device_addcash_device_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` varchar(255) DEFAULT NULL,
  `new_device_addcash_device` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_device_playtime` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_device` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_device_tag` (
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `new_device` int DEFAULT NULL,
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_new_device_tag` (`day`, `timezone`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_addcash_user_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `new_user_addcash_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_addcash_user_tag_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `new_user_addcash_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_cashadd_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `new_user_cashadd` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_cashadd_tag_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `new_user_cashadd` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_tag` (
  `channelid` varchar(100) NOT NULL DEFAULT '0',
  `day` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
  `new_user` int DEFAULT NULL,
  `platformid` varchar(100) NOT NULL DEFAULT '0',
  `serverid` varchar(100) NOT NULL DEFAULT '0',
  `tagvalue` varchar(100) NOT NULL DEFAULT '0',
  `time` varchar(100) NOT NULL DEFAULT '0',
  `timezone` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_new_user_tag` (`day`, `time`, `serverid`, `channelid`, `platformid`, `tagvalue`, `timezone`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_new_user_tag_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_newuser_rolecreate_byhour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `newuser_rolecreate` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_onlinenum` (
  `a` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `eventtime` varchar(255) DEFAULT NULL,
  `logday` datetime DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `num` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `quantum` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_onlinenum_by_quantum` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `onlinenum` bigint DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `quantum` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  UNIQUE KEY `uk_realtime_onlinenum_by_quantum` (`day`, `timezone`, `quantum`, `serverid`, `channelid`, `platformid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_rolecreate` (
  `channelid` varchar(255) DEFAULT '0',
  `eventtime` varchar(255) DEFAULT NULL,
  `logday` datetime DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `roleid` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_rolecreate_num` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolecreate_num` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_rolelogout` (
  `deviceid` varchar(255) DEFAULT NULL,
  `playtime` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_steplogreport` (
  `channelid` varchar(255) DEFAULT '0',
  `clientip` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `eventtime` varchar(255) DEFAULT NULL,
  `logday` int DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `stepcode` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_tag` (
  `day` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `userid` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_tag` (`userid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_tdevent` (
  `deviceid` varchar(255) DEFAULT NULL,
  `ip` varchar(255) DEFAULT NULL,
  `logday` datetime DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_active_num` (
  `activenum` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `livenum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `time` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_active_num_tag` (
  `activenum` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `livenum` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_days_left` (
  `channelid` varchar(255) DEFAULT '0',
  `createday` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_days_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_second_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_second_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_second_left_by_hour` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `hour` int DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_second_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_second_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_seven_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_seven_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_third_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_third_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_user_third_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `realtime_userid_one_tag` (
  `day` varchar(255) DEFAULT NULL,
  `tagvalue` varchar(255) DEFAULT NULL,
  `userid` varchar(100) NOT NULL DEFAULT '0',
  UNIQUE KEY `uk_realtime_userid_one_tag` (`userid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `refund_data` (
  `channelid` varchar(255) DEFAULT '0',
  `createday` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `daycash` bigint DEFAULT NULL,
  `dayrefundcash` bigint DEFAULT NULL,
  `maxcashday` varchar(255) DEFAULT NULL,
  `maxloginday` varchar(255) DEFAULT NULL,
  `maxrefoundday` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `totalcash` bigint DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `reinstall_view` (
  `adid` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `remain_currency` (
  `channelid` varchar(255) DEFAULT '0',
  `currencytype` int DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `remain` bigint DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `remove_deviceid` (
  `day` varchar(255) DEFAULT NULL,
  `deviceid` varchar(100) NOT NULL DEFAULT '0',
  `devicetype` int DEFAULT NULL,
  UNIQUE KEY `uk_remove_deviceid` (`deviceid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `remove_roleid` (
  `day` varchar(255) DEFAULT NULL,
  `roleid` varchar(100) NOT NULL DEFAULT '0',
  `roletype` int DEFAULT NULL,
  UNIQUE KEY `uk_remove_roleid` (`roleid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `remove_userid` (
  `day` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `updateday` varchar(255) DEFAULT NULL,
  `userid` varchar(100) NOT NULL DEFAULT '0',
  `usersource` int DEFAULT NULL,
  `usertype` int DEFAULT NULL,
  UNIQUE KEY `uk_remove_userid` (`userid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_activity_join_num` (
  `activityid` varchar(255) DEFAULT NULL,
  `activitytype` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `viplevel` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_activity_join_rate` (
  `activityid` varchar(255) DEFAULT NULL,
  `activitytype` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `joinnum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `rolenum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `viplevel` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_120day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_60day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_90day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_five_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_four_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_fourteen_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_left` (
  `channelid` int DEFAULT 0,
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `remainnum` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_month_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_second_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_seven_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_six_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `role_school_third_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftrate` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `roleactive` int DEFAULT NULL,
  `rolecreate` int DEFAULT NULL,
  `school` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `rolecreate` (
  `dt` varchar(255) DEFAULT NULL,
  `eventtime` varchar(255) DEFAULT NULL,
  `occupation` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `roleid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sdk_user` (
  `apple` int DEFAULT NULL,
  `day` varchar(255) DEFAULT NULL,
  `facebook` int DEFAULT NULL,
  `fennolor` int DEFAULT NULL,
  `gamecenter` int DEFAULT NULL,
  `googleplay` int DEFAULT NULL,
  `guest` int DEFAULT NULL,
  `instagram` int DEFAULT NULL,
  `line` int DEFAULT NULL,
  `projectid` int DEFAULT NULL,
  `qq` int DEFAULT NULL,
  `sina` int DEFAULT NULL,
  `twitter` int DEFAULT NULL,
  `vk` int DEFAULT NULL,
  `wechat` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sdk_user_pay` (
  `apple_pay` double DEFAULT NULL,
  `day` varchar(255) DEFAULT NULL,
  `google_pay` double DEFAULT NULL,
  `inapp_count` int DEFAULT NULL,
  `inapp_pay` double DEFAULT NULL,
  `pay_user` int DEFAULT NULL,
  `projectid` int DEFAULT NULL,
  `th_count` int DEFAULT NULL,
  `th_pay` double DEFAULT NULL,
  `th_pay_user` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `system_config` (
  `enumName` varchar(255) DEFAULT NULL,
  `enumValue` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tagtotalmaccreate` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `platform` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  KEY `createday_index` (`createday`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tagtotalusercreate` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` datetime DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL,
  KEY `createday_index` (`createday`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `td_adv_statistics` (
  `logday` datetime DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `td_adv_warning_mac` (
  `kindtype` varchar(255) DEFAULT NULL,
  `logday` datetime DEFAULT NULL,
  `mac` varchar(255) DEFAULT NULL,
  `warntype` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tencent_ad_adgroup` (
  `adgroup_id` varchar(255) DEFAULT NULL,
  `bid_scene_name` varchar(255) DEFAULT NULL,
  `deep_optimization_goal_name` varchar(255) DEFAULT NULL,
  `optimization_goal_name` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirdpay_total_cash` (
  `cash_count` bigint DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `thirdpayid` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `total_cash` bigint DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirtyactiveagaintable` (
  `deviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirtyactivetable` (
  `deviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirtynoactivetable` (
  `deviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `total_cash` (
  `addtype` varchar(255) DEFAULT NULL,
  `cash` int DEFAULT NULL,
  `cashcount` int DEFAULT NULL,
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `total_cash` bigint DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `total_cash_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `total_cash` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `total_data` (
  `channelid` varchar(255) DEFAULT '0',
  `day` varchar(255) DEFAULT NULL,
  `first_pay_user` int DEFAULT NULL,
  `new_device` int DEFAULT NULL,
  `new_user` int DEFAULT NULL,
  `pay_money` bigint DEFAULT NULL,
  `platformid` int DEFAULT 0,
  `role_create` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalmaccreate` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `fiveminute` varchar(255) DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `platform` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalmaccreate_server` (
  `createday` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `fiveminute` varchar(255) DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalmaclastlogin` (
  `channel` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `dt` varchar(255) DEFAULT NULL,
  `lastlogintime` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalsteplogreport` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL,
  `platform` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalusercreate` (
  `channel` varchar(255) DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `dt` varchar(255) DEFAULT NULL,
  `fiveminute` varchar(255) DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `platform` int DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalusercreate_server` (
  `createday` varchar(255) DEFAULT NULL,
  `fiveminute` varchar(255) DEFAULT NULL,
  `logtime` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `toutiao_ad_project` (
  `bid_type_name` varchar(255) DEFAULT NULL,
  `deep_external_action_name` varchar(255) DEFAULT NULL,
  `delivery_mode_name` varchar(255) DEFAULT NULL,
  `external_action_name` varchar(255) DEFAULT NULL,
  `project_id` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_120day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_120day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_180day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_180day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_360day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_360day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_60day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_60day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_90day_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `leftnum` double DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_90day_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_five_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_five_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_four_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_four_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_fourteen_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_fourteen_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_fourteen_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_left` (
  `channelid` varchar(255) DEFAULT '0',
  `createdate` varchar(255) DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `remainnum` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_month_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_month_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_month_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_second_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_second_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_second_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_second_loss_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_seven_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_seven_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_seven_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_seven_login_percent` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `three_login_times` int DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `two_login_times` int DEFAULT NULL,
  `user_seven_login_percent` double DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_seven_loss` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `unloginusernum` int DEFAULT NULL,
  `user_seven_loss` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_seven_loss_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_six_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_six_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_third_left` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_third_left` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_third_left_tag` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `loginusernum` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `user_left_rate` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_third_loss` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `unloginusernum` int DEFAULT NULL,
  `user_third_loss` double DEFAULT NULL,
  `usercreatenum` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_third_loss_1_level_distribute` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `level` int DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `serverid` varchar(255) DEFAULT '0',
  `timezone` varchar(255) DEFAULT NULL,
  `user_number` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_two_step_login_percent` (
  `channelid` varchar(255) DEFAULT '0',
  `day` datetime DEFAULT NULL,
  `first_week_three_login_num` int DEFAULT NULL,
  `login_percent` double DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `second_week_one_login_num` int DEFAULT NULL,
  `serverid` varchar(255) DEFAULT '0',
  `tagvalue` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `version_info` (
  `app_first_date` varchar(255) DEFAULT NULL,
  `app_version` varchar(255) DEFAULT NULL,
  `day` datetime DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `svn_first_date` varchar(255) DEFAULT NULL,
  `svn_version` varchar(255) DEFAULT NULL,
  `three_version` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `versionusenum` (
  `timezone` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `zone_area` (
  `day` datetime DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `timezone` varchar(255) DEFAULT NULL,
  `zoneareaid` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
