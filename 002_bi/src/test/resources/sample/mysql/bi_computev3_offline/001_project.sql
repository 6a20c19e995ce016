-- The older computev3 offline layout's project (loaded after sample/mysql/bi): its big-data statements run in Impala
-- database computev3_offline.
update system_config set enumValue = 'use computev3_offline' where enumName = 'use_database';
