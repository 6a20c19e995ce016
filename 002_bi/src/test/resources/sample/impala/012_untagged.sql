-- Sample rows of the cover_user_tag 5-minute jobs for a user and a device with no tag, 2026-12-01, timezone 8:
-- channel 931, platform 93, server 930

-- UserRealTimeAddCashUser / UserRealTimeCashAdd / RealTimeAddCashDevice: h3u1 (device h3d1) pays at 10:30 and has
-- no row in tag or devicetag
insert into addcash (addtionmount, addtype, cashadd, channel, createtime, deviceid, dt, dtimezone, eventtime, fiveminute, flag, innerorderid, ip, logid, logtime, outerorderid, platform, productid, roleid, rolelevel, serverid, stimezone, subchan, tag, thirdpay_channel, totalcash, userid, viplevel, yuanbaoadd) values
(1, '1', 6.0, '931', '2026-12-01 10:30:00', 'h3d1', '2026-12-01', '1', 1796092200, '1', '1', 'h3o1', '10.0.0.1', 'h3log1', '2026-12-01 10:30:00', 'h3o1', '93', '1', 'h3r1', 10, '930', '1', '931', '1', '6.0', 6.0, 'h3u1', 10, 6.0);

-- UserRealTimeDau / UserRealTimeNewUser: h3u1 active at 10:30 with no tag value
insert into tagdayuseractive partition(dt, timezone) values
('2026-12-01 10:30:00', '930', '93', '931', 'h3d1', 'h3u1', null, '2026-12-01', 8);
insert into dayuseractive partition(dt, timezone) values
('2026-12-01 10:30:00', '930', '93', '931', 'h3d1', 'h3u1', null, 'h3d1', '2026-12-01', 8);

-- UserRealTimeNewUser: h3u1 created on the day, in the overall, server, platform and channel rows, with no tag value
insert into totalusercreate partition(dt, timezone) values
('2026-12-01', '0', '0', '0', 'h3u1', '2026-12-01 10:30:00', null, '2026-12-01', 8),
('2026-12-01', '930', '0', '0', 'h3u1', '2026-12-01 10:30:00', null, '2026-12-01', 8),
('2026-12-01', '0', '93', '0', 'h3u1', '2026-12-01 10:30:00', null, '2026-12-01', 8),
('2026-12-01', '0', '0', '931', 'h3u1', '2026-12-01 10:30:00', null, '2026-12-01', 8);

-- RealTimeNewDevice: h3d1 created on the day, with no tag value
insert into totalmaccreate partition(dt, timezone) values
('2026-12-01', '0', '0', '0', 'h3d1', '2026-12-01 10:30:00', null, '2026-12-01', 8),
('2026-12-01', '930', '0', '0', 'h3d1', '2026-12-01 10:30:00', null, '2026-12-01', 8),
('2026-12-01', '0', '93', '0', 'h3d1', '2026-12-01 10:30:00', null, '2026-12-01', 8),
('2026-12-01', '0', '0', '931', 'h3d1', '2026-12-01 10:30:00', null, '2026-12-01', 8);
