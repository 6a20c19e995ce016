-- The Impala database of the older computev3 offline layout's project (sqlbase-computev3-offline.properties; its BI
-- database bi_computev3_offline says `use computev3_offline`). It holds the same tables as `default`
-- (schema/impala/*.sql, loaded after this file into it), except those 001_layout.sql lays out as those jobs write them.
create database if not exists computev3_offline;
use computev3_offline;
