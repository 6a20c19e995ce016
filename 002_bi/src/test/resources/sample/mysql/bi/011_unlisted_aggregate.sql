-- computev2.offline.aggregate.SearchVersion: the steps whose logmessage holds the third-party version (iOS platform 2,
-- Android platform 3; sdksteplogreport rows in sample/impala/010_unlisted_aggregate.sql)
insert into system_config (enumName, enumValue) values
('ios_third_version_step_code', '3001'),
('android_third_version_step_code', '3001');
