-- Sample rows of the mended cover RealTimeNewRole jobs, 2026-12-01, timezone 8: the role b14r1 is created with
-- channel '0' (server 1414, platform 14), b14r3 with platform '0' (channel 1401): rows of the all-channel and
-- all-platform levels
insert into rolecreate values
('0', '1', 'b14d3', '2026-12-01', 'eventname1', 1796073600, '2026-12-01 05:20:00', 1, '14', 'b14r1', 'rolename1', '1414', 'b14u3'),
('1401', '1', 'b14d5', '2026-12-01', 'eventname1', 1796073900, '2026-12-01 05:25:00', 1, '0', 'b14r3', 'rolename1', '1414', 'b14u5');
