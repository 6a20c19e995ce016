/*
 * Wraps one shared Jackson ObjectMapper for turning JSON text into objects and objects into JSON.
 * The two readers return null both for null or empty input and when parsing fails, and the writer
 * returns an empty string for a null object or any serialization error.
 */
package com.fennolor.bi.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

public class JsonUtil {

    private final static ObjectMapper OM = new ObjectMapper();

    static {
        // This runs once at class load, so JSON with extra properties still maps onto the target
        // class instead of throwing.
        OM.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static <T> T transToObject(String json, Class<T> cls) {

        if (StringUtils.isEmpty(json)) {
            return null;
        }

        T bean = null;
        try {
            bean = OM.readValue(json, cls);
        } catch (JsonProcessingException e) {

        }

        return bean;
    }

    /**
     * The TypeReference form keeps generic arguments such as a List element type, which a plain
     * Class cannot carry.
     */
    public static <T> T transToObject(String json, TypeReference<T> cls) {

        if (StringUtils.isEmpty(json)) {
            return null;
        }

        T bean = null;
        try {
            bean = OM.readValue(json, cls);
        } catch (JsonProcessingException e) {

        }

        return bean;
    }

    /**
     * Any exception, not only Jackson's, is turned into an empty string, so callers cannot tell a
     * failure apart from null input.
     */
    public static String transToJson(Object o) {

        if (o == null) {
            return "";
        }

        try {
            return OM.writeValueAsString(o);
        } catch (Exception e) {
            return "";
        }
    }
}
