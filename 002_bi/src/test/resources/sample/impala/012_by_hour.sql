-- RealTimeUserSecondLeftByHour (cover channel/platform): h2u1 and h2u2 first created on 2026-11-30 in one hour at
-- different minutes, in channel 9290 and on platform 9, both active (logged in) on 2026-12-01
insert into totalusercreate partition(dt, timezone) values
('2026-11-30', '0', '0', '9290', 'h2u1', '2026-11-30 09:05:00', '1', '2026-11-30', 8),
('2026-11-30', '0', '0', '9290', 'h2u2', '2026-11-30 09:40:00', '1', '2026-11-30', 8),
('2026-11-30', '0', '9', '0', 'h2u1', '2026-11-30 09:05:00', '1', '2026-11-30', 8),
('2026-11-30', '0', '9', '0', 'h2u2', '2026-11-30 09:40:00', '1', '2026-11-30', 8);

insert into dayuseractive partition(dt, timezone) values
('2026-12-01 09:50:00', '909', '9', '9290', 'h2d1', 'h2u1', '1', '1', '2026-12-01', 8),
('2026-12-01 10:30:00', '909', '9', '9290', 'h2d2', 'h2u2', '1', '1', '2026-12-01', 8);

insert into userlogin (channel, deviceid, dt, dtimezone, eventtime, logid, loginip, logtime, platform, serverid, stimezone, subchan, userid, zoneareaid) values
('9290', 'h2d1', '2026-12-01', '1', 1796089800, 'logidh2', '10.0.0.1', '2026-12-01 09:50:00', '9', '909', '1', '9290', 'h2u1', '1'),
('9290', 'h2d2', '2026-12-01', '1', 1796092200, 'logidh2', '10.0.0.1', '2026-12-01 10:30:00', '9', '909', '1', '9290', 'h2u2', '1');
