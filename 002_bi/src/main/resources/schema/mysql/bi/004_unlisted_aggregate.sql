-- Jobs in no task manager (computev2.offline.aggregate): the BI columns their own SQL writes (re-runnable: IF NOT EXISTS)

-- computev2.offline.aggregate.SearchVersion: insert into versionusenum values (platform, app version, svn version,
-- device count, user count, day, timezone), deleted by date and timezone; the columns go before timezone in that order
ALTER TABLE `versionusenum`
  ADD COLUMN IF NOT EXISTS `date` datetime DEFAULT NULL FIRST;
ALTER TABLE `versionusenum`
  ADD COLUMN IF NOT EXISTS `usernum` int DEFAULT NULL FIRST;
ALTER TABLE `versionusenum`
  ADD COLUMN IF NOT EXISTS `devicenum` int DEFAULT NULL FIRST;
ALTER TABLE `versionusenum`
  ADD COLUMN IF NOT EXISTS `svn_version` varchar(255) DEFAULT NULL FIRST;
ALTER TABLE `versionusenum`
  ADD COLUMN IF NOT EXISTS `app_version` varchar(255) DEFAULT NULL FIRST;
ALTER TABLE `versionusenum`
  ADD COLUMN IF NOT EXISTS `platform` int DEFAULT NULL FIRST;
