-- Tables that only computev2.offline.advertise jobs write, positionally: the first two columns (logdate, timezone)
-- are there, the rest follow in the insert's value order (re-runnable: IF NOT EXISTS).

-- computev2.offline.advertise.AdvActiveTranThird: 12 values
ALTER TABLE `ad_adv_activethird_tracker`
  ADD COLUMN IF NOT EXISTS `platform` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `country` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tracker` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `appid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `siteid` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `placement` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paymoney` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `payuser` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `devicepaymoney` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paydevice` int DEFAULT NULL;

-- computev2.offline.advertise.AdvActiveTranThirdBack: 7 values
ALTER TABLE `adv_active_third_back`
  ADD COLUMN IF NOT EXISTS `platform` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `country` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `tracker` varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `devicepaymoney` int DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS `paydevice` int DEFAULT NULL;
