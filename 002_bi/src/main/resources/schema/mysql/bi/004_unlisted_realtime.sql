-- Jobs in no task manager (computev2/computev3 realtime, computev3 advertise): the BI columns their own SQL reads
-- (re-runnable: IF NOT EXISTS)

-- computev2.realtime.all/platform.RealTimeNewDevicePlayTime: the day's logouts (logday yyyyMMdd, eventtime for
-- the multi-timezone window) of realtime_rolelogout, as realtime_activeuser has them
ALTER TABLE `realtime_rolelogout`
  ADD COLUMN IF NOT EXISTS `logday` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `eventtime` varchar(255) DEFAULT NULL;

-- computev2/computev3.realtime.server.RealTimeCityCountByQuantum: the 5-minute slot from logtime (eventtime when
-- multi-timezone) of the day's rows (logday yyyyMMdd)
ALTER TABLE `realtime_citycount`
  ADD COLUMN IF NOT EXISTS `logtime` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `logday` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `eventtime` varchar(255) DEFAULT NULL;

-- computev3.offline.advertise.AdvConsume: the accounts configured for a day (joined on adv_common_insights.day)
ALTER TABLE `adv_account_config`
  ADD COLUMN IF NOT EXISTS `day` datetime DEFAULT NULL;
