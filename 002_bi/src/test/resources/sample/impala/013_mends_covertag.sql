-- Sample rows of the CoverTag mends, timezone 8: servers 9701/9702, channel 9703 (platform 97), users ctu*

-- computev3 cover server RealTimeUserSecondLeftByHour: ctu1 (09:05) and ctu2 (09:40) created on 2026-11-30 on
-- server 9701 in one hour, both active on 2026-12-01 on that server
-- computev3 cover server RealTimeUserThirdLeft and cover_user_tag channel UserRealTimeUserThirdLeft: ctu3 and ctu4
-- created on 2026-11-29 (server 9702; channel 9703 on platform 97) under a tag value holding an underscore and under
-- an empty tag value, both active on 2026-12-01
insert into totalusercreate partition(dt, timezone) values
('2026-11-30', '9701', '0', '0', 'ctu1', '2026-11-30 09:05:00', '1', '2026-11-30', 8),
('2026-11-30', '9701', '0', '0', 'ctu2', '2026-11-30 09:40:00', '1', '2026-11-30', 8),
('2026-11-29', '9702', '0', '0', 'ctu3', '2026-11-29 10:00:00', 'ct_a', '2026-11-29', 8),
('2026-11-29', '9702', '0', '0', 'ctu4', '2026-11-29 10:05:00', '', '2026-11-29', 8),
('2026-11-29', '0', '97', '9703', 'ctu3', '2026-11-29 10:00:00', 'ct_a', '2026-11-29', 8),
('2026-11-29', '0', '97', '9703', 'ctu4', '2026-11-29 10:05:00', '', '2026-11-29', 8);

insert into dayuseractive partition(dt, timezone) values
('2026-12-01 09:00:00', '9701', '97', '9703', 'ctd1', 'ctu1', '1', '1', '2026-12-01', 8),
('2026-12-01 09:10:00', '9701', '97', '9703', 'ctd2', 'ctu2', '1', '1', '2026-12-01', 8),
('2026-12-01 09:20:00', '9702', '97', '9703', 'ctd3', 'ctu3', 'ct_a', '1', '2026-12-01', 8),
('2026-12-01 09:30:00', '9702', '97', '9703', 'ctd4', 'ctu4', '', '1', '2026-12-01', 8);
