-- The older computev2 offline layout's project (loaded after sample/mysql/bi): its big-data statements run in Impala
-- database computev2_offline.
update system_config set enumValue = 'use computev2_offline' where enumName = 'use_database';
