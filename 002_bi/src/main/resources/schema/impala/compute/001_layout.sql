-- The compute family's layout in database `compute` (loaded after schema/impala/*.sql): the tables that the
-- timezone families partition by (dt, timezone), the compute family writes with `partition(dt='...')` alone,
-- and its Kudu upserts give no timezone column. Each table is made anew in that layout; the rows it held stay.
create table addeviceidaggregate_dt (
  adid string,
  deviceid string,
  reattributed string
) partitioned by (dt string) stored as parquet;
insert into addeviceidaggregate_dt partition(dt) select adid, deviceid, reattributed, dt from addeviceidaggregate;
drop table addeviceidaggregate;
alter table addeviceidaggregate_dt rename to addeviceidaggregate;

create table ad_adv_totalmaccreate_dt (
  createday string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  serverid string,
  appid string,
  logtime string
) partitioned by (dt string) stored as parquet;
insert into ad_adv_totalmaccreate_dt partition(dt)
select createday, platform, country, tracker, deviceid, serverid, appid, logtime, dt from ad_adv_totalmaccreate;
drop table ad_adv_totalmaccreate;
alter table ad_adv_totalmaccreate_dt rename to ad_adv_totalmaccreate;

create table bi_ad_adv_totalmaccreate_dt (
  createday string,
  platform string,
  country string,
  networkname string,
  campaignname string,
  adgroup string,
  creativename string,
  deviceid string
) partitioned by (dt string) stored as parquet;
insert into bi_ad_adv_totalmaccreate_dt partition(dt)
select createday, platform, country, networkname, campaignname, adgroup, creativename, deviceid, dt from bi_ad_adv_totalmaccreate;
drop table bi_ad_adv_totalmaccreate;
alter table bi_ad_adv_totalmaccreate_dt rename to bi_ad_adv_totalmaccreate;

create table totalsteplogreport_dt (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string
) partitioned by (dt string) stored as parquet;
insert into totalsteplogreport_dt partition(dt) select createday, serverid, platform, channel, deviceid, dt from totalsteplogreport;
drop table totalsteplogreport;
alter table totalsteplogreport_dt rename to totalsteplogreport;

create table totalsteplogreportstep2_dt (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string
) partitioned by (dt string) stored as parquet;
insert into totalsteplogreportstep2_dt partition(dt) select createday, serverid, platform, channel, deviceid, dt from totalsteplogreportstep2;
drop table totalsteplogreportstep2;
alter table totalsteplogreportstep2_dt rename to totalsteplogreportstep2;

create table adadiddayaggregate_kudu_dt (
  adid string,
  deviceid string,
  dt string
) stored as parquet tblproperties ('primary_key'='dt,adid,deviceid');
insert into adadiddayaggregate_kudu_dt select adid, deviceid, dt from adadiddayaggregate_kudu;
drop table adadiddayaggregate_kudu;
alter table adadiddayaggregate_kudu_dt rename to adadiddayaggregate_kudu;

create table ad_adv_totalmaccreate_kudu_dt (
  adid string,
  appid string,
  attribution string,
  birthday string,
  channel string,
  country string,
  createday string,
  deviceid string,
  dt string,
  gender string,
  ip string,
  ipcity string,
  ipprovince string,
  logtime string,
  mediacategory string,
  networkname string,
  placement string,
  platform string,
  serverid string,
  siteid string,
  tracker string,
  trackername string,
  userid string
) stored as parquet tblproperties ('primary_key'='dt,deviceid');
insert into ad_adv_totalmaccreate_kudu_dt
select adid, appid, attribution, birthday, channel, country, createday, deviceid, dt, gender, ip, ipcity, ipprovince,
       logtime, mediacategory, networkname, placement, platform, serverid, siteid, tracker, trackername, userid
from ad_adv_totalmaccreate_kudu;
drop table ad_adv_totalmaccreate_kudu;
alter table ad_adv_totalmaccreate_kudu_dt rename to ad_adv_totalmaccreate_kudu;

create table bi_ad_adv_totalusercreate_dt (
  createday string,
  platform string,
  networkname string,
  country string,
  campaignname string,
  adgroup string,
  creativename string,
  deviceid string,
  userid string
) partitioned by (dt string) stored as parquet;
insert into bi_ad_adv_totalusercreate_dt partition(dt)
select createday, platform, networkname, country, campaignname, adgroup, creativename, deviceid, userid, dt
from bi_ad_adv_totalusercreate;
drop table bi_ad_adv_totalusercreate;
alter table bi_ad_adv_totalusercreate_dt rename to bi_ad_adv_totalusercreate;

create table ad_adv_totalusercreate_dt (
  col1 string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  userid string,
  serverid string,
  appid string
) partitioned by (dt string) stored as parquet;
insert into ad_adv_totalusercreate_dt partition(dt)
select col1, platform, country, tracker, deviceid, userid, serverid, appid, dt from ad_adv_totalusercreate;
drop table ad_adv_totalusercreate;
alter table ad_adv_totalusercreate_dt rename to ad_adv_totalusercreate;

create table ad_adv_totalpay_tracker_dt (
  createdate string,
  platform string,
  country string,
  tracker string,
  totalpay double,
  nums int,
  serverid string,
  appid string
) partitioned by (dt string) stored as parquet;
insert into ad_adv_totalpay_tracker_dt partition(dt)
select createdate, platform, country, tracker, totalpay, nums, serverid, appid, dt from ad_adv_totalpay_tracker;
drop table ad_adv_totalpay_tracker;
alter table ad_adv_totalpay_tracker_dt rename to ad_adv_totalpay_tracker;
