/*
 * Parses integers without throwing, logging each failure, and rounds doubles by formatting them
 * with a pattern and parsing the text back as a BigDecimal.
 */
package com.fennolor.bi.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	public static Integer parseInteger(String str) {
		Integer data = null;
		try {
			data = Integer.parseInt(str);
		} catch (Exception exception) {
			LOGGER.error(exception.getMessage(), exception);
		}
		return data;
	}

	public static int parseInt(String str) {
		// A failure returns 0, so callers cannot tell it apart from a parsed "0".
		int data = 0;
		try {
			data = Integer.parseInt(str);
		} catch (Exception exception) {
			LOGGER.error(exception.getMessage(), exception);
		}
		return data;
	}

	/**
	 * 保留两位数
	 */
	public static double doubleKeepTwoNumber(Double data) {
		// Locale.ROOT keeps '.' as the separator so BigDecimal can parse the text. Rounding uses
		// DecimalFormat's default half-even mode, so 0.125 becomes 0.12.
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return new BigDecimal(df.format(data)).doubleValue();
	}

	/**
	 * 保留n位数
	 */
	public static double doubleKeepNNumber(Double data, String patten) {
		// The pattern must not add grouping or other symbols, or BigDecimal cannot parse the
		// result.
		DecimalFormat df = new DecimalFormat(patten, DecimalFormatSymbols.getInstance(Locale.ROOT));
		return new BigDecimal(df.format(data)).doubleValue();
	}

}
