-- The compute family's MySQL layout in database bi_compute (loaded after schema/mysql/bi/*.sql): the tables that
-- the no-timezone `compute` jobs insert positionally (`insert into t values (?,...)`) with no timezone column and
-- fewer columns than the timezone families write. Each table is made anew with exactly the columns the job's insert
-- gives, in its value order.

-- compute.offline.advertise.adjust.AdvActiveTran, per-campaign branch (tracker off)
DROP TABLE IF EXISTS `ad_adv_active`;
CREATE TABLE `ad_adv_active` (
  `logdate` datetime DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `networkname` varchar(255) DEFAULT NULL,
  `campaignname` varchar(255) DEFAULT NULL,
  `adgroup` varchar(255) DEFAULT NULL,
  `creativename` varchar(255) DEFAULT NULL,
  `tdactivate` int DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `newuser` int DEFAULT NULL,
  `paymoney` int DEFAULT NULL,
  `payuser` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- compute.offline.advertise.adjust.AdvActiveTran, tracker branch
DROP TABLE IF EXISTS `ad_adv_active_tracker`;
CREATE TABLE `ad_adv_active_tracker` (
  `logdate` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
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

-- compute.offline.advertise.adjust.AdvActiveTran, per-server part (tracker branch); platformid gets the
-- platform as text ('' when it is null)
DROP TABLE IF EXISTS `ad_adv_server_active_tracker`;
CREATE TABLE `ad_adv_server_active_tracker` (
  `logdate` varchar(255) DEFAULT NULL,
  `platformid` varchar(255) DEFAULT '0',
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `serverid` int DEFAULT 0,
  `appid` varchar(255) DEFAULT NULL,
  `newmac` int DEFAULT NULL,
  `newuser` int DEFAULT NULL,
  `paymoney` int DEFAULT NULL,
  `payuser` int DEFAULT NULL,
  `devicepaymoney` int DEFAULT NULL,
  `paydevice` int DEFAULT NULL,
  `rolecreatedevice` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- compute.offline.advertise.adjust.AdvTotalPay (tracker off)
DROP TABLE IF EXISTS `ad_adv_totalpay`;
CREATE TABLE `ad_adv_totalpay` (
  `logdate` datetime DEFAULT NULL,
  `createday` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `networkname` varchar(255) DEFAULT NULL,
  `campaignname` varchar(255) DEFAULT NULL,
  `adgroup` varchar(255) DEFAULT NULL,
  `creativename` varchar(255) DEFAULT NULL,
  `totalpay` int DEFAULT NULL,
  `nums` int DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- compute.offline.advertise.adjust.AdvTotalPayDevice (flag 0 new device, 1 last callback, 2 new without callback)
DROP TABLE IF EXISTS `adv_totalpay_device`;
CREATE TABLE `adv_totalpay_device` (
  `flag` int DEFAULT NULL,
  `logdate` datetime DEFAULT NULL,
  `createdate` varchar(255) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `country` varchar(255) DEFAULT NULL,
  `tracker` varchar(255) DEFAULT NULL,
  `appid` varchar(255) DEFAULT NULL,
  `deviceid` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
