-- The older computev2 offline advertise layout in database bi_computev2_offline (loaded after schema/mysql/bi/*.sql):
-- the tables that those jobs insert positionally (`insert into t values (...)`) with other columns than the listed
-- jobs give them (compute_timezone.offline.advertise by position, the computev3 versions by name with platformid).
-- Each table is made anew with exactly the columns the job's insert gives, in its value order.

-- computev2.offline.advertise.AdvActiveTran: attribution pass (1..5), then the 19 values
DROP TABLE IF EXISTS `ad_adv_active_tracker`;
CREATE TABLE `ad_adv_active_tracker` (
  `attribution` int DEFAULT NULL,
  `logdate` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  `trackername` varchar(255) DEFAULT NULL,
  `tdactivate` int DEFAULT NULL,
  `matchins` int DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `newuser` int DEFAULT NULL,
  `paymoney` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `devicepaymoney` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `rolecreatedevice` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- computev2.offline.advertise.AdvActiveTranBack
DROP TABLE IF EXISTS `adv_active_back`;
CREATE TABLE `adv_active_back` (
  `logdate` varchar(255) DEFAULT NULL,
  `timezone` int DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `tdactivate` int DEFAULT NULL,
  `matchins` int DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `devicepaymoney` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- computev2.offline.advertise.AdvTotalPayDeviceThird (flag 0 new device, 1 last callback, 2 new without callback)
DROP TABLE IF EXISTS `adv_totalpay_device_third`;
CREATE TABLE `adv_totalpay_device_third` (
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

-- computev2.offline.advertise.AdvTotalPayThird
DROP TABLE IF EXISTS `ad_adv_totalpaythird_tracker`;
CREATE TABLE `ad_adv_totalpaythird_tracker` (
  `logdate` datetime DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `totalpay` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- computev2.offline.advertise.AdvTotalPayUserThird
DROP TABLE IF EXISTS `ad_adv_totalpayuserthird_tracker`;
CREATE TABLE `ad_adv_totalpayuserthird_tracker` (
  `logdate` datetime DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `timezone` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `siteid` varchar(255) DEFAULT NULL,
  `placement` varchar(255) DEFAULT NULL,
  `userid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
