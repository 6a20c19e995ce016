-- The Impala database of the older computev2 offline layout's project (sqlbase-computev2-offline.properties; its BI
-- database bi_computev2_offline says `use computev2_offline`). It holds the same tables as `default`
-- (schema/impala/*.sql, loaded after this file into it), except those 001_layout.sql lays out as those jobs write them.
create database if not exists computev2_offline;
use computev2_offline;
