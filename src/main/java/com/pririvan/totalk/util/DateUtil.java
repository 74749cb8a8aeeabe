/*
 * Turns timestamps and durations into display strings, using Android's DateFormat and DateUtils or
 * SimpleDateFormat with patterns from string resources. formatMessageTime and formatLastOnline
 * share one bucketing ladder: more than 10 s in the future, today, yesterday, same calendar week
 * via isSameWeek, then older. formatLastOnline adds a same-year bucket via isSameYear. Both read
 * resources through App.instance(), and all date math uses the default time zone and locale.
 */
package com.pririvan.totalk.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * True when both dates fall in the same calendar year in the default time zone.
	 */
	private static boolean isSameYear(Date targetTime, Date compareTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(targetTime);
		int targetYear = calendar.get(Calendar.YEAR);
		calendar = Calendar.getInstance();
		calendar.setTime(compareTime);
		int compareYear = calendar.get(Calendar.YEAR);
		return targetYear == compareYear;
	}

	/**
	 * Treats duration as seconds: 125 gives min 2 and sen 5 for the two-argument resource, 120
	 * gives sen 0 and the minutes-only resource, and 45 goes to the one-argument resource
	 * unchanged. A null context yields an empty string.
	 */
	public static String formatCallDuration(Context context, long duration) {
		if (context == null) {
			return "";
		}
		String callDuration = "";
		if (duration >= 60) {
			long min = duration / 60;
			long sen = duration - 60L * min;
			if (sen == 0) {
				callDuration = context.getString(R.string.call_minutes, min + "");
			} else {
				callDuration = context.getString(R.string.callDetailsDurationSen, min + "", sen + "");
			}
		} else {
			callDuration = context.getString(R.string.callDetailsDurationMin, duration + "");
		}
		return callDuration;
	}

	public static String formatDate(String format, long milliseconds) {
		return DateFormat.format(format, milliseconds).toString();
	}

	public static String formatElapsedTime(long elapsedSeconds) {
		return DateUtils.formatElapsedTime(elapsedSeconds);
	}

	public static CharSequence formatDateTime(long milliseconds) {
		return formatDate("yyyy-MM-dd HH:mm:ss", milliseconds);
	}

	/**
	 * A timestamp of 0 counts as the current time, so it shows as today's HH:mm.
	 */
	public static String formatMessageTime(long timestamp) {
		if (timestamp == 0) {
			timestamp = System.currentTimeMillis();
		}
		Context context = App.instance();
		String format = null;
		SimpleDateFormat sdf;
		Date past = new Date();
		past.setTime(timestamp);
		Date now = new Date();
		// Truncating the current time to local midnight gives the start of today, and yesterday
		// starts exactly 24 hours earlier.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date todayStartTime = calendar.getTime();
		Date yesterdayStartTime = new Date(todayStartTime.getTime() - 86400000);
		// The order of checks matters. A time more than 10 s ahead would otherwise pass the today
		// test, so it is caught first and gets the full-date pattern. Times up to 10 s ahead still
		// fall into the today branch.
		if (System.currentTimeMillis() + 10000 < timestamp) {
			format = context.getString(R.string.day_of_other);
		} else if (!past.before(todayStartTime)) {
			format = "HH:mm";
		} else if (!past.before(yesterdayStartTime)) {
			// 昨天显示
			format = " HH:mm";
			sdf = new SimpleDateFormat(format);
			// Yesterday returns early, with the localized label followed by a time that carries a
			// leading space, such as " 09:30".
			return context.getString(R.string.Yesterday) + sdf.format(past);
		} else if (isSameWeek(past, now)) {
			//本周显示
			format = context.getString(R.string.day_of_week);
		} else {
			format = context.getString(R.string.day_of_other);
		}
		sdf = new SimpleDateFormat(format);
		return sdf.format(past);
	}

	/**
	 * 3725 gives h 1, m 2, s 5, which prints "01:02:05". Hours are not wrapped at 24, so 90000
	 * prints "25:00:00".
	 */
	public static String formatHms(long value) {

		long h = value / 3600;
		long m = (value % 3600) / 60;
		long s = value % 60;

		return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
	}

	public static String formatTimeMillis(String format, long timeMillis) {
		// Non-positive times short-circuit to the literal "0" instead of a date.
		if (timeMillis <= 0) {
			return "0";
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(timeMillis);
		return DateFormat.format(format, calendar).toString();
	}

	/**
	 * Compares WEEK_OF_YEAR, which depends on the locale's first day of week. Dates in the same
	 * year match when their week numbers are equal. Dates in adjacent years match only when the
	 * earlier one is in December and the numbers are equal, because Calendar can number the last
	 * days of December as week 1 of the next year.
	 */
	static boolean isSameWeek(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		calendar1.setTime(date1);
		calendar2.setTime(date2);
		//subYear==0,说明是同一年
		int subYear = calendar1.get(Calendar.YEAR) - calendar2.get(Calendar.YEAR);
		if (subYear == 0) {
			if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR))
				return true;
		}
		//例如在2016年的最后一周，日期为2016.12.27如果这一周跨年的话
		//那2017年的第一周(2017.1.1)也在2016年的最后一周内
		else if (1 == subYear && Calendar.DECEMBER == calendar2.get(Calendar.MONTH)) {
			if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR))
				return true;
		}
		//例如在2015年的第一周.日期为2015.1.1如果这一周跨年的话
		//那2014年的最后一周（12.28-1.3）也应该显示为同一周
		else if (-1 == subYear && Calendar.DECEMBER == calendar1.get(Calendar.MONTH)) {
			if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR))
				return true;
		}

		return false;
	}

	/**
	 * Both year and day-of-year must match, so the same date one year apart is rejected.
	 */
	public static boolean isToday(long milliStamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(new Date(milliStamp));
		boolean isSameYear = calendar2.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
		if (isSameYear) {
			int diffDay = calendar2.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);
			if (diffDay == 0) return true;
		}
		return false;
	}

	/**
	 * 最后在线时间的显示样式
	 */
	public static String formatLastOnline(long timestamp) {
		if (timestamp == 0) {
			timestamp = System.currentTimeMillis();
		}
		Context context = App.instance();
		SimpleDateFormat sdf;
		Date past = new Date();
		past.setTime(timestamp);
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date todayStartTime = calendar.getTime();
		Date yesterdayStartTime = new Date(todayStartTime.getTime() - 86400000);
		// Each branch fills the last_online_time format with two values: a prefix (on for dated
		// forms, at for time or weekday forms) and the date in a branch-specific pattern.
		String result;
		if (System.currentTimeMillis() + 10000 < timestamp) {
			sdf = new SimpleDateFormat(context.getString(R.string.user_login_day_of_other));
			result = String.format(context.getString(R.string.last_online_time), context.getString(R.string.user_login_on), sdf.format(past));
		} else if (!past.before(todayStartTime)) {
			sdf = new SimpleDateFormat(context.getString(R.string.user_login_today));
			result = String.format(context.getString(R.string.last_online_time), context.getString(R.string.user_login_at), sdf.format(past));
		} else if (!past.before(yesterdayStartTime)) {
			// 昨天显示
			sdf = new SimpleDateFormat(context.getString(R.string.user_login_today));
			// Yesterday reuses the today pattern and extends the at prefix with a space and the
			// yesterday label.
			result = String.format(context.getString(R.string.last_online_time), context.getString(R.string.user_login_at) + " " + context.getString(R.string.yesterday), sdf.format(past));
		} else if (isSameWeek(past, now)) {
			sdf = new SimpleDateFormat(context.getString(R.string.user_login_day_of_week));
			result = String.format(context.getString(R.string.last_online_time), context.getString(R.string.user_login_at), sdf.format(past));
		} else if (isSameYear(past, now)) {
			//今年显示
			sdf = new SimpleDateFormat(context.getString(R.string.user_login_day_of_year));
			result = String.format(context.getString(R.string.last_online_time), context.getString(R.string.user_login_on), sdf.format(past));
		} else {
			sdf = new SimpleDateFormat(context.getString(R.string.user_login_day_of_other));
			result = String.format(context.getString(R.string.last_online_time), context.getString(R.string.user_login_on), sdf.format(past));
		}
		return result;
	}

}
