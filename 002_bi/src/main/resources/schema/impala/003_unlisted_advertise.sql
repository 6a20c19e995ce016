-- Jobs in no task manager (computev2/computev3 offline.advertise, computev2.offline.aggregate.DmpAudience): the columns
-- and tables their own SQL reads and writes that 001_tables.sql lacks. Loaded once into each database (default, compute).
-- The sample's inserts into these source tables name their columns, so the added ones are null there.

-- computev2/computev3 AdvBehavior, computev3 AddeviceidAggregate, AdvTrackerConfigAggregateNew: inappevent where dt ...
alter table inappevent add columns (
  dt string
);

-- computev2.offline.advertise.AdvActiveTranAsa: bichannel as channel; computev2/computev3 AdvTrackerConfigAggregateNew:
-- partner, trackid, trackname; computev2.offline.aggregate.DmpAudience: imei, oaid, idfa
alter table adevent add columns (
  bichannel string,
  partner string,
  trackid string,
  trackname string,
  imei string,
  oaid string,
  idfa string
);

-- computev2.offline.advertise.AdvBackMac: appid, af_channel as placement; AdvTrackerConfigAggregateNew: partner, accountid
alter table adreattribution add columns (
  appid string,
  af_channel string,
  partner string,
  accountid string
);

-- computev2.offline.advertise.AdvNewMac: serverid, logtime of adnewdevice; DmpAudience: imei, oaid, idfa
alter table adnewdevice add columns (
  serverid string,
  logtime string,
  imei string,
  oaid string,
  idfa string
);

-- computev3.offline.advertise.AddeviceidAggregate, computev2.offline.advertise.AdvNewMac: reinstall where dt ... [and eventtime ...]
alter table reinstall add columns (
  dt string,
  eventtime bigint
);

-- computev2.offline.aggregate.DmpAudience: rolelevel of rolelogout; userid of the SDK's real-name table, read as
-- sdk_parquet.sdk_account_realname_kudu (the database named in its SQL; a view as in 002_job_tables.sql)
alter table rolelogout add columns (
  rolelevel int
);
alter table sdk_account_realname_kudu add columns (
  userid string
);
create view if not exists sdk_parquet.sdk_account_realname_kudu as select * from default.sdk_account_realname_kudu;

-- computev2.offline.aggregate.DmpAudience: insert overwrite table dmpaudience partition(dt='...', timezone=...) select
-- userid, roleid, channel, platform, rolelevel, playtime, playcount, paycount, paysum, rolelastactive, rolecreatetime,
-- fdeviceid, fimei, foaid, fidfa, ldeviceid, limei, loaid, lidfa, phone; its only reader and writer, so made anew
drop table if exists dmpaudience;
create table if not exists dmpaudience (
  userid string,
  roleid string,
  channel string,
  platform string,
  rolelevel int,
  playtime double,
  playcount string,
  paycount string,
  paysum string,
  rolelastactive string,
  rolecreatetime string,
  fdeviceid string,
  fimei string,
  foaid string,
  fidfa string,
  ldeviceid string,
  limei string,
  loaid string,
  lidfa string,
  phone string
) partitioned by (dt string, timezone string) stored as parquet;

-- computev2.offline.advertise.AdvNewMac (asaAndPcTracking) writes ad_adv_totalmaccreate_asa with the same positional
-- insert as ad_adv_totalmaccreate, only the table name changed (as ad_adv_totalmaccreate_asa_kudu in 002_job_tables.sql);
-- AdvActiveTranAsa reads it by name. No other job reads or writes it, so it is made anew in that layout
drop table if exists ad_adv_totalmaccreate_asa;
create table if not exists ad_adv_totalmaccreate_asa (
  createday string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  serverid string,
  appid string,
  logtime string,
  siteid string,
  placement string,
  attribution string,
  adid string,
  channel string,
  trackername string,
  userid string,
  mediacategory string,
  networkname string,
  ip string,
  birthday string,
  gender string,
  ipprovince string,
  ipcity string
) partitioned by (dt string, timezone int) stored as parquet;

-- computev2.offline.advertise.AdvConfigAggregate: insert into table advconfigaggregate select '<dt>', platform, country,
-- network, campaign, adgroup, creative; read back by those names
create table if not exists advconfigaggregate (
  logday string,
  platform string,
  country string,
  network string,
  campaign string,
  adgroup string,
  creative string
) stored as parquet;
