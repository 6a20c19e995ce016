-- The Impala database of the no-timezone `compute` family's project (sqlbase-compute.properties; its BI database
-- bi_compute says `use compute`). It holds the same tables as `default` (schema/impala/*.sql, loaded
-- after this file into it), except those 001_layout.sql lays out as the compute family writes them.
create database if not exists compute;
use compute;
