-- The Impala database of special_handle.CleanAdevent's project (sqlbase-special-handle.properties; its BI database
-- bi_special_handle says `use special_handle`). It holds the same tables as `default` (schema/impala/*.sql, loaded
-- after this file into it), except those 001_layout.sql lays out as that job writes and reads them.
create database if not exists special_handle;
use special_handle;
