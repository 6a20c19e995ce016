-- BI 库：任务管理器未列入的 advertise 作业写的表所缺的列，列取自作业自身的 SQL；可重复执行

-- computev2.offline.advertise.AdvActiveTranAsa：insert into ad_adv_active_tracker_asa values (1|3, logdate, timezone, platform, country,
-- tracker, appid, siteid, placement, channel, trackername, tdactivate, matchins, newmac, newuser, paymoney, payuser, devicepaymoney,
-- paydevice, rolecreatedevice)，不带列名按位置写 20 列(名字同 ad_adv_active_tracker)
ALTER TABLE `ad_adv_active_tracker_asa`
  ADD COLUMN IF NOT EXISTS `platform` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `country` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tracker` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `appid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `siteid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `placement` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `channel` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `trackername` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tdactivate` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `matchins` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newmac` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newuser` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paymoney` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `payuser` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `devicepaymoney` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paydevice` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `rolecreatedevice` int DEFAULT NULL;

-- computev2.offline.advertise.AdvBehavior：insert into ad_adv_behavior_tracker values (logdate, timezone, platformid, country, tracker,
-- appid, siteid, placement, eventname, num, num_dist)，不带列名按位置写；computev3 的同名作业带列名写，同一顺序
ALTER TABLE `ad_adv_behavior_tracker`
  MODIFY COLUMN `logdate` varchar(255) DEFAULT NULL FIRST,
  MODIFY COLUMN `timezone` int DEFAULT NULL AFTER `logdate`,
  MODIFY COLUMN `platformid` int DEFAULT 0 AFTER `timezone`,
  MODIFY COLUMN `country` varchar(255) DEFAULT NULL AFTER `platformid`,
  MODIFY COLUMN `tracker` varchar(255) DEFAULT NULL AFTER `country`,
  MODIFY COLUMN `appid` varchar(255) DEFAULT NULL AFTER `tracker`,
  MODIFY COLUMN `siteid` varchar(255) DEFAULT NULL AFTER `appid`,
  MODIFY COLUMN `placement` varchar(255) DEFAULT NULL AFTER `siteid`,
  MODIFY COLUMN `eventname` varchar(255) DEFAULT NULL AFTER `placement`;

-- computev2.offline.advertise.AdvTrackerConfigAggregateNew: select distinct day, platform, media, ... from adv_material_insights
ALTER TABLE `adv_material_insights`
  ADD COLUMN IF NOT EXISTS `day` varchar(255) DEFAULT NULL;
