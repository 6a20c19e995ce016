-- The older computev2 offline layout in database `computev2_offline` (loaded after schema/impala/*.sql and the
-- sample): the tables those jobs write by position with other columns than `default` has, and adv_config
-- partitioned by timezone as the offline config aggregates write it (`insert overwrite table adv_config(...)
-- partition(timezone=...)`; the listed AdvTrackerConfigAggregateNew upserts it unpartitioned in `default`).
-- Each table is made anew in that layout; the rows it held stay.

-- computev2.offline.advertise.DayAddcash: serverid, deviceid, the old device id, cash, payments, platform, channel;
-- computev2.offline.advertise.AdvActiveTran reads advdeviceid and cashadd
create table dayaddcash_v2 (
  serverid string,
  deviceid string,
  advdeviceid string,
  cashadd int,
  nums int,
  platform string,
  channel string
) partitioned by (dt string, timezone int) stored as parquet;
insert into dayaddcash_v2 partition(dt, timezone)
select serverid, deviceid, advdeviceid, cast(cashadd as int), cast(col5 as int), platform, channel, dt, timezone
from dayaddcash;
drop table dayaddcash;
alter table dayaddcash_v2 rename to dayaddcash;

-- computev2.offline.aggregate.TotalRoleAddCash
create table totalroleaddcash_v2 (
  createtime string,
  updatetime string,
  userid string,
  roleid string,
  serverid string,
  platform string,
  channel string,
  wholecashadd double
) partitioned by (dt string, timezone int) stored as parquet;
insert into totalroleaddcash_v2 partition(dt, timezone)
select createtime, updatetime, userid, roleid, serverid, platform, channel, wholecashadd, dt, timezone
from totalroleaddcash;
drop table totalroleaddcash;
alter table totalroleaddcash_v2 rename to totalroleaddcash;

-- computev2.offline.aggregate.TotalRoleCash (the bigr jobs read these columns by name)
create table totalrolecash_v2 (
  channel string,
  userid string,
  roleid string,
  totalcash double,
  firstday string,
  lastday string
) partitioned by (dt string, timezone int) stored as parquet;
insert into totalrolecash_v2 partition(dt, timezone)
select channel, userid, roleid, totalcash, firstday, lastday, dt, timezone from totalrolecash;
drop table totalrolecash;
alter table totalrolecash_v2 rename to totalrolecash;

-- compute_timezone / computev2 offline AdvTrackerConfigAggregate, computev2 / computev3 offline ammp
-- AmmpConfigAggregate: adv_config(..., dt) partition(timezone=...)
create table adv_config_v2 (
  tracker string,
  campaign_platform string,
  media string,
  account_id string,
  networkname string,
  campaignname string,
  campaign_id string,
  adgroup string,
  adgroup_id string,
  creativename string,
  creative_id string,
  delivery_mode string,
  app_id string,
  app_name string,
  optimizer string,
  designer string,
  main_body string,
  material string,
  dt string
) partitioned by (timezone int) stored as parquet;
insert into adv_config_v2 partition(timezone)
select tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id,
       creativename, creative_id, delivery_mode, app_id, app_name, optimizer, designer, main_body, material, dt,
       cast(timezone as int)
from adv_config;
drop table adv_config;
alter table adv_config_v2 rename to adv_config;

-- computev2.offline.advertise.AdvNewMac (totalMacCreateByType): createday, platform, country, tracker, deviceid,
-- serverid, appid, logtime, siteid, placement, attribution, adid, usertype, channel, trackername by position
create table ad_adv_totalmaccreate_type_v2 (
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
  usertype string,
  channel string,
  trackername string
) partitioned by (dt string, timezone int, activeday string) stored as parquet;
insert into ad_adv_totalmaccreate_type_v2 partition(dt, timezone, activeday)
select null, platform, country, tracker, deviceid, serverid, appid, null, null, null, null, null, usertype, null, null,
       dt, timezone, activeday
from ad_adv_totalmaccreate_type;
drop table ad_adv_totalmaccreate_type;
alter table ad_adv_totalmaccreate_type_v2 rename to ad_adv_totalmaccreate_type;
