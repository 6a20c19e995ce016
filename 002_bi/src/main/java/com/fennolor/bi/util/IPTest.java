/*
 * Loads an IP database, prints two sample lookups, then scans a UTF-8 log holding one address per
 * line and prints each address whose lookup matches a fixed value.
 */
package com.fennolor.bi.util;

import com.fennolor.bi.ip.IPExt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class IPTest {
	public static void main(String[] args) {
		// The database must be loaded before any find call below.
		IPExt.load("E:/svnRepositorywc2/BI日志规范/program/bicompute/conf/17monipdb.datx");
		System.out.println(Arrays.toString(IPExt.find("203.0.113.17")));
		System.out.println(Arrays.toString(IPExt.find("203.0.113.232")));
		String path = "D:/A/2.log";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf-8"))) {
			String tempString = null;
			while ((tempString = br.readLine()) != null) {
				if (null == tempString || tempString.isEmpty()) {
					continue;
				}
				// Only element 0 of the result is compared, and a matching line is looked up a
				// second time to print every element.
				if ("美国".equals(IPExt.find(tempString)[0])) {
					System.out.println(tempString + "--" + Arrays.asList(IPExt.find(tempString)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
