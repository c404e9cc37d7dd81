/*
 * Measures text for a 140-unit limit, counting CJK, general punctuation and full-width characters
 * as one unit and other characters as half a unit. It also shortens text whose weighted width
 * passes 16. Both methods walk the string one char at a time through isCjkChar.
 */
package com.obdavio.android.util;

/**
 * 提供用于处理文本长度的方法的封装。
 */
public final class TextLengthUtils {
	/**
	 * 判断指定的Unicode字符是否属于CJK字符、标点或全角字符
	 * 
	 * @param ch 指定要判断的字符
	 * @return 如果是此类字符则为true，否则为false
	 */
	private static boolean isCjkChar(char ch) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
		if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.GENERAL_PUNCTUATION
				|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
			return true;
		}
		
		return false;
	}

	/**
	 * 值是否为null或空字符串
	 * 
	 * @param value 要检查的值
	 * @return 如果为null或空字符串则为true，否则为false
	 */
	public static boolean isNullOrEmpty(String value) {
		if (value == null || value.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * 计算文本长度，两个半角字符计为一个汉字；若恰为140但舍去的半个字符使其超出，则返回141
	 * 
	 * @param text 指定要计算的文本
	 * @return 按照中文字符数量统计的文本的长度
	 */
	public static int getCharCount(String text) {
		int english = 0;
		int chinese = 0;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			// Each char is one UTF-16 unit, so a supplementary character counts as two non-CJK
			// halves.
			if (isCjkChar(ch))
				chinese++;
			else
				english++;
		}
		// Integer halving drops an odd half. For example, 139 Chinese plus 3 English gives 139 + 1
		// = 140, but (3 + 1) / 2 = 2 gives 141, so 141 shows that the dropped half passes the
		// limit.
		if (english / 2 + chinese == 140 && ((english + 1) / 2 + chinese > 140)) {
			return 141;
		}
		
		return english / 2 + chinese;
	}
	/**
	 * 当文本长度（汉字计2，其他字符计1）超过16时，截取前面部分并加"..."
	 * 
	 * @param text 指定要截取的文本
	 * @return 截取后的文本，如果未超过16则为null
	 */
	public static String truncateTo16(String text) {
		String truncated = null;
		int english = 0;
		int chinese = 0;
		int total = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (isCjkChar(ch))
				chinese++;
			else
				english++ ;
			total = english + 2 * chinese;

			// CJK chars weigh 2 and others weigh 1. Eight CJK chars total 16, so a ninth char
			// triggers the cut and substring(0, i) keeps the first eight.
			if (total > 16) {
				truncated = text.substring(0, i) + "...";
				break;
			}

		}
		return truncated;
	}
}
