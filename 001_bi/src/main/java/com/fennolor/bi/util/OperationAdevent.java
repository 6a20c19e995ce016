/*
 * A stand-alone program that reads every file in one local folder as a CSV export and appends a
 * pipe-delimited log line for each data row to a single text file in that same folder. The
 * settings at the top, which are the folder, log type, project id and three forms of one UTC
 * offset, apply to every row. Header rows and rows whose event column is "purchase" are skipped.
 * All other fields are taken by fixed column index, so the input's column layout must match those
 * indexes. One SnowflakeIdWorker gives each written line its log id.
 */
package com.fennolor.bi.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class OperationAdevent {

    /**
     * A comma splits only when an even number of quote characters follows it to the end of the
     * line, meaning it lies outside any quoted field; the quote characters stay in the field
     * values.
     */
    final static String cvsSplitBy = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

    public static void main(String[] args) throws Exception {

        String line = "";

        String projectDir = "nyeuus";

        String dir = "C:\\Users\\Administrator\\Desktop\\reinstall\\"+projectDir+"\\";
        String logType = "reinstall";

        String outputFileName = projectDir+"-"+logType+".txt";
        String projectId = "22590001";

        // These three values must describe the same offset: the integer goes to Time.formatTime,
        // the GMT id is used for parsing, and the UTC string is written out as a literal.
        int timezone = -5;
        String gmtTimezone = "GMT-5";
        String utcTimezone = "UTC-0500";
        // A single worker is shared across every file and row, and nextId() gives each output line
        // its logid.
        SnowflakeIdWorker worker = new SnowflakeIdWorker(0L,0L);

        File directory = new File(dir);
        // The output file sits in the scanned folder and is skipped when reading inputs;
        // list() returns null if the folder is missing, which fails the loop.
        String[] csvFileNames = directory.list();

        for (String csvFile : csvFileNames) {
            if (csvFile.equals(outputFileName)) {
                continue;
            }
            // Append mode together with reopening per input file means lines from every file, and
            // from earlier runs, build up in the same output.
            FileWriter fw=new FileWriter(dir+outputFileName, true);
            BufferedWriter bw=new BufferedWriter(fw);
            BufferedReader br = new BufferedReader(new FileReader(dir+csvFile));

            int index = 0;
            while ((line = br.readLine()) != null) {
                // skip the CSV header row
                if(index++==0){
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                // Commas inside quoted fields are not split on, and trailing empty columns are kept.
                String[] arr = line.split(cvsSplitBy, -1);

                // Only this exact lowercase value is skipped; rows with any other event name are
                // written.
                if(arr[4].equals("purchase")){
                    continue;
                }

                // The platform code defaults to "9" and is "3" or "2" only on an exact lowercase
                // match of column 42.
                String platform = "9";
                String osPlatform = arr[42];
                if("android".equals(osPlatform)){
                    platform = "3";
                }else if("ios".equals(osPlatform)){
                    platform = "2";
                }

                String logtime=arr[3];
                // This first parse uses the JVM's default time zone, and the formatted text is the
                // first output field.
                DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                //logtime

                sb.append(Time.formatTime(df.parse(logtime).getTime(),"yyyy-MM-dd HH:mm:ss")).append("|");
                // Parsing the same text as GMT-5 gives epoch seconds; for example, "2022-06-24
                // 00:00:00" becomes 1656046800.
                df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone(gmtTimezone));
                sb.append(df.parse(logtime).getTime()/1000).append("|");
                sb.append(utcTimezone).append("|");
                sb.append(worker.nextId()).append("|");
                sb.append(logType).append("|");
                sb.append(projectId).append("|");
                sb.append(platform).append("|");
                sb.append(arr[46]).append("|");
                sb.append(arr[43]).append("|");
                sb.append(arr[41]).append("|");

                // iOS rows prefer column 39 and fall back to column 40 even if that is empty,
                // while every other platform, including "9", uses column 37 and then 36.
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
                // URL-decoding turns '+' into a space and throws IllegalArgumentException on a
                // malformed percent escape, which stops the run.
                sb.append(URLDecoder.decode(arr[54],"UTF-8")).append("|");

                String clicktime = arr[1];

                // Click time is parsed as GMT-5 wall time and formatted with the -5 offset, and an
                // empty click time writes the current time.
                if(!StringUtils.isEmpty(clicktime)){
                    df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone(gmtTimezone));
                    sb.append(Time.formatTime(df.parse(clicktime).getTime(),"yyyy-MM-dd HH:mm:ss",timezone)).append("|");
                }else{
                    sb.append(Time.formatTime(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss",timezone)).append("|");
                }

                //media_source
                String network_id = arr[14];
                // The "organic" replacement happens before the tracker hash and all name fields
                // are built, so it appears in each of them.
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

                // The tracker uses ids by default and switches to names only when all three ids
                // are empty; an organic row with empty ids and names hashes "organic---".
                if (StringUtils.isEmpty(campaign_id) && StringUtils.isEmpty(adgroup_id) && StringUtils.isEmpty(creative_id)) {
                    tracker = network_id + "-" + campaign_name + "-" + adgroup_name + "-" + creative_name ;
                }
                sb.append(Utils.md5(tracker)).append("|");

                String network_name = network_id;
                String trackerName = network_name + "::" + campaign_name + "::" + adgroup_name + "::" + creative_name;
                // replaceStr changes any '|' inside a value to '@' so that it cannot shift the
                // output columns.
                sb.append(replaceStr(trackerName)).append("|");

                sb.append(replaceStr(network_name)).append("|");
                sb.append(replaceStr(campaign_name)).append("|");
                sb.append(replaceStr(adgroup_name)).append("|");
                sb.append(replaceStr(creative_name)).append("|");

                sb.append(replaceStr(campaign_id)).append("|");
                // Column 25 is lowercased but not passed through replaceStr, and it sits between
                // the campaign id and the adgroup id.
                sb.append(arr[25].toLowerCase()).append("|");
                sb.append(replaceStr(adgroup_id)).append("|");
                sb.append(replaceStr(creative_id)).append("|");
                // The empty placeholders keep later fields at fixed positions.
                sb.append("").append("|");

                sb.append(arr[23]).append("|");

                sb.append("").append("|");

                sb.append(arr[15]).append("|");
                // The last field has no trailing separator.
                sb.append(arr[13]);

                bw.write(sb.toString());
                bw.newLine();
            }
            // The writer is closed and reopened for each input file, so every file's lines are
            // flushed before the next file is read.
            bw.flush();
            bw.close();
            fw.close();
            br.close();
        }
    }

    /**
     * Null or empty input is returned as is; otherwise every '|' becomes '@' and the result is
     * trimmed, so " a|b " becomes "a@b".
     */
    public static String replaceStr(String log){

        return StringUtils.isEmpty(log)?log:log.replaceAll("\\|", "@").trim();
    }
}
