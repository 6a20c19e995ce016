-- Impala 侧(由 Spark Thrift Server 代替)：作业读写的表，列取自作业自身的 SQL；分区列 dt(及 timezone) 与作业的 partition(...) 一致
-- 作业 upsert into 的 Kudu 表在 tblproperties ('primary_key'='...') 里写主键：替身按它执行 upsert(同主键的旧行被新行替换)

create table if not exists activity (
  activityid string,
  activitytype string,
  channel string,
  dt string,
  logtime string,
  platform string,
  roleid string,
  serverid string,
  status string
) stored as parquet;

create table if not exists activitylist (
  activityid string,
  activitytype string,
  subid string
) stored as parquet;

create table if not exists ad_adv_device_newremain_tracker (
  col1 string,
  platform string,
  country string,
  tracker string,
  remainnum int,
  serverid string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_device_newremain_tracker_kudu (
  appid string,
  country string,
  createdate string,
  dt string,
  placement string,
  platform string,
  remainnum int,
  serverid string,
  siteid string,
  timezone string,
  tracker string
) stored as parquet tblproperties ('primary_key'='dt,timezone,createdate,platform,country,tracker,serverid,appid,siteid,placement');

create table if not exists ad_adv_device_totalpay_tracker (
  createdate string,
  platform string,
  country string,
  tracker string,
  tp double,
  col6 string,
  nums int,
  serverid string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_device_totalpay_tracker_kudu (
  appid string,
  country string,
  createdate string,
  dt string,
  nums int,
  paytype string,
  placement string,
  platform string,
  serverid string,
  siteid string,
  timezone string,
  tp double,
  tracker string
) stored as parquet tblproperties ('primary_key'='dt,timezone,createdate,platform,country,tracker,paytype,serverid,appid,siteid,placement');

create table if not exists ad_adv_newremain_tracker (
  col1 string,
  platform string,
  country string,
  tracker string,
  remainnum int,
  serverid string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_totalmacback (
  platform string,
  country string,
  tracker string,
  deviceid string,
  appid string,
  serverid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_totalmaccreate (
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

create table if not exists ad_adv_totalmaccreate_asa (
  appid string,
  channel string,
  country string,
  deviceid string,
  placement string,
  platform string,
  siteid string,
  tracker string,
  trackername string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_totalmaccreate_back (
  col1 string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  col6 string,
  appid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_totalmaccreate_back_kudu (
  appid string,
  country string,
  createday string,
  deviceid string,
  dt string,
  platform string,
  serverid string,
  timezone string,
  tracker string
) stored as parquet tblproperties ('primary_key'='dt,timezone,deviceid');

create table if not exists ad_adv_totalmaccreate_kudu (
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

create table if not exists ad_adv_totalmaccreate_type (
  appid string,
  country string,
  deviceid string,
  platform string,
  serverid string,
  tracker string,
  usertype string
) partitioned by (dt string, timezone int, activeday string) stored as parquet;

create table if not exists ad_adv_totalmaccreate_view (
  appid string,
  country string,
  deviceid string,
  dt string,
  networkname string,
  placement string,
  platform string,
  serverid string,
  siteid string,
  timezone string,
  tracker string,
  userid string,
  channel string,
  mediacategory string,
  trackername string
) stored as parquet;

create table if not exists ad_adv_totalpay_tracker (
  createdate string,
  platform string,
  country string,
  tracker string,
  totalpay double,
  nums int,
  serverid string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_totalsteplogreport (
  deviceid string,
  platform string,
  country string,
  tracker string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ad_adv_totalsteplogreport_kudu (
  appid string,
  country string,
  deviceid string,
  dt string,
  placement string,
  platform string,
  siteid string,
  timezone string,
  tracker string
) stored as parquet tblproperties ('primary_key'='dt,timezone,deviceid');

create table if not exists ad_adv_totalusercreate (
  col1 string,
  platform string,
  country string,
  tracker string,
  deviceid string,
  userid string,
  serverid string,
  appid string,
  siteid string,
  placement string,
  channel string,
  trackername string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists adaddcash (
  adid string,
  dt string,
  eventtime bigint,
  revenue_usd double
) stored as parquet;

create table if not exists adadiddayaggregate (
  adid string,
  deviceid string,
  dt string,
  timezone string
) stored as parquet;

create table if not exists adadiddayaggregate_kudu (
  adid string,
  deviceid string,
  dt string,
  timezone string
) stored as parquet tblproperties ('primary_key'='dt,timezone,adid,deviceid');

create table if not exists adadiddayaggregate_view (
  adid string,
  deviceid string,
  dt string,
  timezone string
) stored as parquet;

create table if not exists addcash (
  addtionmount double,
  addtype string,
  cashadd double,
  channel string,
  createtime string,
  deviceid string,
  dt string,
  dtimezone string,
  eventtime bigint,
  fiveminute string,
  flag string,
  innerorderid string,
  ip string,
  logid string,
  logtime string,
  outerorderid string,
  platform string,
  productid string,
  roleid string,
  rolelevel int,
  serverid string,
  stimezone string,
  subchan string,
  tag string,
  thirdpay_channel string,
  totalcash double,
  userid string,
  viplevel int,
  yuanbaoadd double
) stored as parquet;

create table if not exists addcash_view (
  cashadd double,
  channel string,
  deviceid string,
  dt string,
  eventtime bigint,
  logid string,
  platform string,
  roleid string,
  serverid string,
  tag string,
  userid string
) stored as parquet;

create table if not exists addeviceid (
  adid string,
  channel string,
  deviceid string,
  dt string,
  eventtime bigint
) stored as parquet;

create table if not exists addeviceid_view (
  adid string,
  deviceid string,
  dt string,
  eventtime bigint
) stored as parquet;

create table if not exists addeviceidaggregate (
  adid string,
  deviceid string,
  reattributed string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists adevent (
  a string,
  accountid string,
  adgroup string,
  adgroupid string,
  adid string,
  af_channel string,
  appid string,
  appname string,
  attributiontype string,
  campaignid string,
  campaignname string,
  country string,
  creativeid string,
  creativename string,
  designer string,
  deviceid string,
  eventtime bigint,
  ip string,
  logtime string,
  mainbody string,
  material string,
  media string,
  media_category string,
  networkname string,
  optimizer string,
  platform string,
  puttype string,
  rn string,
  siteid string,
  tracker string,
  trackername string
) partitioned by (dt string) stored as parquet;

create table if not exists adevent_bak (
  accountid string,
  adgroup string,
  adgroupid string,
  adid string,
  advert_id string,
  advert_name string,
  androidid string,
  appid string,
  attributiondeviceinfo string,
  attributiontype string,
  bichannel string,
  caid1 string,
  caid2 string,
  campaignid string,
  campaignname string,
  clickid string,
  clicktime string,
  conversiontype string,
  country string,
  creative_components_info string,
  creativeid string,
  creativename string,
  deviceid string,
  devicetype string,
  dt string,
  dtimezone string,
  element_info string,
  eventtime bigint,
  idfa string,
  idfv string,
  imei string,
  ip string,
  keywordid string,
  logid string,
  logtime string,
  logtype string,
  media_category string,
  mid1 string,
  mid2 string,
  mid3 string,
  mid4 string,
  mid5 string,
  mid6 string,
  networkname string,
  oaid string,
  orgid string,
  osversion string,
  photo_id string,
  platform string,
  project_id string,
  project_name string,
  projectid string,
  siteid string,
  tracker string,
  trackername string,
  trackid string,
  trackname string,
  ua string
) stored as parquet;

create table if not exists adevent_bak_kudu (
  accountid string,
  adgroup string,
  adgroupid string,
  adid string,
  advert_id string,
  advert_name string,
  androidid string,
  appid string,
  attributiondeviceinfo string,
  attributiontype string,
  bichannel string,
  caid1 string,
  caid2 string,
  campaignid string,
  campaignname string,
  clickid string,
  clicktime string,
  conversiontype string,
  country string,
  creative_components_info string,
  creativeid string,
  creativename string,
  deviceid string,
  devicetype string,
  dt string,
  dtimezone string,
  element_info string,
  eventtime bigint,
  idfa string,
  idfv string,
  imei string,
  ip string,
  keywordid string,
  logid string,
  logtime string,
  logtype string,
  media_category string,
  mid1 string,
  mid2 string,
  mid3 string,
  mid4 string,
  mid5 string,
  mid6 string,
  networkname string,
  oaid string,
  orgid string,
  osversion string,
  photo_id string,
  platform string,
  project_id string,
  project_name string,
  projectid string,
  siteid string,
  tracker string,
  trackername string,
  trackid string,
  trackname string,
  ua string
) stored as parquet;

create table if not exists adevent_kudu (
  accountid string,
  adgroup string,
  adgroupid string,
  adid string,
  advert_id string,
  advert_name string,
  androidid string,
  appid string,
  attributiondeviceinfo string,
  attributiontype string,
  bichannel string,
  caid1 string,
  caid2 string,
  campaignid string,
  campaignname string,
  clickid string,
  clicktime string,
  conversiontype string,
  country string,
  creative_components_info string,
  creativeid string,
  creativename string,
  deviceid string,
  devicetype string,
  dt string,
  dtimezone string,
  element_info string,
  eventtime bigint,
  idfa string,
  idfv string,
  imei string,
  ip string,
  keywordid string,
  logid string,
  logtime string,
  logtype string,
  media_category string,
  mid1 string,
  mid2 string,
  mid3 string,
  mid4 string,
  mid5 string,
  mid6 string,
  networkname string,
  oaid string,
  orgid string,
  osversion string,
  photo_id string,
  platform string,
  project_id string,
  project_name string,
  projectid string,
  siteid string,
  tracker string,
  trackername string,
  trackid string,
  trackname string,
  ua string
) stored as parquet tblproperties ('primary_key'='dt,logid');

create table if not exists adevent_view (
  adgroup string,
  adgroupid string,
  adid string,
  af_channel string,
  appid string,
  campaignid string,
  campaignname string,
  country string,
  creativeid string,
  creativename string,
  deviceid string,
  dt string,
  eventtime bigint,
  ip string,
  logtime string,
  networkname string,
  platform string,
  siteid string,
  tracker string,
  trackername string
) stored as parquet;

create table if not exists adjust_attribution (
  adid string,
  country string,
  createday string,
  dt string,
  eventtime bigint,
  platform string,
  timezone string,
  tracker string
) stored as parquet;

create table if not exists adjust_reattributed_newremain (
  createday string,
  period int,
  platform string,
  country string,
  tracker string,
  adid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists admonetize (
  adstatus string,
  channel string,
  dt string,
  logid string,
  platform string,
  serverid string
) stored as parquet;

create table if not exists adnewdevice (
  adid string,
  appid string,
  attributiontype string,
  bichannel string,
  country string,
  deviceid string,
  dt string,
  eventtime bigint,
  ip string,
  media_category string,
  networkname string,
  platform string,
  siteid string,
  tracker string,
  trackername string,
  userid string
) stored as parquet;

create table if not exists adnewdevice_kudu (
  adid string,
  appid string,
  attributiontype string,
  bichannel string,
  country string,
  deviceid string,
  dt string,
  eventtime bigint,
  ip string,
  logtime string,
  media_category string,
  networkname string,
  platform string,
  serverid string,
  siteid string,
  tracker string,
  trackername string,
  userid string
) stored as parquet;

create table if not exists adnewdevice_view (
  adid string,
  appid string,
  bichannel string,
  country string,
  deviceid string,
  dt string,
  eventtime bigint,
  ip string,
  media_category string,
  networkname string,
  platform string,
  siteid string,
  tracker string,
  trackername string,
  userid string
) stored as parquet;

create table if not exists adreattribution (
  a string,
  adgroup string,
  adgroupid string,
  adid string,
  campaignid string,
  campaignname string,
  country string,
  creativeid string,
  creativename string,
  dt string,
  eventtime bigint,
  networkname string,
  platform string,
  rn string,
  siteid string,
  tracker string
) stored as parquet;

create table if not exists adsession (
  adid string,
  dt string,
  eventtime bigint
) stored as parquet;

create table if not exists adv_config (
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
  dt string,
  agent_name string,
  agent_type string,
  bid_type_name string,
  delivery_mode_name string,
  external_action string,
  material_md5 string,
  material_name string,
  material_type string,
  siteid string,
  timezone string,
  track_id string,
  track_name string
) stored as parquet tblproperties ('primary_key'='tracker,timezone');

create table if not exists adv_config_kudu (
  account_id string,
  adgroup string,
  adgroup_id string,
  campaign_id string,
  campaign_platform string,
  campaignname string,
  creative_id string,
  creativename string,
  delivery_mode string,
  dt string,
  media string,
  networkname string,
  timezone string,
  tracker string
) stored as parquet tblproperties ('primary_key'='tracker,timezone');

create table if not exists af_device_totalpay (
  createdate string,
  platform string,
  country string,
  segment string,
  adunit string,
  monetizationnetwork string,
  tracker string,
  totalpay double
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists afaddeviceidaggregate (
  adid string,
  deviceid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists appsflyerrealization (
  adunit string,
  appsflyerid string,
  dt string,
  eventrevenueusd string,
  impressions string,
  monetizationnetwork string,
  platform string,
  segment string
) stored as parquet;

create table if not exists back_addcash (
  logtime string,
  logid string,
  platform string,
  channel string,
  subchan string,
  serverid string,
  eventtime bigint,
  stimezone string,
  deviceid string,
  deviceiddt string,
  dtimezone string,
  userid string,
  useriddt string,
  roleid string,
  rolelevel int,
  totalcash double,
  cashadd double,
  yuanbaoadd double,
  flag string,
  viplevel int,
  addtype string,
  innerorderid string,
  outerorderid string,
  createtime string,
  productid string,
  addtionmount double,
  ip string,
  thirdpay_channel string
) partitioned by (dt string) stored as parquet;

create table if not exists back_totalmaccreate (
  deviceid string,
  deviceiddt string,
  dtdiff int,
  period int,
  platform string,
  country string,
  tracker string,
  serverid string,
  appid string,
  logtime string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists back_totalusercreate (
  userid string,
  useriddt string,
  dtdiff int,
  period int,
  platform string,
  country string,
  tracker string,
  serverid string,
  appid string,
  siteid string,
  placement string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists back_userlogin (
  logtime string,
  logid string,
  platform string,
  channel string,
  subchan string,
  serverid string,
  eventtime bigint,
  stimezone string,
  deviceid string,
  deviceiddt string,
  dtimezone string,
  userid string,
  useriddt string,
  loginip string
) partitioned by (dt string) stored as parquet;

create table if not exists back_userlogout (
  logtime string,
  logid string,
  platform string,
  channel string,
  subchan string,
  serverid string,
  eventtime bigint,
  stimezone string,
  deviceid string,
  deviceiddt string,
  dtimezone string,
  userid string,
  useriddt string,
  playtime double,
  loginip string
) partitioned by (dt string) stored as parquet;

create table if not exists bi_ad_adv_totalmaccreate (
  createday string,
  platform string,
  country string,
  networkname string,
  campaignname string,
  adgroup string,
  creativename string,
  deviceid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists bi_ad_adv_totalusercreate (
  createday string,
  platform string,
  networkname string,
  country string,
  campaignname string,
  adgroup string,
  creativename string,
  deviceid string,
  userid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists changebind (
  openid string
) stored as parquet;

create table if not exists citycount (
  channel string,
  citycount string,
  platform string,
  quantum string,
  serverid string
) stored as parquet;

create table if not exists currency (
  changenum int,
  channel string,
  currencytype string,
  deviceid string,
  dt string,
  eventtime bigint,
  leftnum int,
  level int,
  logid string,
  logtime string,
  param string,
  platform string,
  reason string,
  roleid string,
  rolelevel int,
  serverid string,
  userid string
) stored as parquet;

create table if not exists dau_kudu (
  channelid string,
  dad string,
  dau string,
  endday string,
  platformid string,
  serverid string,
  startday string,
  tagvalue string,
  timezone string
) stored as parquet tblproperties ('primary_key'='endday,startday,timezone,serverid,channelid,platformid,tagvalue');

create table if not exists dayaddcash (
  serverid string,
  deviceid string,
  col3 string,
  col4 string,
  col5 string,
  platform string,
  channel string,
  advdeviceid string,
  cashadd double
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists dayaddcash_kudu (
  cashadd double,
  channel string,
  deviceid string,
  dt string,
  nums int,
  olddeviceid string,
  platform string,
  serverid string,
  timezone string
) stored as parquet tblproperties ('primary_key'='dt,timezone,serverid,platform,channel,deviceid');

create table if not exists dayroleactive (
  dt string,
  platform string,
  roleid string,
  serverid string,
  timezone string
) stored as parquet;

create table if not exists daysteplogreport (
  logtime string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  userid string,
  roleid string,
  stepcode int,
  devicemodel string,
  clientip string,
  col11 string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists daysteplogreport_kudu (
  androidid string,
  caid1 string,
  caid2 string,
  channel string,
  clientip string,
  deviceid string,
  devicemodel string,
  dt string,
  idfa string,
  imei string,
  logid string,
  logtime string,
  oaid string,
  platform string,
  roleid string,
  serverid string,
  stepcode int,
  timezone string,
  userid string,
  uuidnum string
) stored as parquet tblproperties ('primary_key'='dt,timezone,logid');

create table if not exists daysteplogreport_view (
  clientip string,
  dt string,
  timezone string
) stored as parquet;

create table if not exists dayuseractive (
  logtime string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  userid string,
  tagvalue string,
  advdeviceid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists dayuseractive_kudu (
  advdeviceid string,
  channel string,
  deviceid string,
  dt string,
  logtime string,
  platform string,
  serverid string,
  tagvalue string,
  timezone string,
  userid string
) stored as parquet tblproperties ('primary_key'='dt,timezone,serverid,platform,channel,deviceid,userid');

create table if not exists dayuseractive_view (
  channel string,
  deviceid string,
  dt string,
  logtime string,
  platform string,
  serverid string,
  tag string,
  tagvalue string,
  timezone string,
  userid string
) stored as parquet;

create table if not exists deviceactive (
  channel string,
  deviceid string,
  dt string,
  eventtime bigint,
  logtime string,
  platform string,
  clientip string
) stored as parquet;

create table if not exists deviceidonetag (
  id string,
  ip string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists devicetag (
  id string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists dmpaudience (
  channel string,
  dt string,
  fdeviceid string,
  fidfa string,
  fimei string,
  foaid string,
  ldeviceid string,
  lidfa string,
  limei string,
  loaid string,
  paycount string,
  paysum string,
  phone string,
  platform string,
  playcount string,
  playtime double,
  rolecreatetime string,
  roleid string,
  rolelastactive string,
  rolelevel int,
  timezone string,
  userid string
) stored as parquet;

create table if not exists dmpdeviceinfo_kudu (
  fdeviceid string,
  fidfa string,
  fimei string,
  foaid string,
  ldeviceid string,
  lidfa string,
  limei string,
  loaid string,
  phone string,
  platform string,
  userid string
) stored as parquet tblproperties ('primary_key'='userid,platform');

create table if not exists eventwidetable (
  logtime string,
  eventtime bigint,
  serverid string,
  platform string,
  channel string,
  userid string,
  deviceid string,
  usercountry string,
  devicecountry string,
  roleid string,
  rolename string,
  rolelevel int,
  viplevel int,
  fightvalue double,
  playtime double,
  cashadd double,
  addtype string,
  thirdpay_channel string,
  currencytype string,
  reason string,
  param string,
  changenum int,
  leftnum int,
  count int
) partitioned by (dt string, eventname string) stored as parquet;

create table if not exists fake_data_devicemodel (
  userid string
) partitioned by (dt string) stored as parquet;

create table if not exists fake_data_kudu (
  deviceid string,
  dt string,
  openid string,
  rule string,
  rule4 string,
  rule5 string,
  rule6 string,
  rule7 string,
  rule8 string,
  twicevalidation string,
  updatedt string,
  userid string,
  username string,
  usertype string
) stored as parquet tblproperties ('primary_key'='openid');

create table if not exists fake_data_sign_kudu (
  dt string,
  openid string,
  roleid string,
  signnum string,
  userid string
) stored as parquet tblproperties ('primary_key'='roleid');

create table if not exists inappevent (
  accountid string,
  adgroup string,
  adgroupid string,
  adid string,
  af_channel string,
  appid string,
  campaignid string,
  campaignname string,
  country string,
  creativeid string,
  creativename string,
  deviceid string,
  eventname string,
  eventtime bigint,
  logtime string,
  networkname string,
  partner string,
  placement string,
  platform string,
  siteid string,
  tracker string,
  trackername string,
  trackid string,
  trackname string
) stored as parquet;

create table if not exists inappevent_view (
  adid string,
  af_channel string,
  appid string,
  country string,
  eventtime bigint,
  logtime string,
  platform string,
  siteid string,
  tracker string,
  dt string
) stored as parquet;

create table if not exists instance (
  channel string,
  dt string,
  eventtime bigint,
  instancetid string,
  logid string,
  logtime string,
  passtime string,
  platform string,
  roleid string,
  serverid string,
  status string
) stored as parquet;

create table if not exists iparea (
  ip string,
  ipcountry string,
  ipprovince string,
  ipcity string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists iparea_kudu (
  dt string,
  ip string,
  ipcity string,
  ipcountry string,
  ipprovince string,
  timezone string
) stored as parquet tblproperties ('primary_key'='ip');

create table if not exists iparea_view (
  dt string,
  ip string,
  ipcity string
) stored as parquet;

create table if not exists ipareacz (
  ip string,
  ipcountry string,
  ipprovince string,
  ipcity string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists ipareacz_kudu (
  dt string,
  ip string,
  ipcity string,
  ipcountry string,
  ipprovince string,
  timezone string
) stored as parquet tblproperties ('primary_key'='ip');

create table if not exists ipareacz_view (
  ip string,
  ipcity string,
  ipprovince string
) stored as parquet;

create table if not exists loongregister (
  accounttype string,
  appid string,
  deviceid string,
  dt string,
  logtime string,
  openid string,
  projectid string,
  userid string,
  username string
) stored as parquet;

create table if not exists notracknewdevice (
  dt string,
  newdeviceid string
) stored as parquet;

create table if not exists notracknewdevice_view (
  adid string,
  dt string,
  eventtime bigint,
  logid string,
  newdeviceid string,
  olddeviceid string
) stored as parquet;

create table if not exists onlinenum (
  channel string,
  dt string,
  eventtime bigint,
  logtime string,
  onlinenum int,
  platform string,
  quantum string,
  serverid string
) stored as parquet;

create table if not exists orderrefund (
  channel string,
  channeluserid string,
  dt string,
  eventtime bigint,
  platform string,
  purchase_amount string
) stored as parquet;

create table if not exists ordervalidate (
  dbprice double,
  dt string,
  logtime string,
  paychannel string,
  playerid string,
  projectid string
) stored as parquet;

create table if not exists password (
  type string,
  userid string
) stored as parquet;

create table if not exists paydevice (
  deviceid string,
  serverid string,
  platform string,
  channel string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists payuser (
  userid string,
  serverid string,
  platform string,
  channel string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists popularityflow (
  cur_value string,
  repu_id string,
  userid string
) stored as parquet;

create table if not exists realdeviceid (
  nowdeviceid string,
  realdeviceid string,
  imei string,
  oaid string,
  androidid string,
  idfa string,
  caid1 string,
  caid2 string,
  platform string
) partitioned by (dt string) stored as parquet;

create table if not exists reinstall (
  adid string,
  deviceid string,
  logtime string
) stored as parquet;

create table if not exists remove_deviceid_kudu (
  deviceid string,
  devicesource string,
  devicetype string,
  dt string
) stored as parquet tblproperties ('primary_key'='dt,deviceid,devicetype');

create table if not exists remove_roleid_kudu (
  deviceid string,
  dt string,
  roleid string,
  roletype string
) stored as parquet tblproperties ('primary_key'='dt,roleid,roletype');

create table if not exists remove_userid_kudu (
  deviceid string,
  dt string,
  timezone string,
  updateday string,
  userid string,
  usersource string,
  usertype string
) stored as parquet tblproperties ('primary_key'='dt,timezone,userid,usertype');

create table if not exists reputation (
  channel string,
  dt string,
  logtime string,
  platform string,
  reputationid string,
  roleid string,
  serverid string
) stored as parquet;

create table if not exists rewardgroup (
  dt string,
  reward_id string,
  roleid string
) stored as parquet;

create table if not exists rewardgroupdt (
  dt string,
  reward_id string
) stored as parquet;

create table if not exists rolecreate (
  channel string,
  country string,
  deviceid string,
  dt string,
  eventname string,
  eventtime bigint,
  logtime string,
  occupation int,
  platform string,
  roleid string,
  rolename string,
  serverid string,
  userid string
) stored as parquet;

create table if not exists roleinfo (
  a string,
  dt string,
  fightvalue double,
  roleid string,
  rolelevel int,
  timezone string,
  userid string,
  viplevel int,
  diamondconsume bigint,
  diamondproduce bigint
) stored as parquet;

create table if not exists rolelevelup (
  afterlevel int,
  beforelevel int,
  channel string,
  dt string,
  platform string,
  roleid string,
  serverid string,
  userid string,
  viplevel int,
  eventtime bigint
) stored as parquet;

create table if not exists rolelogin (
  logtime string,
  roleid string,
  rolename string,
  userid string,
  dt string,
  eventtime bigint,
  rolelevel int,
  serverid string,
  valueamount bigint,
  bindamount bigint
) stored as parquet;

create table if not exists rolelogout (
  dt string,
  logtime string,
  playtime double,
  roleid string,
  rolename string,
  userid string,
  serverid string,
  eventtime bigint,
  valueamount bigint,
  bindamount bigint
) stored as parquet;

create table if not exists rolenamechange (
  userid string
) stored as parquet;

create table if not exists rt_totalmaccreate (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  logtime string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists rt_totalsteplogreport (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists rt_totalusercreate (
  createday string,
  serverid string,
  platform string,
  channel string,
  userid string,
  logtime string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists sdk_account_kudu (
  cellphone string,
  email string,
  name string,
  userid string
) stored as parquet;

create table if not exists sdk_account_realname_kudu (
  cellphone string
) stored as parquet;

create table if not exists sdk_game_user_kudu (
  appid string,
  openid string,
  userid string
) stored as parquet;

create table if not exists sdk_third_account_realname_kudu (
  id string
) stored as parquet;

create table if not exists sdksteplogreport (
  appversion string,
  deviceid string,
  logmessage string,
  platform string,
  stepcode int,
  svnversion string
) stored as parquet;

create table if not exists sendcaptcha (
  dt string,
  emailphone string,
  operationtype string
) stored as parquet;

create table if not exists specuser (
  dt string,
  userid string
) stored as parquet;

create table if not exists steplogreport (
  channel string,
  clientip string,
  deviceid string,
  devicemodel string,
  dt string,
  eventtime bigint,
  logid string,
  logtime string,
  platform string,
  serverid string,
  stepcode int,
  userid string,
  uuid string
) stored as parquet;

create table if not exists tag (
  id string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists tagdayuseractive (
  logtime string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  userid string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists tagtotalmaccreate (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  tagvalue string,
  logtime string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists tagtotalusercreate (
  createday string,
  serverid string,
  platform string,
  channel string,
  userid string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists task (
  channel string,
  dt string,
  logid string,
  logtime string,
  passtime string,
  platform string,
  roleid string,
  serverid string,
  status string,
  taskid string,
  eventtime bigint
) stored as parquet;

create table if not exists tduserinfo_kudu (
  channel string,
  createday string,
  lastloginday string,
  lastpayday string,
  lastserverid string,
  maxleve string,
  maxlevelroleid string,
  maxlevelrolename string,
  maxpayroleid string,
  tduserid string,
  totalcashadd string,
  viplevel int,
  zluserid string
) stored as parquet tblproperties ('primary_key'='tduserid');

create table if not exists tencent_zloong_account_bind (
  playerid string,
  tencentid string
) stored as parquet;

create table if not exists thirdaccountadd (
  dt string,
  logtime string,
  projectid string,
  thirdplat string
) stored as parquet;

create table if not exists totalfunneled (
  dt string
) stored as parquet;

create table if not exists totalmaccreate (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string,
  logtime string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalmaclastlogin (
  serverid string,
  platform string,
  channel string,
  deviceid string,
  lastlogintime string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalnotracknewdevice_kudu (
  adid string,
  dt string,
  logid string,
  newdeviceid string,
  olddeviceid string,
  trackdt string
) stored as parquet tblproperties ('primary_key'='newdeviceid');

create table if not exists totalroleaddcash (
  col1 string,
  channel string,
  createtime string,
  platform string,
  roleid string,
  serverid string,
  updatetime string,
  userid string,
  wholecashadd double
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalrolecash (
  channel string,
  userid string,
  roleid string,
  totalcash double,
  firstday string,
  lastday string,
  qian double
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalrolecurrencyconsume (
  createtime string,
  lasttime string,
  userid string,
  roleid string,
  serverid string,
  platform string,
  channel string,
  currencytype string,
  wholeconsume double
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalrolelevelup (
  createtime string,
  lasttime string,
  userid string,
  roleid string,
  serverid string,
  platform string,
  channel string,
  beforelevel int,
  afterlevel int,
  maxviplevel int
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalrolename (
  roleid string,
  rolename string,
  userid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalroleoccupation (
  roleid string,
  occupation int
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalsteplogreport (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalsteplogreport_kudu (
  channel string,
  createday string,
  deviceid string,
  dt string,
  platform string,
  serverid string,
  timezone string
) stored as parquet tblproperties ('primary_key'='dt,timezone,serverid,platform,channel,deviceid');

create table if not exists totalsteplogreport_view (
  channel string,
  deviceid string,
  dt string,
  platform string,
  serverid string,
  tagvalue string,
  timezone string
) stored as parquet;

create table if not exists totalsteplogreportstep2 (
  createday string,
  serverid string,
  platform string,
  channel string,
  deviceid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalusercreate (
  createday string,
  serverid string,
  platform string,
  channel string,
  userid string,
  logtime string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalusercreate_kudu (
  channel string,
  createday string,
  dt string,
  logtime string,
  platform string,
  serverid string,
  tagvalue string,
  timezone string,
  userid string
) stored as parquet tblproperties ('primary_key'='dt,timezone,serverid,platform,channel,userid');

create table if not exists totalusercreate_view (
  channel string,
  dt string,
  platform string,
  serverid string,
  timezone string,
  userid string
) stored as parquet;

create table if not exists totalusercreatetest (
  col1 string,
  serverid string,
  platform string,
  channel string,
  userid string,
  logtime string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totaluserlastlogin (
  serverid string,
  platform string,
  channel string,
  userid string,
  lastlogintime string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totalusertimes (
  channel string,
  userid string,
  onlinetime double,
  logintimes int,
  lastlogintime string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists totaluserunbind (
  userid string,
  serverid string,
  leftnum int,
  logtime string,
  roleid string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists userheartbeat (
  channel string,
  deviceid string,
  dt string,
  eventtime bigint,
  logtime string,
  platform string,
  serverid string,
  userid string,
  zoneareaid string
) stored as parquet;

create table if not exists useridonetag (
  id string,
  ip string,
  tagvalue string
) partitioned by (dt string, timezone int) stored as parquet;

create table if not exists userlogin (
  channel string,
  deviceid string,
  dt string,
  dtimezone string,
  eventtime bigint,
  logid string,
  loginip string,
  logtime string,
  platform string,
  serverid string,
  stimezone string,
  subchan string,
  userid string,
  zoneareaid string
) stored as parquet;

create table if not exists userlogout (
  channel string,
  deviceid string,
  dt string,
  dtimezone string,
  eventtime bigint,
  logid string,
  loginip string,
  logtime string,
  platform string,
  playtime double,
  serverid string,
  stimezone string,
  subchan string,
  userid string,
  zoneareaid string
) stored as parquet;

create table if not exists viplevelup (
  afterlevel int,
  channel string,
  dt string,
  eventtime bigint,
  platform string,
  serverid string,
  userid string
) stored as parquet;

create table if not exists webordercallback (
  dt string,
  logtime string,
  playerid string,
  projectid string,
  rawamount double
) stored as parquet;

create table if not exists zlattribution (
  deviceid string,
  tracker string
) stored as parquet;

create table if not exists zonearea (
  serverid string,
  zoneareaid string
) partitioned by (dt string, timezone int) stored as parquet;
