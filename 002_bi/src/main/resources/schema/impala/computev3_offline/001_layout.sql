-- The older computev3 offline layout in database `computev3_offline` (loaded after schema/impala/*.sql and the
-- sample): computev3.offline.advertise.AdvNewMac and AdvNewUser write ad_adv_totalmaccreate and
-- ad_adv_totalusercreate by position with their first ten columns only (`default` has the columns the listed jobs
-- append: attribution, adid, channel, trackername, ...). Each table is made anew in that layout; the rows it held stay.

create table ad_adv_totalmaccreate_v3 (
  createday string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  serverid string,
  appid string,
  logtime string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;
insert into ad_adv_totalmaccreate_v3 partition(dt, timezone)
select createday, platform, country, tracker, deviceid, serverid, appid, logtime, siteid, placement, dt, timezone
from ad_adv_totalmaccreate;
drop table ad_adv_totalmaccreate;
alter table ad_adv_totalmaccreate_v3 rename to ad_adv_totalmaccreate;

create table ad_adv_totalusercreate_v3 (
  col1 string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  userid string,
  serverid string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;
insert into ad_adv_totalusercreate_v3 partition(dt, timezone)
select col1, platform, country, tracker, deviceid, userid, serverid, appid, siteid, placement, dt, timezone
from ad_adv_totalusercreate;
drop table ad_adv_totalusercreate;
alter table ad_adv_totalusercreate_v3 rename to ad_adv_totalusercreate;
