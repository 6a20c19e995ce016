-- BI 库(MySQL/MariaDB)：001_tables.sql 之后补上作业运行时缺的列/表，列取自作业自身的 SQL；可重复执行

-- computev2.realtime.aggregate.HandleLogForRealDeviceid：按 id 删除再重插三张实时表，
-- computev3.realtime.channel.RealTimeSteplogreport：单时区时按 logtime 取最早渠道/平台
ALTER TABLE `realtime_activeuser`
  ADD COLUMN IF NOT EXISTS `id` bigint NOT NULL AUTO_INCREMENT PRIMARY KEY;

ALTER TABLE `realtime_addcash`
  ADD COLUMN IF NOT EXISTS `id` bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ADD COLUMN IF NOT EXISTS `roleid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `rolelevel` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `totalcash` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `yuanbaoadd` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `flag` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `viplevel` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `addtype` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `innerorderid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `outerorderid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `createtime` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `productid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `addtionmount` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `ip` varchar(255) DEFAULT NULL;

ALTER TABLE `realtime_steplogreport`
  ADD COLUMN IF NOT EXISTS `id` bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ADD COLUMN IF NOT EXISTS `logtime` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `dtimezone` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `serverid` varchar(255) DEFAULT '0';

-- computev2.realtime.advertise.RealtimeAdvTotalPayDevice：insert ignore ... values 不带列名，按位置写 11 列
CREATE TABLE IF NOT EXISTS `ad_adv_totalpaydevice_tracker` (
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
  `deviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE `ad_adv_totalpaydevice_tracker`
  ADD COLUMN IF NOT EXISTS `flag` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `logdate` datetime DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `createdate` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `timezone` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `platform` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `country` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tracker` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `appid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `siteid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `placement` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `deviceid` varchar(255) DEFAULT NULL;

-- 列顺序即 values 的位置顺序
ALTER TABLE `ad_adv_totalpaydevice_tracker`
  MODIFY COLUMN `flag` int DEFAULT NULL FIRST,
  MODIFY COLUMN `logdate` datetime DEFAULT NULL AFTER `flag`,
  MODIFY COLUMN `createdate` varchar(255) DEFAULT NULL AFTER `logdate`,
  MODIFY COLUMN `timezone` varchar(255) DEFAULT NULL AFTER `createdate`,
  MODIFY COLUMN `platform` varchar(255) DEFAULT NULL AFTER `timezone`,
  MODIFY COLUMN `country` varchar(255) DEFAULT NULL AFTER `platform`,
  MODIFY COLUMN `tracker` varchar(255) DEFAULT NULL AFTER `country`,
  MODIFY COLUMN `appid` varchar(255) DEFAULT NULL AFTER `tracker`,
  MODIFY COLUMN `siteid` varchar(255) DEFAULT NULL AFTER `appid`,
  MODIFY COLUMN `placement` varchar(255) DEFAULT NULL AFTER `siteid`,
  MODIFY COLUMN `deviceid` varchar(255) DEFAULT NULL AFTER `placement`;

-- ad_adv_active: compute_timezone.offline.advertise.AdvActiveTran, per-campaign branch
ALTER TABLE `ad_adv_active`
  ADD COLUMN IF NOT EXISTS `platform` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `country` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `networkname` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `campaignname` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `adgroup` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `creativename` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tdactivate` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newmac` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newuser` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paymoney` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `payuser` int DEFAULT NULL;

-- compute_timezone.realtime.advertise RealTimeAdvCalculate / RealTimeAdvIpWarning / RealTimeAdvUserWarning:
-- realtime_tdevent t.logtime and spreadurl; td_adv_statistics written positionally with 11 values
ALTER TABLE `realtime_tdevent`
  ADD COLUMN IF NOT EXISTS `logtime` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `spreadurl` varchar(255) DEFAULT NULL;
ALTER TABLE `td_adv_statistics`
  ADD COLUMN IF NOT EXISTS `starttime` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `endtime` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `spreadurl` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `clicknum` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tdactivate` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newactive` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newmac` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `newuser` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `payuser` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paymoney` int DEFAULT NULL;
