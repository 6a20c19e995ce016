-- compute_timezone.realtime.advertise.RealTimeAdvIpWarning: one device (h6d1) with two events on the IP 198.51.100.66,
-- 2026-12-01; one device is not over the adv_type 3 limit of 1 device per IP, so the IP is not flagged
insert into `realtime_tdevent` (`deviceid`, `ip`, `logday`, `logtime`, `spreadurl`) values
('h6d1', '198.51.100.66', '2026-12-01', '2026-12-01 11:00:00', 'h6url'),
('h6d1', '198.51.100.66', '2026-12-01', '2026-12-01 11:05:00', 'h6url');
