-- The Adjust KPI service of the AdjustDataStore / AdjustReattributionDataStore jobs: adjust_kpi_url (the base address,
-- default https://api.adjust.com/kpis/v1/) points at the stand-in on this machine (stubs/adjust/start-adjust.sh);
-- app_token/user_token are the ones the stand-in accepts (stubs/adjust/tokens.properties), event_token the event its
-- `events` KPI counts.
insert into system_config (enumName, enumValue) values
('adjust_kpi_url', 'http://127.0.0.1:18090/kpis/v1/');

insert into `adjust_daily_param` (`paramname`, `paramvalue`) values
('app_token', 'fnlrapp00001'),
('user_token', 'fnlrUserToken0001'),
('event_token', 'fnlrevt00001');
