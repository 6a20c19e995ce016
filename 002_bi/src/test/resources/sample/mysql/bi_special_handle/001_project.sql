-- special_handle.CleanAdevent's project (loaded after sample/mysql/bi): its big-data statements run in Impala
-- database special_handle.
update system_config set enumValue = 'use special_handle' where enumName = 'use_database';
