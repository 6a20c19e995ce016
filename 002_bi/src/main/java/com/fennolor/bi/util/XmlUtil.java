/*
 * Maps each named task list in the classpath resource to its trimmed, non-blank task class names,
 * and keeps that map for the life of the process. The first getObject call parses the resource
 * under the class lock and caches the result, and later calls only look names up. A read or parse
 * failure is logged and leaves the cached map empty or partly filled, and it is not retried.
 */
package com.fennolor.bi.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取classpath上的taskmanager.xml：每个&lt;list name="..."&gt;是一个任务列表，&lt;task&gt;为任务类名
 */
public class XmlUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    private static final String FILE_NAME = "taskmanager.xml";

    /**
     * Null until the first lookup, and never replaced after that, even when loading failed.
     */
    private static Map<String, Object> objects;

    /**
     * 按名字取列表(List&lt;String&gt;)，没有时返回null
     */
    public static synchronized Object getObject(String name) {
        if (objects == null) {
            objects = load();
        }
        return objects.get(name);
    }

    private static Map<String, Object> load() {
        Map<String, Object> map = new HashMap<>();
        try (InputStream in = XmlUtil.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                LOGGER.error(FILE_NAME + " not found on the classpath");
                return map;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document that carries a DOCTYPE fails to parse, and the catch below then returns
            // the empty map.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(in);
            NodeList lists = doc.getElementsByTagName("list");
            for (int i = 0; i < lists.getLength(); i++) {
                Element list = (Element) lists.item(i);
                List<String> tasks = new ArrayList<>();
                // This searches descendants at any depth, so the tasks of a list nested inside
                // this one are gathered here too.
                NodeList items = list.getElementsByTagName("task");
                for (int j = 0; j < items.getLength(); j++) {
                    String task = items.item(j).getTextContent().trim();
                    if (!task.isEmpty()) {
                        tasks.add(task);
                    }
                }
                // A repeated list name replaces the earlier entry.
                map.put(list.getAttribute("name"), tasks);
            }
        } catch (Exception e) {
            LOGGER.error("read " + FILE_NAME + " failed", e);
        }
        return map;
    }
}
