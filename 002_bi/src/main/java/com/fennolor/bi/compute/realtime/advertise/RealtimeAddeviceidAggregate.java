/*
 * Appends, for one day, device-to-adid attribution rows to that day's partition of
 * addeviceidaggregate on the big-data side. It first builds partition and event-time filters from
 * the time-zone settings, plus an optional excluded-channel clause and an optional project channel
 * list. When the adv_third_media config equals the literal tested below, it runs one insert.
 * Otherwise it runs three inserts plus an optional upsert. Each insert keeps, per device, the adid
 * of its earliest event and skips devices already present in the table, so the order of the
 * statements decides which adid a device gets.
 */
package com.fennolor.bi.compute.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeAddeviceidAggregate extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {

        LOGGER.info("start, day={}, statementId={}", day, statementId);

        TimeUtil tu = new TimeUtil();
        Statement ps = null;
        String before_24_hours_day = DateUtil.getFewDaysAgoString(day, -1);
        try {
            String day_filter;  //分区字段过滤
            String day_filter_before;  //分区字段过滤
            //非多时区且时区为20时，只按单个分区过滤
            if(!is_multi_timezone.equals("true") && time_zone.equals("20")){
                day_filter = " d.dt = '" + day + "' ";
                day_filter_before = " dt <= '" + day + "' ";
            }else{
                String next_day = DateUtil.getFewDaysAgoString(day, 1);
                long begin_time = TimeUtil.strToTimestamp(day + " 00:00:00", time_zone);
                long end_time = TimeUtil.strToTimestamp(day + " 23:59:59", time_zone);
                // day_filter refers to the alias d, so every table it is appended to must be
                // aliased d. day_filter_before has no alias and is only used on adevent_view and
                // reinstall_view.
                day_filter = " d.dt >= '" + before_24_hours_day + "' and d.dt <= '" + next_day + "' and d.eventtime >= " + begin_time + " and d.eventtime <= " + end_time + " ";  //分区字段过滤
                day_filter_before = " dt <= '" + next_day + "' and eventtime <= " + end_time + " ";  //分区字段过滤
            }
            String remove_channel = "";

            //处理渠道去除
            if(removeChannelData!=null && !removeChannelData.isEmpty()){
                // removeChannelData has the form removeDay=ch1|ch2, and the exclusion applies only
                // when DateUtil.isBig holds for day against removeDay.
                String removeDay = removeChannelData.split("=")[0];
                boolean isNeedRemove = DateUtil.isBig(DateUtil.parse(day,"yyyy-MM-dd"),DateUtil.parse(removeDay,"yyyy-MM-dd"));
                if(isNeedRemove){
                    StringBuilder sb = new StringBuilder();
                    String[] removes = removeChannelData.split("=")[1].split("\\|");
                    for(String item : removes){
                        sb.append(item).append("','");
                    }
                    // Trims the trailing "','": for "a|b" the builder holds a','b',' and becomes
                    // a','b, which the quotes below wrap into ('a','b').
                    sb.delete(sb.length()-3,sb.length());
                    remove_channel = " and d.channel not in ('" + sb.toString() + "')";
                }
            }

            ps = getBigDataStatement(statementId);

            String channelSql = "";
            // project_channel is a comma-separated list, for example "a,b" becomes ('a','b'). It
            // is applied to every addeviceid_view read of the non-fennolor branch.
            if (project_channel != null && !project_channel.equals("")) {
                // A single value x gives ('x'), and an empty item between two commas becomes ''.
                String channel = getChannel(project_channel);
                channelSql = " and d.channel in " + channel + " ";
            }
            //zulong侧第三方数据生成addeviceidaggregate数据逻辑
            //1.取出每个deviceid最早的adid
            //2.把数据写入到addeviceidaggregate中
            if ("fennolor".equals(ComputeUtil.getSystemConfig("adv_third_media"))) {
                StringBuilder sb = new StringBuilder();
                sb.append("insert into table addeviceidaggregate partition(dt='").append(day).append("') ");
                // first_value over each deviceid, ordered by eventtime, picks the adid of its
                // earliest new-device event. The left join, keeping only rows where b is null,
                // drops devices already in the table from mOpenDate up to day.
                sb.append("select distinct a.adid, a.deviceid, 0 from (select deviceid, first_value(adid) over (partition by deviceid order by eventtime)adid from adnewdevice_view d where ").append(day_filter).append(")a ");
                sb.append("left join (select distinct deviceid from addeviceidaggregate where dt >= '").append(mOpenDate).append("' and dt <= '").append(day).append("')b ");
                sb.append("on a.deviceid = b.deviceid where b.deviceid is null");
                ps.execute(sb.toString());
            }else {
                StringBuilder sb0 = new StringBuilder();
                sb0.append("insert into table addeviceidaggregate partition(dt='").append(day).append("') ");
                sb0.append("select distinct a.adid, a.deviceid, 0 from ");
                sb0.append("(select d.deviceid, first_value(e.adid) over (partition by d.deviceid order by e.eventtime)adid from ");
                // Events are bounded only by day_filter_before, so all adevent history up to the
                // day's end is searched. Devices come only from the day's addeviceid rows that
                // have a non-empty adid.
                sb0.append("(select eventtime, adid from adevent_view where ").append(day_filter_before).append(")e ");

                sb0.append("inner join ");

                sb0.append("(select distinct deviceid, adid from addeviceid_view d where ").append(day_filter).append(remove_channel).append(" and d.adid != ''").append(channelSql).append(" )d ");

                sb0.append("on e.adid = d.adid) as a left join (select distinct deviceid from addeviceidaggregate where dt >= '").append(mOpenDate).append("' and dt <= '").append(day).append("')b ");
                sb0.append("on a.deviceid = b.deviceid where b.deviceid is null");

                // The order of sb0, sb1 and sb2 matters. Each later insert's anti-join reads
                // addeviceidaggregate after the earlier inserts have written to it.
                ps.execute(sb0.toString());
                //含有reinstall事件的deviceid，按adevent中最早的adid写入，已有且未重新归因的deviceid跳过
                StringBuilder sb1 = new StringBuilder();
                sb1.append("insert into table addeviceidaggregate ");
                sb1.append("partition (dt='").append(day).append("') ");
                sb1.append("select distinct a.adid, a.deviceid, 0 from  ");
                // Reinstall rows are joined to adevent rows by deviceid and to the day's
                // addeviceid rows by the reinstall's adid. For each device, the adevent adid with
                // the earliest logtime is taken.
                sb1.append("(select c.deviceid, first_value(b.adid) over (partition by c.deviceid order by b.logtime) adid from ");
                sb1.append("(select logtime, deviceid, adid from reinstall_view where ").append(day_filter_before).append(")a ");
                sb1.append("inner join ");
                sb1.append("(select distinct logtime, adid, deviceid from adevent_view where ").append(day_filter_before).append(")b ");
                sb1.append("on a.deviceid = b.deviceid ");

                sb1.append("inner join ");

                sb1.append("(select distinct adid, deviceid from addeviceid_view d where ").append(day_filter).append(remove_channel).append(" and d.adid != ''").append(channelSql).append(")c ");
                sb1.append("on a.adid = c.adid)a ");
                // Unlike sb0, this exclusion has no upper dt bound and only counts rows with
                // reattributed = 0. A device whose rows all carry another value is therefore
                // written again.
                sb1.append("left join  (select distinct deviceid from addeviceidaggregate where dt >= '").append(mOpenDate).append("' and reattributed = 0)b ");

                sb1.append("on a.deviceid = b.deviceid where b.deviceid is null");

                ps.execute(sb1.toString());

                //含有inappevent事件的deviceid，按最早事件的adid写入，已有且未重新归因的deviceid跳过
                StringBuilder sb2 = new StringBuilder();
                sb2.append("insert into table addeviceidaggregate ");
                sb2.append("partition (dt='").append(day).append("') ");
                sb2.append("select distinct a.adid, a.deviceid, 0 from  ");

                sb2.append("(select b.deviceid, first_value(a.adid) over (partition by b.deviceid order by a.logtime) adid from ");
                // min(logtime) per adid collapses each adid's in-app events of the day to its
                // first one, before the earliest one per device is picked.
                sb2.append("(select min(logtime) logtime, adid from inappevent_view d where ").append(day_filter).append(" group by adid)a ");
                sb2.append("inner join ");

                sb2.append("(select distinct adid, deviceid from addeviceid_view d where ").append(day_filter).append(remove_channel).append(" and d.adid != ''").append(channelSql).append(")b ");
                sb2.append("on a.adid = b.adid)a ");
                sb2.append("left join  (select distinct deviceid from addeviceidaggregate where dt >= '").append(mOpenDate).append("' and reattributed = 0)b ");

                sb2.append("on a.deviceid = b.deviceid where b.deviceid is null");

                ps.execute(sb2.toString());
                // The upsert runs only in this branch, and only when attributionWindowPeriod is
                // non-zero.
                if (attributionWindowPeriod != 0) {
                    //表之间join，先后顺序没有关系
                    StringBuilder sb2_1 = new StringBuilder();
                    // Records every adid and deviceid pair of the day whose adid had an adevent in
                    // the day, with no check against earlier rows. The upsert overwrites any row
                    // whose key already exists.
                    sb2_1.append("upsert into table adadiddayaggregate_kudu (dt, adid, deviceid) ");
                    sb2_1.append("select distinct '").append(day).append("', b.adid, b.deviceid from ");
                    sb2_1.append("(select distinct adid from adevent_view d where ").append(day_filter).append(")a ");
                    sb2_1.append("inner join ");

                    sb2_1.append("(select distinct adid, deviceid from ");
                    sb2_1.append("(select distinct deviceid, adid from addeviceid_view d where ").append(day_filter).append(remove_channel).append(" and d.adid != ''").append(channelSql).append(")a)b ");
                    sb2_1.append("on a.adid = b.adid");

                    ps.execute(sb2_1.toString());
                }
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(ps);
        }
    }

    private String getChannel(String channel) {
        String[] array = channel.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (String para : array) {
            sb.append("'").append(para).append("',");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        // The job needs exactly two arguments: day and statementId.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealtimeAddeviceidAggregate job = new RealtimeAddeviceidAggregate();
            job.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
