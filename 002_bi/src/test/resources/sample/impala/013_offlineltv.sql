-- Sample rows of the tests of the mended computev3 offline TotalRoleLevelup and NewDeviceLTV, timezone 8:
-- role ol_r1 and device ol_d1 (server 960, platform 96, channel 961)

-- TotalRoleLevelup: ol_r1's totals of the day before (lowest level 2, VIP 4), and a level-up on 2026-12-01 from 8
-- to 9 logged with VIP 3
insert into totalrolelevelup partition(dt, timezone) values
('2026-11-20 09:00:00', '2026-11-30 09:00:00', 'ol_u1', 'ol_r1', '960', '96', '961', 2, 8, 4, '2026-11-30', 8);
insert into rolelevelup (afterlevel, beforelevel, channel, dt, platform, roleid, serverid, userid, viplevel, eventtime,
                         logtime) values
(9, 8, '961', '2026-12-01', '96', 'ol_r1', '960', 'ol_u1', 3, 1796094000, '2026-12-01 11:00:00');

-- NewDeviceLTV: ol_d1 created on 2026-11-30 with tag ol_tag, in the overall, server, platform and channel rows and
-- the channel+platform row; it pays 6 on that day
insert into totalmaccreate partition(dt, timezone) values
('2026-11-30', '0', '0', '0', 'ol_d1', '2026-11-30 10:00:00', 'ol_tag', '2026-11-30', 8),
('2026-11-30', '960', '0', '0', 'ol_d1', '2026-11-30 10:00:00', 'ol_tag', '2026-11-30', 8),
('2026-11-30', '0', '96', '0', 'ol_d1', '2026-11-30 10:00:00', 'ol_tag', '2026-11-30', 8),
('2026-11-30', '0', '0', '961', 'ol_d1', '2026-11-30 10:00:00', 'ol_tag', '2026-11-30', 8),
('2026-11-30', '0', '96', '961', 'ol_d1', '2026-11-30 10:00:00', 'ol_tag', '2026-11-30', 8);
insert into addcash (addtionmount, addtype, cashadd, channel, createtime, deviceid, dt, dtimezone, eventtime, fiveminute, flag, innerorderid, ip, logid, logtime, outerorderid, platform, productid, roleid, rolelevel, serverid, stimezone, subchan, tag, thirdpay_channel, totalcash, userid, viplevel, yuanbaoadd) values
(1, '1', 6.0, '961', '2026-11-30 10:30:00', 'ol_d1', '2026-11-30', '1', 1796005800, '1', '1', 'olo1', '10.0.0.1', 'ollog1', '2026-11-30 10:30:00', 'olo1', '96', '1', 'ol_r2', 10, '960', '1', '961', '1', '6.0', 6.0, 'ol_u2', 10, 6.0);
