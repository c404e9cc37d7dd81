package com.obdavio.android;

import static org.junit.Assert.assertEquals;

import com.obdavio.android.util.AppUtils;

import org.junit.Test;

/** AppUtils.toPinyin, used to match typed text against screen names. */
public class PinyinTest {
	@Test
	public void chineseBecomesPinyinAsciiStaysOtherSymbolsAreDropped() {
		assertEquals("zhangsanLisi", AppUtils.toPinyin("张三Li四，"));
		assertEquals("nihao, World!", AppUtils.toPinyin("你好, World!"));
		assertEquals("", AppUtils.toPinyin("é…"));
	}
}
