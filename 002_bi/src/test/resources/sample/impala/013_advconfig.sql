-- Sample rows of the tests of mended faults, AdvDeviceCreateRemainBack: device acd1 came back on 2026-11-30 under
-- actracker0 and again on 2026-12-01 under actracker1, and is active on 2026-11-30, timezone 8. Run for 2026-11-30,
-- it counts under its back record of that day, not under the later one.
insert into ad_adv_totalmacback partition(dt, timezone) values
('1', 'US', 'actracker0', 'acd1', 'appid1', '1', 'siteid1', 'placement1', '2026-11-30', 8),
('1', 'US', 'actracker1', 'acd1', 'appid1', '1', 'siteid1', 'placement1', '2026-12-01', 8);

insert into dayuseractive partition(dt, timezone) values
('2026-11-30 10:30:00', '1', '1', '101', 'acd1', 'acu1', '1', 'acd1', '2026-11-30', 8);
