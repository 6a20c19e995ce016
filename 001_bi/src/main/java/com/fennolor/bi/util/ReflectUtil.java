/*
 * Turns an object's fields into one pipe-delimited log line, using a reflectasm FieldAccess that
 * is built once per class and then kept in a shared map. Both formatting methods get the accessor
 * through the cached lookup, read each field with Field.get, trim String values, and write nothing
 * but the separator for a null field. One formats every field the accessor lists, and the other
 * formats only fields 0 to a given index. main times a million conversions of a DownloaderModel
 * and then prints a TrackingIOEventModel line.
 */
package com.fennolor.bi.util;

import com.esotericsoftware.reflectasm.FieldAccess;
import com.fennolor.bi.model.DownloaderModel;
import com.fennolor.bi.model.TrackingIOEventModel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectUtil {

    // cache of field accessors per class
    public static final Map<Class<?>, FieldAccess> classToAccess = new ConcurrentHashMap();

    /**
     * Double-checked lookup: the first get takes no lock, and a miss is checked again under the
     * map's lock, so concurrent first calls build and store one accessor per class.
     */
    public static FieldAccess getClassFieldAccess(Class<?> clazz) {

        FieldAccess fieldAccess = classToAccess.get(clazz);

        if (fieldAccess == null) {
            // Without this second check inside the lock, two threads missing at the same time
            // could each build an accessor.
            synchronized (classToAccess) {
                fieldAccess = classToAccess.get(clazz);
                if (fieldAccess == null) {
                    fieldAccess = FieldAccess.get(clazz);

                    classToAccess.put(clazz, fieldAccess);
                }
            }
        }
        return fieldAccess;
    }

    public static String classFieldsToBiLog(Object o, Class<?> clazz) throws IllegalAccessException {

        FieldAccess fieldAccess = getClassFieldAccess(clazz);

        if (fieldAccess == null) {
            throw new RuntimeException("class field access is null,className=" + clazz.getName());
        }

        StringBuilder msg = new StringBuilder();
        // Fields are written in the order getFields returns them; values "a ", null and 5 give
        // "a||5".
        for (Field field : fieldAccess.getFields()) {
            Object fieldValue = field.get(o);
            if (fieldValue != null) {
                if (field.getType() == String.class) {
                    msg.append(String.valueOf(fieldValue).trim());
                } else {
                    msg.append(fieldValue);
                }
            }
            //字段为null时只加分割符
            msg.append("|");
        }

        // Dropping the final separator needs at least one field; with none, substring(0, -1)
        // throws.
        return msg.substring(0, msg.length() - 1);
    }

    /**
     * end is an inclusive index, so 44 writes 45 fields, and an end at or beyond the field count
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String classFieldsToBiLogOrderByIndex(Object o, Class<?> clazz, int end) throws IllegalAccessException {

        FieldAccess fieldAccess = getClassFieldAccess(clazz);

        if (fieldAccess == null) {
            throw new RuntimeException("class reflect not init,className=" + clazz.getName());
        }

        StringBuilder msg = new StringBuilder();

        Field[] fields = fieldAccess.getFields();
        // Fields past end are left out, which lets a caller emit a prefix of the class's field
        // order.
        for(int i=0;i<=end;i++){
            Object fieldValue = fields[i].get(o);
            if (fieldValue != null) {
                if (fields[i].getType() == String.class) {
                    msg.append(String.valueOf(fieldValue).trim());
                } else {
                    msg.append(fieldValue);
                }
            }
            //字段为null时只加分割符
            msg.append("|");
        }



        // Because at least index 0 is always written, this trim does not underflow when end is at
        // least 0.
        return msg.substring(0, msg.length() - 1);
    }

    public static void main(String[] args) throws Exception {

        DownloaderModel dm = new DownloaderModel();

        dm.logtime = "2022-10-22 00:44:44";
        dm.eventtime = Time.currentTime();
        dm.dtimezone = "UTC+0800";
        dm.logid = "123123123123";
        dm.logtype = "downloaderstep";
        dm.platform = 2;
        dm.channel = "996";
        dm.subchan = 0;
        dm.promotionchannel = "32131";
        dm.deviceid = "1a3bc366-2b60-4c72-b95e-59388ebf07391669194177390o5j";
        dm.devicesystem = "Android 11";
        dm.devicemodel = "M2007J22C";
        dm.clientversion = "1.2.565(691)";
        dm.networktype = "wifi";
        dm.resolution = "1080*2111";
        dm.oaid = "";
        dm.imei = "";
        dm.androidid = "90755dc41d7987fe";
        dm.gaid = "57ce9681-ed30-44e5-bcc3-6b670e46aa86";
        dm.mac = "6C:F7:84:06:E2:CE";
        dm.ua = "Dalvik/2.1.0 (Linux; U; Android 11; M2007J22C Build/RP1A.200720.011)";
        dm.isp = "";
        dm.sessionid = "1a3bc366-2b60-4c72-b95e-59388ebf07391669194177390o5j-1670386081-839004932";
        dm.sequence = "106";
        dm.sendtime = "1670571926";
        dm.clientip = "203.0.113.10";
        dm.receivetime = "1670571926";
        dm.stepcode = "1001";
        dm.oldvalue = "0";
        dm.newvalue = "12";

        dm.activityid = 101;
        dm.itemid = 1111;
        dm.num = 2222;
        dm.reason = 123;
        dm.pageid = 312;
        dm.pagetime = 123.55f;

        // The elapsed milliseconds cover a million calls that reuse the cached accessor after the
        // first one.
        long start = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            classFieldsToBiLog(dm, DownloaderModel.class);
        }
        long cost = System.currentTimeMillis() - start;

        System.out.println("asm cost=" + cost);

        TrackingIOEventModel eventModel=new TrackingIOEventModel();
        eventModel.logtime="2023-02-02 12:22:22";
        eventModel.activetime=312312312L;
        eventModel.dtimezone="UTC+0800";
        eventModel.logid=1L;
        eventModel.what="install";
        eventModel.projectid="123";
        eventModel.ryos="2";
        eventModel.appkey="fwefwe2322323";
        eventModel.osversion="1.0.9";
        eventModel.devicetype="iOS Phone";
        eventModel.deviceid="fffffffff";
        eventModel.adid="fffffffff";
        eventModel.aip="127.0.0.1";
        // clicktime is set through its setter, unlike the other fields, which are assigned
        // directly.
        eventModel.setClicktime(312312312L);
        eventModel.spreadurl="test";
        eventModel.spreadname="test name";
        eventModel.channel="toutiao";
        eventModel.ry_adgroup_name="campaignname";
        eventModel.ry_adplan_name="adgroupname";
        eventModel.ry_adcreative_name="creativename";
        eventModel.ry_adgroup_id="campaignid";
        eventModel.ry_adplan_id="adgroupid";
        eventModel.ry_adcreative_id="creativeid";
        eventModel.accountid="213123131";
        eventModel.csite="fewfwfew";
        eventModel.imei="";
        eventModel.oaid="oaid";
        eventModel.androidid="androidid";
        eventModel.account="1231231$demo";
        eventModel.transactionId="AB82348240222";
        eventModel.currencyamount=3.44f;
        eventModel.param5="param5";

        // Index 44 limits the output to the first 45 fields in accessor order.
        String log=classFieldsToBiLogOrderByIndex(eventModel,TrackingIOEventModel.class,44);
        System.out.println(log);
    }



}
