-- 样例数据(AMMP 库)：项目 1 (system_config 的 projectId) 的 CPA 渠道
insert into project_channel (pid, bi_channel_id, bi_channel_name, cpa_ios_channel_name, network_name, category, cpa_price) values
(1, '101', 'networkname1', 'networkname1', 'networkname1', 'CPA', 2),
(1, '202', 'channel202', 'networkname1', 'networkname1', 'CPA_IOS', 3);
-- 样例数据(AMMP 库)：adv_common_insights 样例账户的代理商
insert into agent_account (account_id, agent_name) values
('account_id1', 'agent_name1');
