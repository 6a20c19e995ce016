-- AMMP 库：广告作业读取的渠道 CPA 价格(AdvCommonInsights、AdvCommonInsightsOS)
CREATE TABLE IF NOT EXISTS `project_channel` (
  `pid` int NOT NULL,
  `bi_channel_id` varchar(100) DEFAULT NULL,
  `bi_channel_name` varchar(255) DEFAULT NULL,
  `cpa_ios_channel_name` varchar(255) DEFAULT NULL,
  `network_name` varchar(255) DEFAULT NULL,
  `category` varchar(50) DEFAULT NULL,
  `cpa_price` bigint DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- AMMP 库：广告账户、追踪链接对应的代理商(util.AmmpCompute，AdvTrackerConfigAggregateNew)
CREATE TABLE IF NOT EXISTS `agent_account` (
  `account_id` varchar(255) DEFAULT NULL,
  `agent_name` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `agent_track` (
  `track_id` varchar(255) DEFAULT NULL,
  `agent_name` varchar(255) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
