/*
 * Pins TimeFormat's elapsed-time text, time-left text and expiry code at each threshold against a
 * fixed clock; ago and wishLeft turn a millisecond offset into the arguments each method takes.
 */
package com.dalnonor.wish.util;

import static org.junit.Assert.assertEquals;

import com.dalnonor.web.bean.WishBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/**
	 * Fixed instant, so results never depend on the real clock.
	 */
	private final Date now = new Date(1700000000000L);

	private String ago(long millis) {
		return TimeFormat.formatToString(now, new Date(now.getTime() - millis));
	}

	private WishBean wishLeft(long millis) {
		WishBean wish = new WishBean();
		wish.setDateCreated(new Date(now.getTime() - DAY));
		// Created a day ago with a shelf of a day plus millis, so the wish ends exactly millis
		// after now.
		wish.setShelf(DAY + millis);
		return wish;
	}

	@Test
	public void formatsTheTimeSinceAnEvent() {
		assertEquals("刚刚", ago(2 * MINUTE - 1));
		assertEquals("2分钟前", ago(2 * MINUTE));
		assertEquals("59分钟前", ago(HOUR - 1));
		// Ninety minutes reads as one hour, so hours are truncated, not rounded.
		assertEquals("1小时前", ago(HOUR + 30 * MINUTE));
		assertEquals("23小时前", ago(DAY - 1));
		assertEquals("1天前", ago(DAY));
		assertEquals("6天前", ago(7 * DAY - 1));
		Calendar then = Calendar.getInstance();
		then.setTime(new Date(now.getTime() - 7 * DAY));
		// Month and day come from Calendar in the default time zone rather than from fixed digits.
		assertEquals(String.format("%02d月%02d日", then.get(Calendar.MONTH) + 1,
				then.get(Calendar.DAY_OF_MONTH)), ago(7 * DAY));
	}

	@Test
	public void tellsTheTimeLeft() {
		assertEquals("1天", TimeFormat.getExpiredText(now, wishLeft(DAY + 12 * HOUR)));
		assertEquals("1天", TimeFormat.getExpiredText(now, wishLeft(DAY)));
		assertEquals("23小时", TimeFormat.getExpiredText(now, wishLeft(DAY - 1)));
		// Exactly an hour left still reads as minutes.
		assertEquals("60分钟", TimeFormat.getExpiredText(now, wishLeft(HOUR)));
		assertEquals("2分钟", TimeFormat.getExpiredText(now, wishLeft(2 * MINUTE + 1)));
		assertEquals("马上", TimeFormat.getExpiredText(now, wishLeft(2 * MINUTE)));
		assertEquals("马上", TimeFormat.getExpiredText(now, wishLeft(1)));
		assertEquals("过期了", TimeFormat.getExpiredText(now, wishLeft(0)));
	}

	@Test
	public void tellsWhetherAWishIsLiveSoonOrExpired() {
		// More than 30 minutes left gives 1, 30 minutes down to 1 ms gives 2, and none left gives
		// -1.
		assertEquals(1, TimeFormat.hasExpried(now, wishLeft(30 * MINUTE + 1)));
		assertEquals(2, TimeFormat.hasExpried(now, wishLeft(30 * MINUTE)));
		assertEquals(2, TimeFormat.hasExpried(now, wishLeft(1)));
		assertEquals(-1, TimeFormat.hasExpried(now, wishLeft(0)));
	}
}
