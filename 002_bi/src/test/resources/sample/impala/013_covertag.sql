-- Sample rows of the tests of the mended computev3 cover jobs, timezone 8: server 9702, channel 9703 (platform 97)

-- computev3 cover server RealTimeUserThirdLeft and cover_user_tag channel UserRealTimeUserThirdLeft: ctu3 and ctu4
-- created on 2026-11-29 (server 9702; channel 9703 on platform 97) under a tag value holding an underscore and under
-- an empty tag value, both active on 2026-12-01
insert into totalusercreate partition(dt, timezone) values
('2026-11-29', '9702', '0', '0', 'ctu3', '2026-11-29 10:00:00', 'ct_a', '2026-11-29', 8),
('2026-11-29', '9702', '0', '0', 'ctu4', '2026-11-29 10:05:00', '', '2026-11-29', 8),
('2026-11-29', '0', '97', '9703', 'ctu3', '2026-11-29 10:00:00', 'ct_a', '2026-11-29', 8),
('2026-11-29', '0', '97', '9703', 'ctu4', '2026-11-29 10:05:00', '', '2026-11-29', 8);

insert into dayuseractive partition(dt, timezone) values
('2026-12-01 09:20:00', '9702', '97', '9703', 'ctd3', 'ctu3', 'ct_a', '1', '2026-12-01', 8),
('2026-12-01 09:30:00', '9702', '97', '9703', 'ctd4', 'ctu4', '', '1', '2026-12-01', 8);
