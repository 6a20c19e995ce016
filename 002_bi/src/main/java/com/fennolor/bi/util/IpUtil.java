/*
 * Maps an address string to region strings by calling IPMaxMind.find and reading fixed positions
 * of the array it returns. getCountryByIp reads element 0, getRegionProByIp element 1,
 * getRegionCtyByIp element 2, and getRegionInfoByIp pairs elements 1 and 2. Every lookup catches
 * exceptions, logs the address and stack trace, and answers "OTHER" rather than throwing. The one
 * shared instance is reached through instance(). The nested types model inclusive start–end int
 * address ranges, ordered by start, with a comparator that matches a probe address inside a range.
 */
package com.fennolor.bi.util;

import com.google.common.net.InetAddresses;
import com.fennolor.bi.ip.IPMaxMind;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IpUtil {
	private static final Log loggger = LogFactory.getLog("calculate");
	public static final String other = "-1";
	private static final String fileName = "ip.properties";
	private List<Map.Entry<Key, Val>> list = null;
	private Map<String, String> cityMap = null;
	private Map<String, String> provMap = null;
	private static FindComparator find = new FindComparator();
	private static SortComparator sort = new SortComparator();
	/**
	 * Created when the class loads; with a private constructor this is the only instance.
	 */
	private static IpUtil instance = new IpUtil();

	public static void main(String[] args) {
		System.out.println("203.0.113.10" + Arrays.toString(instance.getRegionArrayByIp("203.0.113.10")));
	}

	private IpUtil() {
	}

	public static IpUtil instance() {
		return instance;
	}

	public String getRegionProByIp(String ip) {
		String str = "";
		// Null, blank and dot-free text, and the literal "null", all give "OTHER" without a
		// lookup.
		if (null == ip || ip.trim().isEmpty() || ip.indexOf(".") < 0 || ip.equals("null")) {
			return "OTHER";
		}
		try {
			String[] vals = IPMaxMind.find(ip);
			// A result with fewer than two elements has no element 1, so it also gives "OTHER".
			str = (null == vals || vals.length <= 1) ? "OTHER" : vals[1];
		} catch (Exception e) {
			loggger.error("getRegionProByIp ip=" + ip);
			loggger.error(e.getStackTrace(), e);
			return "OTHER";
		}
		return str;
	}

	/**
	 * No input guard here: find's array is returned as is and may be null. Only an exception
	 * produces three "OTHER" entries.
	 */
	public String[] getRegionArrayByIp(String ip) {
		String[] result = null;
		try {
			result = IPMaxMind.find(ip);
		} catch (Exception e) {
			loggger.error("getRegionArrayByIp ip=" + ip);
			loggger.error(e.getStackTrace(), e);
			return new String[] { "OTHER", "OTHER", "OTHER" };
		}
		return result;
	}

	public Map.Entry<String, String> getRegionInfoByIp(String ip) {
		if (null == ip || ip.trim().isEmpty() || ip.indexOf(".") < 0 || ip.equals("null")) {
			return new AbstractMap.SimpleEntry<>("OTHER", "OTHER");
		}
		try {
			String[] vals = IPMaxMind.find(ip);
			// Each element is checked separately, so a two-element result pairs its element 1 with
			// "OTHER".
			String proStr = (null == vals || vals.length <= 1) ? "OTHER" : vals[1];
			String cityStr = (null == vals || vals.length <= 2) ? "OTHER" : vals[2];
			return new AbstractMap.SimpleEntry<>(proStr, cityStr);
		} catch (Exception e) {
			loggger.error("getRegionInfoByIp ip=" + ip);
			loggger.error(e.getStackTrace(), e);
			return new AbstractMap.SimpleEntry<>("OTHER", "OTHER");
		}
	}

	public String getRegionCtyByIp(String ip) {
		String str = "";
		if (null == ip || ip.trim().isEmpty() || ip.indexOf(".") < 0 || ip.equals("null")) {
			return "OTHER";
		}
		try {
			String[] vals = IPMaxMind.find(ip);
			str = (null == vals || vals.length <= 2) ? "OTHER" : vals[2];
		} catch (Exception e) {
			loggger.error("getRegionCtyByIp ip=" + ip);
			loggger.error(e.getStackTrace(), e);
			return "OTHER";
		}
		return str;
	}

	public String getCountryByIp(String ip) {
		String str = "";
		// Only null or blank input is rejected here, so dot-free text still reaches find and falls
		// to the catch if find throws.
		if (ip == null || "".equals(ip.trim())) {
			return "OTHER";
		}
		try {
			String[] vals = IPMaxMind.find(ip);
			str = (null == vals || vals.length <= 0) ? "OTHER" : vals[0];
		} catch (Exception e) {
			loggger.error("getCountryByIp ip=" + ip);
			loggger.error(e.getStackTrace(), e);
			return "OTHER";
		}
		return str;
	}

	/**
	 * Treats o2's start as a probe and returns 0 when the probe lies inside o1's inclusive range,
	 * -1 when o1 ends below it, and 1 otherwise. With o1 = [10, 20], a probe of 15 gives 0, 25
	 * gives -1 and 5 gives 1. That fits a binary search over non-overlapping ranges sorted by
	 * SortComparator.
	 */
	private static final class FindComparator implements Comparator<Map.Entry<Key, Val>> {
		@Override
		public int compare(Map.Entry<Key, Val> o1, Map.Entry<Key, Val> o2) {
			final int key = o2.getKey().getStaIp();
			if (o1.getKey().getStaIp() <= key && key <= o1.getKey().getEndIp()) {
				return 0;
			} else if (o1.getKey().getEndIp() < key) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Orders by start only, so ranges that share a start compare equal here, unlike under
	 * Key.compareTo.
	 */
	private static final class SortComparator implements Comparator<Map.Entry<Key, Val>> {
		@Override
		public int compare(Map.Entry<Key, Val> o1, Map.Entry<Key, Val> o2) {
			final Integer key = o1.getKey().getStaIp();
			final Integer key2 = o2.getKey().getStaIp();
			return key.compareTo(key2);
		}
	}

	/**
	 * Inclusive range of two ints. compareTo and compare both order by start and then by end,
	 * which agrees with equals.
	 */
	private static final class Key implements Comparator<Key>, Comparable<Key> {
		private final int staIp;
		private final int endIp;

		protected Key(int staIp, int endIp) {
			this.staIp = staIp;
			this.endIp = endIp;
		}

		protected Key(String staIp, String endIp) {
			// forString throws IllegalArgumentException on malformed text. coerceToInteger packs
			// the four IPv4 bytes into a signed int, so an address whose first byte is 128 or more
			// becomes negative and sorts before lower addresses.
			this.staIp = InetAddresses.coerceToInteger(InetAddresses.forString(staIp));
			this.endIp = InetAddresses.coerceToInteger(InetAddresses.forString(endIp));
		}

		public int getStaIp() {
			return staIp;
		}

		public int getEndIp() {
			return endIp;
		}

		@Override
		public int compareTo(Key o) {
			if (staIp == o.staIp) {
				return Integer.valueOf(endIp).compareTo(Integer.valueOf(o.endIp));
			}
			return Integer.valueOf(staIp).compareTo(Integer.valueOf(o.staIp));
		}

		@Override
		public int compare(Key o1, Key o2) {
			if (o1.staIp == o2.staIp) {
				return Integer.valueOf(o1.endIp).compareTo(Integer.valueOf(o2.endIp));
			}
			return Integer.valueOf(o1.staIp).compareTo(Integer.valueOf(o2.staIp));
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + staIp;
			result = prime * result + endIp;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Key other = (Key) obj;
			if (staIp != other.staIp) {
				return false;
			}
			if (endIp != other.endIp) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "key [staIp=" + staIp + ", endIp=" + endIp + "]";
		}

	}

	private static final class Val {
		private final String provinceId;
		private final String cityId;

		protected Val(String provinceId, String cityId) {
			this.provinceId = provinceId;
			this.cityId = cityId;
		}

		public String getProvinceId() {
			return provinceId;
		}

		public String getCityId() {
			return cityId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cityId == null) ? 0 : cityId.hashCode());
			result = prime * result + ((provinceId == null) ? 0 : provinceId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Val other = (Val) obj;
			if (cityId == null) {
				if (other.cityId != null) {
					return false;
				}
			} else if (!cityId.equals(other.cityId)) {
				return false;
			}
			if (provinceId == null) {
				if (other.provinceId != null) {
					return false;
				}
			} else if (!provinceId.equals(other.provinceId)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "Val [cityId=" + cityId + ", provinceId=" + provinceId + "]";
		}
	}

	public static final String OTHER = "OTHER";
	private static final String fileNameCountry = "allip.properties";
	private List<Map.Entry<Key, Val>> listCountry = null;

	private static final String fileNameRegion = "17monipdb.datx";

	/**
	 * Accepts four dot-separated parts from 0 to 255 with no leading zeros. A part of "01" or
	 * "256" fails, and so does a part of "255" with anything added to it.
	 */
	public static final String ipReg = "^((25[0-5]|2[0-4][0-9]|((1[0-9]{2})|([1-9]?[0-9])))\\.){3}(25[0-5]|2[0-4][0-9]|((1[0-9]{2})|([1-9]?[0-9])))$";

}
