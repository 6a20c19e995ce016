-- The compute family's project (loaded after sample/mysql/bi): its big-data statements run in Impala database compute.
update system_config set enumValue = 'use compute' where enumName = 'use_database';
