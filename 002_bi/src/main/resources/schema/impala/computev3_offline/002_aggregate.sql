-- computev3.offline.aggregate.TotalRoleName writes totalrolename as (roleid, rolename), without the userid that
-- computev2's TotalRoleName gives it in `default`. Made anew in that layout; the rows it held stay.
create table totalrolename_v3 (
  roleid string,
  rolename string
) partitioned by (dt string, timezone int) stored as parquet;
insert into totalrolename_v3 partition(dt, timezone)
select roleid, rolename, dt, timezone from totalrolename;
drop table totalrolename;
alter table totalrolename_v3 rename to totalrolename;
