-- Sample rows of the test of computev2 offline AdvActiveTranThird reading the local day of timezone 8 when the log
-- timezone (time_zone) is not 20: the payment below happens at 2026-12-01 02:00 local time (2026-11-30 18:00 UTC) and
-- is filed under the UTC dt 2026-11-30

-- c14_u1 (device c14_d1, tracker c14tracker) is created on 2026-12-01 and pays 7 third-party, on server 1414, channel
-- 1401, platform 14 (the ids of 014_b_realtime.sql)
insert into ad_adv_totalusercreate partition(dt, timezone) values
('1', '0', 'US', 'c14tracker', 'c14_d1', 'c14_u1', '0', 'appid1', 'siteid1', 'placement1', '0', 'trackername1', '2026-12-01', 8);
insert into addcash (addtionmount, addtype, cashadd, channel, createtime, deviceid, dt, dtimezone, eventtime, fiveminute, flag, innerorderid, ip, logid, logtime, outerorderid, platform, productid, roleid, rolelevel, serverid, stimezone, subchan, tag, thirdpay_channel, totalcash, userid, viplevel, yuanbaoadd) values
(1, '1', 7.0, '1401', '2026-12-01 02:00:00', 'c14_d1', '2026-11-30', '1', 1796061600, '1', '1', 'c14_o1', '10.0.0.1', 'c14_l1', '2026-12-01 02:00:00', 'c14_o1', '14', '1', 'c14_r1', 1, '1414', '1', '0', '1', '1', 7.0, 'c14_u1', 0, 7.0);
