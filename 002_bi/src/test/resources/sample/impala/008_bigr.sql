-- The day's paying user u0002 (totalrolecash, roleinfo) logged in on 2026-12-01: its all-level last-login row, which
-- the big-R jobs (compute.offline.bigr.BigRBaseMessage) join for the days since the last login.
insert into totaluserlastlogin partition(dt, timezone) values
('0', '0', '0', 'u0002', '2026-12-01 10:05:00', '2026-12-01', 8);
