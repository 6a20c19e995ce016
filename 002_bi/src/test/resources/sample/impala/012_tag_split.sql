-- Sample rows of helper h7's job cases, timezone 8: platform 97, server 970, devices h7d*

-- compute_timezone offline_user_tag platform Device120DayLeft (cohort day 2026-08-04 for 2026-12-01): two devices
-- created on platform 97, one under a tag value holding an underscore, one under an empty tag value
insert into tagtotalmaccreate partition(dt, timezone) values
('2026-08-04', '0', '97', '0', 'h7d1', 'h7_tag', '2026-08-04 10:00:00', '2026-08-04', 8),
('2026-08-04', '0', '97', '0', 'h7d2', '', '2026-08-04 10:05:00', '2026-08-04', 8);

-- computev2 offline channel PayDeviceSecondLeft (paying day 2026-11-30 for 2026-12-01): h7d3 pays with channel '0'
insert into addcash (addtionmount, addtype, cashadd, channel, createtime, deviceid, dt, dtimezone, eventtime, fiveminute, flag, innerorderid, ip, logid, logtime, outerorderid, platform, productid, roleid, rolelevel, serverid, stimezone, subchan, tag, thirdpay_channel, totalcash, userid, viplevel, yuanbaoadd) values
(1, '1', 6.0, '0', '2026-11-30 10:30:00', 'h7d3', '2026-11-30', '1', 1796005800, '1', '1', 'h7o1', '10.0.0.1', 'h7log1', '2026-11-30 10:30:00', 'h7o1', '97', '1', 'h7r1', 10, '970', '1', '0', '1', '6.0', 6.0, 'h7u1', 10, 6.0);
