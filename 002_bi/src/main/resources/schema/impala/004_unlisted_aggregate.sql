-- Jobs in no task manager (computev2/computev3 offline aggregate and other, computev2 cover): the columns and tables
-- their own SQL reads and writes that 001_tables.sql lacks. Loaded once into each database (default, compute, ...).
-- The sample's positional inserts into these source tables name their columns, so the added ones are null there.

-- computev2.offline.aggregate.DaySteplogreport: steplogreport union all deviceactive, both read as
-- serverid, platform, channel, deviceid, userid, roleid, stepcode, devicemodel, clientip, logid;
-- computev2.offline.aggregate.RealDeviceid: the device ids imei, oaid, androidid, idfa, caid1, caid2 of both
-- (deviceactive where stepcode = '1000')
alter table steplogreport add columns (
  roleid string,
  imei string,
  oaid string,
  androidid string,
  idfa string,
  caid1 string,
  caid2 string
);
alter table deviceactive add columns (
  serverid string,
  userid string,
  roleid string,
  stepcode int,
  devicemodel string,
  logid string,
  imei string,
  oaid string,
  androidid string,
  idfa string,
  caid1 string,
  caid2 string
);

-- computev2.offline.aggregate.SearchVersion: sdksteplogreport where dt ... and eventtime ...
alter table sdksteplogreport add columns (
  dt string,
  eventtime bigint
);

-- computev2/computev3 offline.aggregate.TotalRoleLevelup: select logtime ... from rolelevelup
alter table rolelevelup add columns (
  logtime string
);

-- computev2/computev3 offline.aggregate.TotalRoleName: select logtime, roleid, aftername as rolename, userid
-- from rolenamechange where dt ...
alter table rolenamechange add columns (
  dt string,
  eventtime bigint,
  logtime string,
  roleid string,
  aftername string
);

-- computev2.offline.aggregate.EventWideTable: roleid of userheartbeat, the device columns of rolelogin/rolelogout,
-- count of currency (sum(count))
alter table userheartbeat add columns (
  roleid string
);
alter table rolelogin add columns (
  platform string,
  channel string,
  deviceid string
);
alter table rolelogout add columns (
  platform string,
  channel string,
  deviceid string
);
alter table currency add columns (
  `count` int
);

-- computev3.offline.other.SetAbTestFlag: select distinct a.deviceid, a.abtest from userlogin a
alter table userlogin add columns (
  abtest string
);

-- computev2.cover.server.RealTimeCityCountByQuantum: citycount where dt = ..., unix_timestamp(logtime, ...)
-- (eventtime in multi-timezone mode)
alter table citycount add columns (
  dt string,
  eventtime bigint,
  logtime string
);

-- computev2/computev3 offline.aggregate.TotalRoleCurrencyConsume and TotalRoleLevelup write these by position and
-- read them back by name: the second column is updatetime, TotalRoleLevelup's last one viplevel (the other readers
-- of totalrolelevelup read afterlevel only). Spark can't rename a column of these tables, so they are made anew.
drop table if exists totalrolecurrencyconsume;
create table if not exists totalrolecurrencyconsume (
  createtime string,
  updatetime string,
  userid string,
  roleid string,
  serverid string,
  platform string,
  channel string,
  currencytype string,
  wholeconsume double
) partitioned by (dt string, timezone int) stored as parquet;
drop table if exists totalrolelevelup;
create table if not exists totalrolelevelup (
  createtime string,
  updatetime string,
  userid string,
  roleid string,
  serverid string,
  platform string,
  channel string,
  beforelevel int,
  afterlevel int,
  viplevel int
) partitioned by (dt string, timezone int) stored as parquet;

-- computev3.offline.other.SetAbTestFlag:
-- insert into table setabtestflag (deviceid, abtest) partition(dt='...') select ... left join setabtestflag b
create table if not exists setabtestflag (
  deviceid string,
  abtest string
) partitioned by (dt string) stored as parquet;

-- computev3.offline.other.TotalFunneled: insert overwrite/into totalfunneled partition(dt, timezone) select
-- platform, channel, serverid, deviceid, userid, stepcode, steporder, necessary, abtest, resversion from funneleddata
drop table if exists totalfunneled;
create table if not exists totalfunneled (
  platform string,
  channel string,
  serverid string,
  deviceid string,
  userid string,
  stepcode string,
  steporder int,
  necessary int,
  abtest string,
  resversion string
) partitioned by (dt string, timezone int) stored as parquet;
create table if not exists funneleddata (
  platform string,
  channel string,
  serverid string,
  deviceid string,
  userid string,
  stepcode string,
  steporder int,
  necessary int,
  abtest string,
  resversion string,
  dt string,
  eventtime bigint
) stored as parquet;

-- computev2.offline.aggregate.EventWideTable reads the project's tables through database htglobal226_parquet (the
-- name is written in its SQL); as for FakeData's sdk_parquet (002_job_tables.sql): views onto the tables in default
create database if not exists htglobal226_parquet;
create view if not exists htglobal226_parquet.userheartbeat as select * from default.userheartbeat;
create view if not exists htglobal226_parquet.userlogin as select * from default.userlogin;
create view if not exists htglobal226_parquet.userlogout as select * from default.userlogout;
create view if not exists htglobal226_parquet.addcash as select * from default.addcash;
create view if not exists htglobal226_parquet.rolecreate as select * from default.rolecreate;
create view if not exists htglobal226_parquet.rolelogin as select * from default.rolelogin;
create view if not exists htglobal226_parquet.rolelogout as select * from default.rolelogout;
create view if not exists htglobal226_parquet.totalrolename as select * from default.totalrolename;
create view if not exists htglobal226_parquet.roleinfo as select * from default.roleinfo;
create view if not exists htglobal226_parquet.currency as select * from default.currency;
create view if not exists htglobal226_parquet.tag as select * from default.tag;
create view if not exists htglobal226_parquet.devicetag as select * from default.devicetag;
