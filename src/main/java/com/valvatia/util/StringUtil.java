package com.valvatia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

	public static String strcat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Splits s at any of the delimiter characters; with returnDelims the
	 * delimiters are tokens too.
	 */
	public static String[] tokenize(String s, String delims, boolean returnDelims) {
		if (s == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(s, delims, returnDelims);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken();
		}
		return tokens;
	}

	/**
	 * Parses a list delimited by commas, semicolons or white space; null gives an empty list.
	 */
	public static List<String> parseDelimitedList(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, ",; \t\r\n");
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
		}
		return list;
	}
}
