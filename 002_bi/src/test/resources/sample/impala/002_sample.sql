insert into adv_country values
('us', 'US'),
('cn', '中国');
