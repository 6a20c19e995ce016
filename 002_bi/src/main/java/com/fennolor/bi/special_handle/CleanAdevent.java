/*
 * Cleans one day of ad events: for each resolved device it keeps a single row and writes the day's
 * result either into the adevent partition for that day or, in the other mode, into adevent_kudu
 * by upsert. selectAndInsertMysql builds the queries and copies rows that skip deduplication
 * straight across with SQL. orignData runs the candidate query and groups its rows by the
 * zldeviceid column, computeData picks one row per group, and insertTable writes the picks as one
 * multi-row statement with bound values. Rows from Apple Search Ads or platform 4 are never
 * grouped, and statementId is passed to getBigDataStatement for every statement opened here.
 */
package com.fennolor.bi.special_handle;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanAdevent extends SQLBase {
	/**
	 * Logs under the shared logger name "calculate" rather than this class's name, so its output
	 * follows that logger's configuration.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception{
		// The second and third arguments are logged as statementId and timezone. The code uses
		// statementId to pick the storage mode, and timezone is used nowhere else.
		LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timezone);
		// Started here so the closing log line can report the elapsed run time through
		// getTimeAndReset.
		TimeUtil timeUtil = new TimeUtil();
		// Only one of these two statements is opened per run, depending on the branch taken; the
		// other is still null when handed to closeAllConnection.
		Statement statementGp = null;
		Statement statement = null;
		ResultSet resultSetGp = null;

		try {
			// With statementId "1", the partitioned adevent table is rebuilt with overwrite plus
			// inserts. Any other value upserts into adevent_kudu instead.
			if ("1".equals(statementId)) {
				statementGp = getBigDataStatement(statementId);
				// Candidate query with three unioned sets, all excluding Apple Search Ads and
				// platform 4. Unattributed rows take as zldeviceid the deviceid of the earliest
				// addeviceid event for their adid. Attributed rows keep their own deviceid.
				// Attributed adnewdevice rows are added only for devices with no attributed
				// adevent_bak row that day. Each set must return the 57 event columns, then dt,
				// then zldeviceid, in the order orignData reads them by position; the first set
				// relies on adevent_bak's own column order for a.*.
				String insertKeySql = "select a.*, b.deviceid as zldeviceid from (select * from adevent_bak where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and (attributiontype is null or attributiontype = ''))a " +
						"inner join (select distinct deviceid, adid from (select adid, first_value(deviceid) over (partition by adid order by eventtime) deviceid from addeviceid where dt = '" + dt + "')a)b on a.adid = b.adid " +
						"union all " +
						"select *, deviceid as zldeviceid from adevent_bak where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and !(attributiontype is null or attributiontype = '') " +
						"union all " +
						"select a.logtime, a.eventtime, a.dtimezone, a.logid, a.logtype, a.projectid, a.platform, a.appid, a.osversion, a.devicetype, a.deviceid, a.adid, a.ip, a.ua, a.clicktime, a.country, a.tracker, a.trackername, a.networkname, a.campaignname, a.adgroup, a.creativename, a.campaignid, a.adgroupid, a.creativeid, a.orgid, a.keywordid, a.conversiontype, a.accountid, a.siteid, a.idfa, a.idfv, a.caid1, a.caid2, a.imei, a.oaid, a.androidid, a.advert_id, a.advert_name, a.project_id, a.project_name, a.mid1, a.mid2, a.mid3, a.mid4, a.mid5, a.mid6, a.trackid, a.trackname, a.attributiontype, a.attributiondeviceinfo, a.clickid, a.bichannel, a.photo_id, a.element_info, a.creative_components_info, a.media_category, a.dt , a.deviceid as zldeviceid from (select *, deviceid as zldeviceid from adnewdevice where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and !(attributiontype is null or attributiontype = ''))a " +
						"left join (select *, deviceid as zldeviceid from adevent_bak where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and !(attributiontype is null or attributiontype = ''))b on a.zldeviceid = b.zldeviceid " +
						"where b.zldeviceid is null";
				// All candidate rows for the day are read and grouped in memory before any write
				// starts.
				Map<String, List<AdeventModel>> dataMap = orignData(insertKeySql, statementGp, resultSetGp);

				// Apple Search Ads and platform 4 rows are copied unchanged, with no device
				// resolution.
				String insertOrignData = "select logtime, eventtime, dtimezone, logid, logtype, projectid, platform, appid, osversion, devicetype, deviceid, adid, ip, ua, clicktime, country, tracker, trackername, networkname, campaignname, adgroup, creativename, campaignid, adgroupid, creativeid, orgid, keywordid, conversiontype, accountid, siteid, idfa, idfv, caid1, caid2, imei, oaid, androidid, advert_id, advert_name, project_id, project_name, mid1, mid2, mid3, mid4, mid5, mid6, trackid, trackname, attributiontype, attributiondeviceinfo, clickid, bichannel, photo_id, element_info, creative_components_info, media_category from adevent_bak where dt = '" + dt + "' and (platform = 4 or networkname = 'Apple Search Ads')";
				String insertOrignDataSql = "insert overwrite table adevent partition(dt='" + dt + "') " + insertOrignData;

				// The overwrite replaces the whole dt partition, so it has to run first. The two
				// inserts that follow append to the same partition and would be wiped out if they
				// ran before it.
				statementGp.execute(insertOrignDataSql);

				// Unattributed rows whose adid has no addeviceid match are dropped by the inner
				// join in the candidate query, so they are appended here as they are.
				insertOrignData = "select a.logtime, a.eventtime, a.dtimezone, a.logid, a.logtype, a.projectid, a.platform, a.appid, a.osversion, a.devicetype, a.deviceid, a.adid, a.ip, a.ua, a.clicktime, a.country, a.tracker, a.trackername, a.networkname, a.campaignname, a.adgroup, a.creativename, a.campaignid, a.adgroupid, a.creativeid, a.orgid, a.keywordid, a.conversiontype, a.accountid, a.siteid, a.idfa, a.idfv, a.caid1, a.caid2, a.imei, a.oaid, a.androidid, a.advert_id, a.advert_name, a.project_id, a.project_name, a.mid1, a.mid2, a.mid3, a.mid4, a.mid5, a.mid6, a.trackid, a.trackname, a.attributiontype, a.attributiondeviceinfo, a.clickid, a.bichannel, a.photo_id, a.element_info, a.creative_components_info, a.media_category from (select * from adevent_bak where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and (attributiontype is null or attributiontype = ''))a " +
						"left join (select distinct deviceid, adid from (select adid, first_value(deviceid) over (partition by adid order by eventtime) deviceid from addeviceid where dt = '" + dt + "')a)b on a.adid = b.adid " +
						"where b.adid is null";
				insertOrignDataSql = "insert into table adevent partition(dt='" + dt + "') " + insertOrignData;
				statementGp.execute(insertOrignDataSql);

				// The deduplicated rows come last as a VALUES list; the partition is fixed in this
				// SQL text, which is why insertTable binds no dt in this mode.
				String insertDataSql = "insert into table adevent partition (dt = '"+ dt + "') values ";
				computeData(insertDataSql, statementId, dataMap);
			} else {
				statement = getBigDataStatement(statementId);

				// Prefix for the deduplicated rows: 57 event columns followed by dt, matching the
				// 54 placeholders, three literals and the dt placeholder that insertTable writes
				// per row when statementId is "3".
				String insertData ="upsert into adevent_kudu (logtime, eventtime, dtimezone, logid, logtype, projectid, platform, appid, osversion, devicetype, deviceid, adid, ip, ua, clicktime, country, tracker, trackername, networkname, campaignname, adgroup, creativename, campaignid, adgroupid, creativeid, orgid, keywordid, conversiontype, accountid, siteid, idfa, idfv, caid1, caid2, imei, oaid, androidid, advert_id, advert_name, project_id, project_name, mid1, mid2, mid3, mid4, mid5, mid6, trackid, trackname, attributiontype, attributiondeviceinfo, clickid, bichannel, photo_id, element_info, creative_components_info, media_category, dt) values ";

				// Same three sets as the other branch, but read from the _kudu tables and
				// addeviceid_view with every column listed explicitly. In the first set the
				// attributiontype column is replaced by an empty string literal, so resolved
				// unattributed rows are stored with an empty attributiontype.
				String insertKeySql = "select a.logtime, a.eventtime, a.dtimezone, a.logid, a.logtype, a.projectid, a.platform, a.appid, a.osversion, a.devicetype, a.deviceid, a.adid, a.ip, a.ua, a.clicktime, a.country, a.tracker, a.trackername, a.networkname, a.campaignname, a.adgroup, a.creativename, a.campaignid, a.adgroupid, a.creativeid, a.orgid, a.keywordid, a.conversiontype, a.accountid, a.siteid, a.idfa, a.idfv, a.caid1, a.caid2, a.imei, a.oaid, a.androidid, a.advert_id, a.advert_name, a.project_id, a.project_name, a.mid1, a.mid2, a.mid3, a.mid4, a.mid5, a.mid6, a.trackid, a.trackname, " +
						"'', a.attributiondeviceinfo, a.clickid, a.bichannel, a.photo_id, a.element_info, a.creative_components_info, media_category, a.dt, b.deviceid as zldeviceid from (select * from adevent_bak_kudu where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and (attributiontype is null or attributiontype = ''))a " +
						"inner join (select distinct deviceid, adid from (select adid, first_value(deviceid) over (partition by adid order by eventtime) deviceid from addeviceid_view where dt = '" + dt + "')a)b on a.adid = b.adid " +
						"union all " +
						"select logtime, eventtime, dtimezone, logid, logtype, projectid, platform, appid, osversion, devicetype, deviceid, adid, ip, ua, clicktime, country, tracker, trackername, networkname, campaignname, adgroup, creativename, campaignid, adgroupid, creativeid, orgid, keywordid, conversiontype, accountid, siteid, idfa, idfv, caid1, caid2, imei, oaid, androidid, advert_id, advert_name, project_id, project_name, mid1, mid2, mid3, mid4, mid5, mid6, trackid, trackname, attributiontype, attributiondeviceinfo, clickid, bichannel, photo_id, element_info, creative_components_info, media_category, dt, deviceid as zldeviceid from adevent_bak_kudu where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and !(attributiontype is null or attributiontype = '') " +
						"union all " +
						"select a.logtime, a.eventtime, a.dtimezone, a.logid, a.logtype, a.projectid, a.platform, a.appid, a.osversion, a.devicetype, a.deviceid, a.adid, a.ip, a.ua, a.clicktime, a.country, a.tracker, a.trackername, a.networkname, a.campaignname, a.adgroup, a.creativename, a.campaignid, a.adgroupid, a.creativeid, a.orgid, a.keywordid, a.conversiontype, a.accountid, a.siteid, a.idfa, a.idfv, a.caid1, a.caid2, a.imei, a.oaid, a.androidid, a.advert_id, a.advert_name, a.project_id, a.project_name, a.mid1, a.mid2, a.mid3, a.mid4, a.mid5, a.mid6, a.trackid, a.trackname, a.attributiontype, a.attributiondeviceinfo, a.clickid, a.bichannel, a.photo_id, a.element_info, a.creative_components_info, a.media_category, a.dt, a.deviceid as zldeviceid from (select *, deviceid as zldeviceid from adnewdevice_kudu where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and !(attributiontype is null or attributiontype = ''))a " +
						"left join (select *, deviceid as zldeviceid from adevent_bak_kudu where dt = '" + dt + "' and networkname != 'Apple Search Ads' and platform != 4 and !(attributiontype is null or attributiontype = ''))b on a.zldeviceid = b.zldeviceid " +
						"where b.zldeviceid is null";
				Map<String, List<AdeventModel>> dataMap = orignData(insertKeySql, statement, resultSetGp);
				computeData(insertData, statementId, dataMap);

				// Copies the Apple Search Ads and platform 4 rows in one upsert-select that runs
				// entirely in the database, without passing through Java.
				insertData ="upsert into adevent_kudu (logtime, eventtime, dtimezone, logid, logtype, projectid, platform, appid, osversion, devicetype, deviceid, adid, ip, ua, clicktime, country, tracker, trackername, networkname, campaignname, adgroup, creativename, campaignid, adgroupid, creativeid, orgid, keywordid, conversiontype, accountid, siteid, idfa, idfv, caid1, caid2, imei, oaid, androidid, advert_id, advert_name, project_id, project_name, mid1, mid2, mid3, mid4, mid5, mid6, trackid, trackname, attributiontype, attributiondeviceinfo, clickid, bichannel, photo_id, element_info, creative_components_info, media_category, dt) " +
						"select logtime, eventtime, dtimezone, logid, logtype, projectid, platform, appid, osversion, devicetype, deviceid, adid, ip, ua, clicktime, country, tracker, trackername, networkname, campaignname, adgroup, creativename, campaignid, adgroupid, creativeid, orgid, keywordid, conversiontype, accountid, siteid, idfa, idfv, caid1, caid2, imei, oaid, androidid, advert_id, advert_name, project_id, project_name, mid1, mid2, mid3, mid4, mid5, mid6, trackid, trackname, attributiontype, attributiondeviceinfo, clickid, bichannel, photo_id, element_info, creative_components_info, media_category, dt " +
						"from adevent_bak_kudu where dt = '" + dt + "' and (platform = 4 or networkname = 'Apple Search Ads') ";
				statement.execute(insertData);
			}
			// Logged only on success; an exception skips this line and propagates once the finally
			// block has run.
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on both success and failure, releasing whichever statement was opened.
			closeAllConnection(statementGp, statement, resultSetGp);
		}

	}

	/**
	 * Reduces each zldeviceid group to one row and writes all the picks in a single insertTable
	 * call; an empty map writes nothing. Groups are visited in HashMap order, so the order of the
	 * tuples in the statement is not defined.
	 */
	public void computeData(String insertDataSql, String statementId, Map<String, List<AdeventModel>> dataMap) throws Exception{

		ArrayList<AdeventModel> list = new ArrayList<>();
		for (Map.Entry<String, List<AdeventModel>> entry : dataMap.entrySet()) {
			List<AdeventModel> adeventModelList_ = entry.getValue();
			// A group with a single row keeps that row, whatever its networkname.
			if (adeventModelList_.size() == 1){
				list.add(adeventModelList_.get(0));
				continue;
			}

			ArrayList<AdeventModel> organicList = new ArrayList<>();
			ArrayList<AdeventModel> notOrganicList = new ArrayList<>();
			for (AdeventModel adeventModel : adeventModelList_){
				// The match is exact and case-sensitive; a null networkname counts as non-organic.
				if ("organic".equals(adeventModel.getNetworkname())){
					organicList.add(adeventModel);
				} else {
					notOrganicList.add(adeventModel);
				}
			}

			// A non-organic row always wins over organic ones: a group with one organic row and
			// one non-organic row keeps the non-organic row.
			if (notOrganicList.size() == 1){
				list.add(notOrganicList.get(0));
			} else if (notOrganicList.size() > 1){
				// latest click time first
				Collections.sort(notOrganicList, new Comparator<AdeventModel>() {
					@Override
					public int compare(AdeventModel o1, AdeventModel o2) {
						// A null or empty clicktime is replaced by a fixed early time, so such
						// rows sort after every row that has a real click time.
						String clicktime1 = o1.getClicktime() == null || o1.getClicktime().isEmpty() ? "1900-01-01 00:00:00" : o1.getClicktime();
						String clicktime2 = o2.getClicktime() == null || o2.getClicktime().isEmpty() ? "1900-01-01 00:00:00" : o2.getClicktime();
						Date date1 = DateUtil.parse(clicktime1, "yyyy-MM-dd HH:mm:ss");
						Date date2 = DateUtil.parse(clicktime2, "yyyy-MM-dd HH:mm:ss");
						// The arguments are swapped to sort newest first; Collections.sort is
						// stable, so rows with equal times keep their result-set order.
						return date2.compareTo(date1);
					}
				});
				list.add(notOrganicList.get(0));
			} else {
				// Reached only when every row in a group of two or more is organic. Rows are
				// sorted by attributiontype in descending string order, with null treated as
				// empty, so among "b", "a" and null the "b" row is kept.
				Collections.sort(organicList, new Comparator<AdeventModel>() {
					@Override
					public int compare(AdeventModel o1, AdeventModel o2) {
						String attributiontype1 = o1.getAttributiontype() == null ? "" : o1.getAttributiontype();
						String attributiontype2 = o2.getAttributiontype() == null ? "" : o2.getAttributiontype();
						return attributiontype2.compareTo(attributiontype1);
					}
				});
				list.add(organicList.get(0));
			}
		}

		insertTable(insertDataSql, statementId, list);
	}

	/**
	 * Builds one statement of the form prefix + "(...),(...)" with one tuple per row and runs it
	 * on a newly obtained statement; an empty list returns without touching the database.
	 */
	public void insertTable(String insertDataSql, String statementId, ArrayList<AdeventModel> list) throws Exception {

		if (list.size() > 0) {
			StringBuilder sd = new StringBuilder();
			List<String> params = new ArrayList<>();
			for (AdeventModel adeventModel : list) {
				// Logtime goes in as a string placeholder. An event with logtime null is bound as
				// SQL NULL.
				sd.append("(?,");
				params.add(adeventModel.getLogtime());
				// Eventtime is written straight into the SQL text after the comma from "(?," and
				// adds no entry to params.
				sd.append(adeventModel.getEventtime());
				appendParam(sd, params, adeventModel.getDtimezone());
				appendParam(sd, params, adeventModel.getLogid());
				appendParam(sd, params, adeventModel.getLogtype());
				// Projectid and platform also go in as literal text, so only the "?" markers have
				// matching entries in params.
				sd.append(",").append(adeventModel.getProjectid());
				sd.append(",").append(adeventModel.getPlatform());
				appendParam(sd, params, adeventModel.getAppid());
				appendParam(sd, params, adeventModel.getOsversion());
				appendParam(sd, params, adeventModel.getDevicetype());
				appendParam(sd, params, adeventModel.getDeviceid());
				appendParam(sd, params, adeventModel.getAdid());
				appendParam(sd, params, adeventModel.getIp());
				appendParam(sd, params, adeventModel.getUa());
				appendParam(sd, params, adeventModel.getClicktime());
				appendParam(sd, params, adeventModel.getCountry());
				appendParam(sd, params, adeventModel.getTracker());
				appendParam(sd, params, adeventModel.getTrackername());
				appendParam(sd, params, adeventModel.getNetworkname());
				appendParam(sd, params, adeventModel.getCampaignname());
				appendParam(sd, params, adeventModel.getAdgroup());
				appendParam(sd, params, adeventModel.getCreativename());
				appendParam(sd, params, adeventModel.getCampaignid());
				appendParam(sd, params, adeventModel.getAdgroupid());
				appendParam(sd, params, adeventModel.getCreativeid());
				appendParam(sd, params, adeventModel.getOrgld());
				appendParam(sd, params, adeventModel.getKeywordid());
				appendParam(sd, params, adeventModel.getConversiontype());
				appendParam(sd, params, adeventModel.getAccountid());
				appendParam(sd, params, adeventModel.getSiteid());
				appendParam(sd, params, adeventModel.getIdfa());
				appendParam(sd, params, adeventModel.getIdfv());
				appendParam(sd, params, adeventModel.getCaid1());
				appendParam(sd, params, adeventModel.getCaid2());
				appendParam(sd, params, adeventModel.getImei());
				appendParam(sd, params, adeventModel.getOaid());
				appendParam(sd, params, adeventModel.getAndroidid());
				appendParam(sd, params, adeventModel.getAdvert_id());
				appendParam(sd, params, adeventModel.getAdvert_name());
				appendParam(sd, params, adeventModel.getProject_id());
				appendParam(sd, params, adeventModel.getProject_name());
				appendParam(sd, params, adeventModel.getMid1());
				appendParam(sd, params, adeventModel.getMid2());
				appendParam(sd, params, adeventModel.getMid3());
				appendParam(sd, params, adeventModel.getMid4());
				appendParam(sd, params, adeventModel.getMid5());
				appendParam(sd, params, adeventModel.getMid6());
				appendParam(sd, params, adeventModel.getTrackid());
				appendParam(sd, params, adeventModel.getTrackname());
				appendParam(sd, params, adeventModel.getAttributiontype());
				appendParam(sd, params, adeventModel.getAttributiondeviceinfo());
				appendParam(sd, params, adeventModel.getClickid());
				appendParam(sd, params, adeventModel.getBichannel());
				appendParam(sd, params, adeventModel.getPhoto_id());
				appendParam(sd, params, adeventModel.getElement_info());
				appendParam(sd, params, adeventModel.getCreative_components_info());
				appendParam(sd, params, adeventModel.getMedia_category());

				// Only statementId "3" adds dt as a bound value. In the other mode the target partition
				// is fixed in insertDataSql. The column count must match the column list each
				// caller passes.
				if ("3".equals(statementId)) {
					appendParam(sd, params, adeventModel.getDt());
				}

				// Each row yields 54 placeholders (logtime plus 53 appendParam calls) and three
				// literals, 57 values in all; in mode "3" the dt placeholder brings this to 58.
				sd.append("),");
			}

			if (sd.length() > 0)  {
				// Drops the comma after the last tuple, so "(...),(...)," becomes "(...),(...)".
				String sql = insertDataSql + sd.substring(0, sd.length() - 1);

				Statement statement = getBigDataStatement(statementId);
				// This statement is obtained only to reach its connection for preparing the SQL;
				// two rows in mode "1" bind 2 × 54 = 108 parameters.
				PreparedStatement preparedStatement = statement.getConnection().prepareStatement(sql);
				for (int i = 0; i < params.size(); i++) {
					// Every value is bound as a string in append order, so params must stay in
					// step with the "?" markers in sd. A null is bound with setNull: hive-jdbc's
					// setString does not take null.
					if (params.get(i) == null) {
						preparedStatement.setNull(i + 1, Types.VARCHAR);
					} else {
						preparedStatement.setString(i + 1, params.get(i));
					}
				}
				preparedStatement.execute();
				// Closes the prepared statement first, then the statement that was obtained to
				// create it.
				preparedStatement.close();
				statement.close();
			}

		}
	}

	/**
	 * This adds one placeholder plus its value. A null value stays null and is bound as SQL NULL.
	 */
	private static void appendParam(StringBuilder sd, List<String> params, Object value) {
		sd.append(",?");
		params.add(value == null ? null : String.valueOf(value));
	}

	/**
	 * Runs the candidate query and groups its rows by zldeviceid. Columns are read by position, 59
	 * in all, so every query passed here must return them in the order below.
	 */
	public Map<String, List<AdeventModel>> orignData(String insertKeySql, Statement statement, ResultSet resultSetGp) throws Exception {
		Map<String, List<AdeventModel>> dataMap = new HashMap<>();

		resultSetGp = statement.executeQuery(insertKeySql);
		while (resultSetGp.next()) {
			AdeventModel adeventModel = new AdeventModel();
			adeventModel.setLogtime(resultSetGp.getString(1));
			// getLong and getInt return 0 for SQL NULL, so a missing eventtime, projectid or
			// platform is read as 0.
			adeventModel.setEventtime(resultSetGp.getLong(2));
			adeventModel.setDtimezone(resultSetGp.getString(3));
			adeventModel.setLogid(resultSetGp.getString(4));
			adeventModel.setLogtype(resultSetGp.getString(5));
			adeventModel.setProjectid(resultSetGp.getInt(6));
			adeventModel.setPlatform(resultSetGp.getInt(7));
			adeventModel.setAppid(resultSetGp.getString(8));
			adeventModel.setOsversion(resultSetGp.getString(9));
			adeventModel.setDevicetype(resultSetGp.getString(10));
			adeventModel.setDeviceid(resultSetGp.getString(11));
			adeventModel.setAdid(resultSetGp.getString(12));
			adeventModel.setIp(resultSetGp.getString(13));
			adeventModel.setUa(resultSetGp.getString(14));
			adeventModel.setClicktime(resultSetGp.getString(15));
			adeventModel.setCountry(resultSetGp.getString(16));
			adeventModel.setTracker(resultSetGp.getString(17));
			adeventModel.setTrackername(resultSetGp.getString(18));
			adeventModel.setNetworkname(resultSetGp.getString(19));
			adeventModel.setCampaignname(resultSetGp.getString(20));
			adeventModel.setAdgroup(resultSetGp.getString(21));
			adeventModel.setCreativename(resultSetGp.getString(22));
			adeventModel.setCampaignid(resultSetGp.getString(23));
			adeventModel.setAdgroupid(resultSetGp.getString(24));
			adeventModel.setCreativeid(resultSetGp.getString(25));
			adeventModel.setOrgld(resultSetGp.getString(26));
			adeventModel.setKeywordid(resultSetGp.getString(27));
			adeventModel.setConversiontype(resultSetGp.getString(28));
			adeventModel.setAccountid(resultSetGp.getString(29));
			adeventModel.setSiteid(resultSetGp.getString(30));
			adeventModel.setIdfa(resultSetGp.getString(31));
			adeventModel.setIdfv(resultSetGp.getString(32));
			adeventModel.setCaid1(resultSetGp.getString(33));
			adeventModel.setCaid2(resultSetGp.getString(34));
			adeventModel.setImei(resultSetGp.getString(35));
			adeventModel.setOaid(resultSetGp.getString(36));
			adeventModel.setAndroidid(resultSetGp.getString(37));
			adeventModel.setAdvert_id(resultSetGp.getString(38));
			adeventModel.setAdvert_name(resultSetGp.getString(39));
			adeventModel.setProject_id(resultSetGp.getString(40));
			adeventModel.setProject_name(resultSetGp.getString(41));
			adeventModel.setMid1(resultSetGp.getString(42));
			adeventModel.setMid2(resultSetGp.getString(43));
			adeventModel.setMid3(resultSetGp.getString(44));
			adeventModel.setMid4(resultSetGp.getString(45));
			adeventModel.setMid5(resultSetGp.getString(46));
			adeventModel.setMid6(resultSetGp.getString(47));
			adeventModel.setTrackid(resultSetGp.getString(48));
			adeventModel.setTrackname(resultSetGp.getString(49));
			adeventModel.setAttributiontype(resultSetGp.getString(50));
			adeventModel.setAttributiondeviceinfo(resultSetGp.getString(51));
			adeventModel.setClickid(resultSetGp.getString(52));
			adeventModel.setBichannel(resultSetGp.getString(53));
			adeventModel.setPhoto_id(resultSetGp.getString(54));
			adeventModel.setElement_info(resultSetGp.getString(55));
			adeventModel.setCreative_components_info(resultSetGp.getString(56));
			adeventModel.setMedia_category(resultSetGp.getString(57));
			adeventModel.setDt(resultSetGp.getString(58));
			// Column 59 holds the resolved device id that serves as the grouping key.
			adeventModel.setZlDeviceid(resultSetGp.getString(59));

			// HashMap accepts a null key, so all rows whose zldeviceid is null fall into one group
			// and are reduced to a single row.
			List<AdeventModel> adeventModelList = dataMap.computeIfAbsent(adeventModel.getZlDeviceid(), ignored -> new ArrayList<>());
			adeventModelList.add(adeventModel);
		}
		return dataMap;
	}


	public static void main(String[] args) throws Exception {
		// The program runs only with exactly three arguments: day, statementId and a third value that
		// is logged as timezone. It runs only when DateUtil.getDay accepts the day. Otherwise it
		// exits quietly.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				CleanAdevent cleanAdevent = new CleanAdevent();
				cleanAdevent.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
