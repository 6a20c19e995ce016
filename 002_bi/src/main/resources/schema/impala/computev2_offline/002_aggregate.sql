-- computev2.offline.aggregate.TotalSteplogreportStep2 writes totalsteplogreportstep2 with a sixth column, tagvalue (the
-- device's country), which the listed compute_timezone TotalSteplogreportStep2's five-column positional insert rules
-- out in `default`. The rows it held stay (no tagvalue).
alter table totalsteplogreportstep2 add columns (tagvalue string);
