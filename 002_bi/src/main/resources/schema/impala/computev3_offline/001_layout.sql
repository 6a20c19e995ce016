-- The older computev3 offline layout in database `computev3_offline` (loaded after schema/impala/*.sql and the
-- sample): computev3.offline.advertise.AdvNewMac and AdvNewUser write ad_adv_totalmaccreate and
-- ad_adv_totalusercreate by position with their first ten columns only (`default` has the columns the listed jobs
-- append: attribution, adid, channel, trackername, ...), and AdvNewMacClient reads totalsteplogreport with a tagvalue.
-- Each table is made anew in that layout; the rows it held stay.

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

-- computev3.offline.advertise.AdvNewMacClient reads totalsteplogreport's tagvalue (the device's country name), which
-- `default` lacks: the listed TotalSteplogreport jobs insert its five columns by position. The rows it held stay (no
-- tagvalue); one more device of 2026-12-01 has one.
create table totalsteplogreport_v3 (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;
insert into totalsteplogreport_v3 partition(dt, timezone)
select createday, serverid, platform, channel, deviceid, cast(null as string), dt, timezone
from totalsteplogreport;
drop table totalsteplogreport;
alter table totalsteplogreport_v3 rename to totalsteplogreport;
insert into totalsteplogreport partition(dt, timezone) values
('2026-12-01', '0', '1', '0', 'd0003', 'US', '2026-12-01', 8);
