/*
 * A stand-alone program that reads two fixed CSV exports of in-app events and appends one
 * pipe-delimited line per data row to a single output text file. Every row is written with
 * platform "3", project id "22500101", log type "inappevent" and a GMT+8 offset. Header rows and
 * "purchase" rows are skipped. Unlike the reinstall layout, each line carries the event name and
 * column 5 and ends with column 15. Fields are read by fixed column index, so both files must
 * share the same layout.
 */
package com.fennolor.bi.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class OperationInappevent {

    public static void main(String[] args) throws Exception {

        String[] csvFileList = {"C:\\Users\\Administrator\\Desktop\\com.szn.tw.nh_in-app-events_2022-06-24_2022-06-24_Asia_Shanghai.csv",
                "C:\\Users\\Administrator\\Desktop\\com.szn.tw.nh_organic-in-app-events_2022-06-24_2022-06-24_Asia_Shanghai.csv"};
        String line = "";
        // The regex splits only on commas outside quoted fields, and quote characters are kept in
        // the values.
        String cvsSplitBy = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
        // The platform is the same for every row, so device ids come from column 37, with column
        // 36 as the fallback.
        String platform = "3";
        for (String csvFile : csvFileList) {
            // Append mode with one writer per input file means both files, and any earlier run,
            // add to the same output.
            FileWriter fw=new FileWriter("C:\\Users\\Administrator\\Desktop\\inappevent.txt", true);
            BufferedWriter bw=new BufferedWriter(fw);
            BufferedReader br = new BufferedReader(new FileReader(csvFile));
            int index = 0;
            while ((line = br.readLine()) != null) {
                // skip the CSV header row
                if(index++==0){
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                // Commas inside quoted fields are not split on, and trailing empty columns are kept
                // so arr[54] exists.
                String[] arr = line.split(cvsSplitBy, -1);

                // Purchase events are dropped here, so the event name written further down is
                // never "purchase".
                if(arr[4].equals("purchase")){
                    continue;
                }


                String logtime=arr[3];
                DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                //logtime
                sb.append(Time.formatTime(df.parse(logtime).getTime(),"yyyy-MM-dd HH:mm:ss")).append("|");
                // The GMT+8 parse gives epoch seconds; for example, "2022-06-24 08:00:00" becomes
                // 1656028800.
                df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                sb.append(df.parse(logtime).getTime()/1000).append("|");
                sb.append("UTC+0800").append("|");
                // The log id is the nanoTime digits followed directly by a random number from 0 to
                // 99999, with no padding; nanoTime 123456 and 42 give "12345642".
                sb.append(System.nanoTime()).append(new Random().nextInt(100000)).append("|");
                sb.append("inappevent").append("|");
                sb.append("22500101").append("|");
                sb.append(platform).append("|");
                sb.append(arr[46]).append("|");
                sb.append(arr[43]).append("|");
                sb.append(arr[41]).append("|");

                if("2".equals(platform)){
                    String idfa=arr[39];
                    if(idfa != null && !idfa.isEmpty()){
                        sb.append(idfa).append("|");
                    }else{
                        String idfv=arr[40];
                        sb.append(idfv).append("|");
                    }
                }else{
                    String gaid=arr[37];
                    if(gaid != null && !gaid.isEmpty()){
                        sb.append(gaid).append("|");
                    }else{
                        String android_id=arr[36];
                        sb.append(android_id).append("|");
                    }
                }

                sb.append(arr[34]).append("|");
                sb.append(arr[30]).append("|");
                // Decoding maps '+' to a space, and a malformed percent escape throws and ends the
                // run.
                sb.append(URLDecoder.decode(arr[54],"UTF-8")).append("|");

                String clicktime = arr[1];

                if(!StringUtils.isEmpty(clicktime)){
                    df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    // Click time is parsed as GMT+8 wall time, like logtime, and formatted with a +8 offset;
                    // an empty one writes the current time.
                    sb.append(Time.formatTime(df.parse(clicktime).getTime(),"yyyy-MM-dd HH:mm:ss",8)).append("|");
                }else{
                    sb.append(Time.formatTime(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss",8)).append("|");
                }

                //media_source
                String network_id = arr[14];
                // An empty network becomes "organic" before the tracker and the name fields use
                // it.
                if(network_id.equals("")){
                    network_id = "organic";
                }
                String campaign_id = arr[17];
                String adgroup_id = arr[19];
                String creative_id = arr[21];
                String tracker = network_id + "-" + campaign_id + "-" + adgroup_id + "-" + creative_id ;
                String campaign_name = arr[16];
                String adgroup_name = arr[18];
                String creative_name = arr[20];

                // When campaign, adgroup and creative ids are all empty, the names are hashed
                // instead, so rows without ids are still grouped by their names.
                if (StringUtils.isEmpty(campaign_id) && StringUtils.isEmpty(adgroup_id) && StringUtils.isEmpty(creative_id)) {
                    tracker = network_id + "-" + campaign_name + "-" + adgroup_name + "-" + creative_name ;
                }
                sb.append(Utils.md5(tracker)).append("|");

                String network_name = network_id;
                String trackerName = network_name + "::" + campaign_name + "::" + adgroup_name + "::" + creative_name;
                sb.append(replaceStr(trackerName)).append("|");

                sb.append(replaceStr(network_name)).append("|");
                sb.append(replaceStr(campaign_name)).append("|");
                sb.append(replaceStr(adgroup_name)).append("|");
                sb.append(replaceStr(creative_name)).append("|");

                sb.append(replaceStr(campaign_id)).append("|");
                sb.append(arr[25].toLowerCase()).append("|");
                sb.append(replaceStr(adgroup_id)).append("|");
                sb.append(replaceStr(creative_id)).append("|");
                // The event name (column 4) and column 5 are written after the creative id.
                sb.append(arr[4]).append("|");
                sb.append(arr[5]).append("|");
                sb.append(arr[23]).append("|");

                sb.append("").append("|");

                // The row ends with column 15 and no trailing separator.
                sb.append(arr[15]);

                bw.write(sb.toString());
                bw.newLine();
            }
            bw.flush();
            bw.close();
            fw.close();
            br.close();
        }
    }

    /**
     * Null or empty values pass through unchanged; otherwise '|' becomes '@' and surrounding
     * whitespace is trimmed.
     */
    public static String replaceStr(String log){

        return StringUtils.isEmpty(log)?log:log.replaceAll("\\|", "@").trim();
    }
}
