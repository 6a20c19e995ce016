-- Impala 侧(由 Spark Thrift Server 代替)：001_tables.sql 之后补上作业读写而缺的表，列取自作业自身的 SQL；可重复执行
-- upsert into 的 Kudu 表同 001_tables.sql，主键写在 tblproperties ('primary_key'='...')

-- compute/compute_timezone/computev2/computev3 realtime.advertise.RealtimeAddeviceidAggregate：
-- select logtime, deviceid, adid from reinstall_view where dt ... [and eventtime ...]
create table if not exists reinstall_view (
  adid string,
  deviceid string,
  dt string,
  eventtime bigint,
  logtime string
) stored as parquet;

-- computev2/computev3 realtime.advertise.RealtimeAdvNewMac.asaAndPcTracking(isAsa)：
-- 与 ad_adv_totalmaccreate_kudu 同一条 upsert，只换表名
create table if not exists ad_adv_totalmaccreate_asa_kudu (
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
  timezone string,
  tracker string,
  trackername string,
  userid string
) stored as parquet tblproperties ('primary_key'='dt,timezone,deviceid');

-- computev2.offline.advertise.AdvTrackerConfigAggregateNew：adv_config_view b 读 tracker 及素材/投放列
create table if not exists adv_config_view (
  account_id string,
  agent_name string,
  bid_type_name string,
  delivery_mode_name string,
  external_action string,
  material_md5 string,
  material_name string,
  material_type string,
  tracker string
) stored as parquet;

-- computev3.offline.advertise.AdvDeviceCreateRemainBack：
-- insert overwrite table adv_device_remain_back partition(dt, timezone) select 1|2, createdate, platform, country, tracker, remainnum
create table if not exists adv_device_remain_back (
  col1 int,
  createdate string,
  platform string,
  country string,
  tracker string,
  remainnum int
) partitioned by (dt string, timezone int) stored as parquet;

-- adv_country: country name -> code, joined by the advertise new-device jobs (AdvNewMac, RealtimeAdvNewMac,
-- RealtimeAdvTotalSteplogreport)
create table if not exists adv_country (
  code string,
  name string
) stored as parquet;

-- special_handle.FakeData / FakeDataUpdate：读 SDK 库 sdk_parquet 及其他项目库 lzkp_parquet、yslzm_parquet 的表(库名写死在作业 SQL 里)；
-- 替身里 SDK 表在 default，这里建同名库和视图；其他项目的 fake_data_kudu 为空表
create database if not exists sdk_parquet;
create view if not exists sdk_parquet.loongregister as select * from default.loongregister;
create view if not exists sdk_parquet.sendcaptcha as select * from default.sendcaptcha;
create view if not exists sdk_parquet.changebind as select * from default.changebind;
create view if not exists sdk_parquet.sdk_game_user_kudu as select * from default.sdk_game_user_kudu;
create view if not exists sdk_parquet.sdk_account_kudu as select * from default.sdk_account_kudu;
create view if not exists sdk_parquet.password as select * from default.password;
create database if not exists lzkp_parquet;
create table if not exists lzkp_parquet.fake_data_kudu like default.fake_data_kudu;
create database if not exists yslzm_parquet;
create table if not exists yslzm_parquet.fake_data_kudu like default.fake_data_kudu;
