-- Sample rows of the tests of the mended computev3 realtime_user_tag jobs, 2026-12-01, timezone 8

-- computev3 realtime_user_tag channel RealTimeCountryNewUserAddCashUserByHour / RealTimeCountryNewUserCashAddByHour:
-- ctu5, new on 2026-12-01 (no creation before), tagged, active and paying with channel '0' (the column's default) on
-- platform 97. Its tag row is dated 2026-10-01, outside the days whose realtime_tag rows the tests clear and re-tag
insert into `realtime_activeuser` (`channelid`, `deviceid`, `eventtime`, `logday`, `loginip`, `logtime`, `platform`, `serverid`, `userid`) values
('0', 'ctd5', '1796090400', 20261201, '10.0.0.1', '2026-12-01 10:00:00', '97', '9705', 'ctu5');

insert into `realtime_tag` (`day`, `tagvalue`, `userid`) values
('2026-10-01', 'cttag', 'ctu5');

insert into `realtime_addcash` (`cashadd`, `channelid`, `deviceid`, `eventtime`, `fiveminute`, `logday`, `logtime`, `platform`, `serverid`, `userid`) values
('6.0', '0', 'ctd5', '1796090400', '1', 20261201, '2026-12-01 10:00:00', '97', '9705', 'ctu5');
