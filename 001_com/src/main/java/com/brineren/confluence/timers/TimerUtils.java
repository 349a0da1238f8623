/*
 * Static date and period helpers for timers. A period string is read as an ISO-8601 period first;
 * if that fails, it is read as a date in one of many formats, and the result is the Period from a
 * base time to that date. Periods are turned into a single-unit SimpleDuration, with day-based
 * spans corrected by an hour when they cross a daylight-saving change in the JVM default zone.
 * Dates are formatted for logs, or with Confluence's global format settings and the current user's
 * locale. The locale, format settings and user preferences are looked up from the Spring container
 * by bean name on every call, so those methods need a running Confluence container.
 */
package com.brineren.confluence.timers;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserPreferencesAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.isNull;

public class TimerUtils
{
	private static final Logger log = LoggerFactory.getLogger(TimerUtils.class);

	/**
	 * Indices into the parallel arrays PERIOD_NAMES, PERIOD_KEYS and PERIOD_PREFIXES, so the order
	 * of these constants and of all three arrays must stay in step.
	 */
	private static final int PERIOD_DAYS = 0;
	private static final int PERIOD_MINUTES = 1;
	private static final int PERIOD_HOURS = 2;
	private static final int PERIOD_MONTHS = 3;
	private static final int PERIOD_YEARS = 4;
	private static final String[] PERIOD_NAMES = {"days", "minutes", "hours", "months", "years" };
	/**
	 * Minutes and months share the key M; the T prefix in PERIOD_PREFIXES is what makes ISO-8601
	 * read PT5M as minutes and P5M as months.
	 */
	private static final String[] PERIOD_KEYS = {"D", "M", "H", "M", "Y" };
	private static final String[] PERIOD_PREFIXES = {"", "T", "T", "", ""};

	private static final String DEFAULT_FORMAT_PATTERN = "dd/MM/yyyy";
	private static final String ALT_FORMAT1_PATTERN = "YYYY/MM/dd";
	private static final String ALT_FORMAT2_PATTERN = "dd.MM.YYYY";
	private static final String ALT_FORMAT3_PATTERN = "YYYY-MM-dd HH:mm";
	private static final String ALT_FORMAT4_PATTERN = "YYYY-MM-dd HH:mm:ss";
	private static final String YEAR_MONTH_DAY_FORMAT = "YYYY-MM-dd";
	private static final String MONTH_DAY_YEAR_FORMAT = "MMM dd, YYYY";
	private static final String DAY_WEEK_MONTH_YEAR_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
	private static final String PRECISE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss XXX";
	public static final DateTimeFormatter DEFAULT_FORMAT = DateTimeFormat.forPattern(DEFAULT_FORMAT_PATTERN);
	public static final DateTimeFormatter ALT_FORMAT1 = DateTimeFormat.forPattern(ALT_FORMAT1_PATTERN);
	public static final DateTimeFormatter ALT_FORMAT2 = DateTimeFormat.forPattern(ALT_FORMAT2_PATTERN);
	public static final DateTimeFormatter ALT_FORMAT3 = DateTimeFormat.forPattern(ALT_FORMAT3_PATTERN);
	public static final DateTimeFormatter ALT_FORMAT4 = DateTimeFormat.forPattern(ALT_FORMAT4_PATTERN);
	public static final DateTimeFormatter MONTH_DAY_YEAR_FORMATTER = DateTimeFormat.forPattern(MONTH_DAY_YEAR_FORMAT);
	public static final DateTimeFormatter YEAR_MONTH_DAY_FORMATTER = DateTimeFormat.forPattern(YEAR_MONTH_DAY_FORMAT);
	public static final DateTimeFormatter DAY_WEEK_MONTH_YEAR_FORMATTER = DateTimeFormat.forPattern(DAY_WEEK_MONTH_YEAR_FORMAT);
	private static final DateTimeFormatter LOG_FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss,SSS");

	/**
	 * Fallback locales for month-name parsing, tried in this order; the first one that parses
	 * wins.
	 */
	private static final List<Locale> CONFLUENCE_LOCALE_LIST = Arrays.asList(
			Locale.ENGLISH,
			Locale.FRANCE,
			Locale.GERMAN,
			Locale.JAPANESE,
			Locale.UK,
			Locale.US,
			Locale.CHINESE,
			Locale.SIMPLIFIED_CHINESE,
			new Locale("cs"),
			new Locale("da"),
			new Locale("es"),
			new Locale("nl"),
			new Locale("ru"),
			new Locale("pt"),
			new Locale("it"),
			new Locale("hu"),
			new Locale("nb"),
			new Locale("pl"),
			new Locale("fi"),
			new Locale("sv"),
			new Locale("ko")

	);

	private TimerUtils() {
		// Utility classes should not have a public or default constructor.
		throw new IllegalStateException("Utility class");
	}

	public static Period parsePeriod(String period) throws IllegalArgumentException
	{
		return parsePeriod(period, DateTime.now());
	}

	/**
	 * A null baseDateTime means now; the base only matters when the text is a date rather than an
	 * ISO period.
	 */
	public static Period parsePeriod(String period, DateTime baseDateTime) throws IllegalArgumentException
	{
		if( isNull(baseDateTime)) {
			baseDateTime = DateTime.now();
		}
		try {
			return getParsePeriod(period);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception parsing the period {}", e.getMessage(), e);
			}
			/* continue with dates */
			Date date = parseDateMultipleFormats(period);
			if (isNull(date)) {
				throw new IllegalArgumentException("Invalid period");
			}
			// The period runs from the base to the parsed date, so a date before the base gives a
			// negative period.
			return new Period(baseDateTime, new DateTime(date));
		}
	}

	public static Period getParsePeriod(String period){
		return Period.parse(period);
	}

	/**
	 * Builds an ISO string from a count and a unit name. For example, (2, "hours") finds index 2
	 * and gives "PT2H", and (3, "Months") gives "P3M", since the name is matched ignoring case. A
	 * count of zero returns null instead of a zero period.
	 */
	public static Period parsePeriod(int count, String periodName)
	{
		if (count == 0)
			return null;

		/* name to key */
		int ix = PERIOD_DAYS;
		for (String name: PERIOD_NAMES) {
			if (name.equalsIgnoreCase(periodName))
				break;
			ix++;
		}
		// An unknown or null unit name runs off the end of the loop and falls back to days, so (4,
		// "weeks") gives "P4D".
		if (ix == PERIOD_NAMES.length)
			ix = PERIOD_DAYS;

		StringBuilder sb = new StringBuilder("P");
		sb.append(PERIOD_PREFIXES[ix]).append(count).append(PERIOD_KEYS[ix]);
		try {
			return parsePeriod(sb.toString());
		} catch (Exception e) {
			throw new RuntimeException("error parting period");
		}
	}

	public static String dateToString(Date date) {
		return DEFAULT_FORMAT.print(date.getTime());
	}

	/**
	 * Tries each format in turn and returns the first success, or null when every format,
	 * including the localized month-name fallback, fails.
	 */
	public static Date parseDateMultipleFormats(String date) {
		Date parsedDate = null;
		try {
			// Dashes become slashes first, so day-first input written with dashes also matches the
			// dd/MM/yyyy pattern.
			parsedDate = DEFAULT_FORMAT.parseDateTime(date.replace("-", "/")).toDate();
		} catch (Exception e) {
			try {
				parsedDate = ALT_FORMAT1.parseDateTime(date).toDate();
			} catch (Exception e3) {
				try {
					parsedDate = YEAR_MONTH_DAY_FORMATTER.parseDateTime(date).toDate();
				} catch (Exception e4) {
					try {
						parsedDate = ALT_FORMAT3.parseDateTime(date).toDate();
					} catch (Exception e5) {
						try {
							parsedDate = ALT_FORMAT4.parseDateTime(date).toDate();
						} catch (Exception e6) {
							try {
								// SimpleDateFormat is not thread-safe, so these two attempts build
								// a fresh instance on each call rather than sharing a static one.
								parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z").parse(date);
							} catch (Exception e7){
								try {
									parsedDate = new SimpleDateFormat(PRECISE_DATE_TIME_PATTERN).parse(date);
								} catch (Exception e8) {
									try {
										parsedDate = ALT_FORMAT2.parseDateTime(date).toDate();
									} catch (Exception e9) {
										try
										{
											parsedDate = DAY_WEEK_MONTH_YEAR_FORMATTER.parseDateTime(date).toDate();
										} catch (Exception e10) {
											parsedDate = parseMonthDayYearFormatToDate(date);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return parsedDate;
	}

	/**
	 * Parses text such as a month abbreviation, day and year, where the month name depends on the
	 * language; returns null when no locale matches.
	 */
	private static Date parseMonthDayYearFormatToDate(String stringDate) {
		Date parsedDate = null;
		/* Try decode html format for foreign characters */
		final String unescapedDate = StringEscapeUtils.unescapeHtml4(stringDate);
		try
		{
			// The current user's locale comes from the container; if that lookup or the parse
			// throws, every locale in the fixed list is tried.
			parsedDate = MONTH_DAY_YEAR_FORMATTER
					.withLocale(getLocale())
					.parseDateTime(unescapedDate)
					.toDate();
		} catch (Exception e) {
			/* Try all available languages */
			for (Locale locale: CONFLUENCE_LOCALE_LIST) {
				try
				{
					parsedDate = MONTH_DAY_YEAR_FORMATTER
							.withLocale(locale)
							.parseDateTime(unescapedDate)
							.toDate();
					break;
				} catch (Exception e1){
					// Reset on each failure, so the method returns null if no locale in the list
					// parses the text.
					parsedDate = null;
					/* Looking for correct formatter following a foreach */
				}

			}
		}
		return parsedDate;
	}

	public static String periodToString(Period period) {
		return period.toString();
	}

	public static SimpleDuration periodToDuration(Period period) {
		return periodToDuration(period, DateTime.now());
	}

	/**
	 * Expresses the period as one count in a single unit, picking minutes, then hours, then days
	 * or weeks, then months, then years, using the first nonzero field in that order.
	 */
	public static SimpleDuration periodToDuration(Period period, DateTime pivotDate) {
		SimpleDuration result;
		// The exact duration depends on the pivot, since months and days vary in length around it.
		Duration duration = period.toDurationFrom(pivotDate);
		duration = getDurationWithDaylightSavingsTimeOffset(duration, pivotDate, period);

		// Any minute field makes the whole span count in minutes; for example, PT1H30M gives 90
		// minutes.
		if (period.getMinutes() != 0) {
			result = new SimpleDuration((int) duration.getStandardMinutes(), PERIOD_NAMES[PERIOD_MINUTES]);
		} else if (period.getHours() != 0) {
			result = new SimpleDuration((int) duration.getStandardHours(), PERIOD_NAMES[PERIOD_HOURS]);
		} else if (period.getDays() != 0 || period.getWeeks() != 0) {
			// After the DST correction, a one-day period crossing the spring change measures 23h +
			// 1h = 24h and so reports 1 day; an uncorrected mismatch falls back to reporting
			// hours.
			if (duration.getStandardHours() % 24 == 0) {
				result = new SimpleDuration((int) duration.getStandardDays(), PERIOD_NAMES[PERIOD_DAYS]);
			} else {
				result = new SimpleDuration((int) duration.getStandardHours(), PERIOD_NAMES[PERIOD_HOURS]);
			}
		} else if (period.getMonths() != 0) {
			if (duration.getStandardHours() % 24 == 0) {
				// Years are folded into months, so P1Y2M gives 14 months.
				int months = period.getMonths() + (period.getYears() * 12);
				result = new SimpleDuration(months, PERIOD_NAMES[PERIOD_MONTHS]);
			} else {
				result = new SimpleDuration((int) duration.getStandardHours(), PERIOD_NAMES[PERIOD_HOURS]);
			}
		} else if (period.getYears() != 0) {
			// Whole years are reported from the period fields directly, without using the measured
			// duration.
			result = new SimpleDuration(period.getYears(), PERIOD_NAMES[PERIOD_YEARS]);
		} else {
			result = new SimpleDuration(0, PERIOD_NAMES[PERIOD_DAYS]);
		}

		return result;
	}

	/**
	 * Day-based periods that start in standard time and end in daylight time are measured an hour
	 * short, so an hour is added back; the reverse case has an hour removed. Periods shorter than
	 * a day keep their exact length.
	 */
	public static Duration getDurationWithDaylightSavingsTimeOffset(Duration duration, DateTime pivotDate, Period period)
	{
		if (isPeriodLessThanDays(period))
		{
			return duration;
		}
		else if (isDurationBetweenDaylightSavingsTimeStart(duration, pivotDate))
		{
			return duration.plus(Duration.standardHours(1));
		}
		else if (isDurationBetweenDaylightSavingsTimeEnd(duration, pivotDate))
		{
			return duration.minus(Duration.standardHours(1));
		}
		else
		{
			return duration;
		}
	}

	public static boolean isPeriodLessThanDays(Period period)
	{
		return (period.getYears() == 0 && period.getMonths() == 0 && period.getWeeks() == 0 && period.getDays() == 0 );
	}

	/**
	 * Both ends are checked against the JVM default time zone, not the zone of the DateTime.
	 */
	public static boolean isDurationBetweenDaylightSavingsTimeStart(Duration duration, DateTime pivotDate)
	{
		DateTime endDateTime = pivotDate.plus(duration);
		return !isDateTimeOnDaylightSavings(pivotDate) && isDateTimeOnDaylightSavings(endDateTime);
	}

	public static boolean isPeriodBetweenDaylightSavingsTimeStart(Period period, DateTime pivotDate)
	{
		Duration duration = period.toDurationFrom(pivotDate);
		return isDurationBetweenDaylightSavingsTimeStart(duration, pivotDate);
	}

	public static boolean isDurationBetweenDaylightSavingsTimeEnd(Duration duration, DateTime pivotDate)
	{
		DateTime endDateTime = pivotDate.plus(duration);
		return isDateTimeOnDaylightSavings(pivotDate) && !isDateTimeOnDaylightSavings(endDateTime);
	}

	public static boolean isPeriodBetweenDaylightSavingsTimeEnd(Period period, DateTime pivotDate)
	{
		Duration duration = period.toDurationFrom(pivotDate);
		return isDurationBetweenDaylightSavingsTimeEnd(duration, pivotDate);
	}

	public static boolean isDateTimeOnDaylightSavings(DateTime dateTime)
	{
		return isDateTimeOnDaylightSavings(dateTime, TimeZone.getDefault());
	}

	/**
	 * Converts to a java.util.Date and asks the TimeZone, so only the instant matters, not the
	 * DateTime's own zone.
	 */
	public static boolean isDateTimeOnDaylightSavings(DateTime dateTime, TimeZone timeZone)
	{
		return timeZone.inDaylightTime(dateTime.toDate());
	}

	public static SimpleDateFormat getFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");
	}

	public static SimpleDateFormat getFormatterNoTimeZone() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	}

	/**
	 * Parses with a trailing zone name; if that fails and there is a space that is neither first
	 * nor last, the last token is dropped and the rest is parsed without a zone. The original
	 * exception is rethrown when there is no such space, and a failure of the zone-less parse
	 * propagates as-is.
	 */
	public static Date parseDate(String value) throws ParseException {
		try {
			return getFormatter().parse(value);
		} catch (ParseException e) {
			int ix = value.lastIndexOf(" ");
			if (ix > 0 && ix < (value.length() - 1)) {
				Date date = getFormatterNoTimeZone().parse(value.substring(0, ix));
				if (log.isDebugEnabled())
					log.debug("ignoring timezone {}", value.substring(ix));
				return date;
			}
			throw e;
		}
	}

	/**
	 * A simple class with a single duration representation
	 *
	 */
	public static class SimpleDuration
	{
		/**
		 * One count and one unit name taken from PERIOD_NAMES; the object cannot change once
		 * built.
		 */
		final int count;
		final String periodName;

		public SimpleDuration(int count, String periodName) {
			this.count = count;
			this.periodName = periodName;
		}

		public int getCount() {
			return count;
		}

		public String getPeriodName() {
			return periodName;
		}

	}

	public static String logDate(Date date) {
		return LOG_FORMATTER.print(new DateTime(date));
	}

	/**
	 * True only when the current time is strictly after the timestamp in epoch milliseconds; a
	 * null timestamp throws NullPointerException when unboxed.
	 */
	public static boolean isDateExpired(Long timestamp) {
		DateTime now = DateTime.now();
		return now.getMillis() > timestamp;
	}

	/**
	 * The pattern is read from the global format settings on each call and applied as a Joda
	 * pattern in the current user's locale.
	 */
	public static String parseDateWithConfluenceDateFormat(Date date) {
		return new DateTime(date)
				.toString(DateTimeFormat
						.forPattern(getFormatSettingsManager().getDateFormat())
						.withLocale(getLocale()));
	}

	public static String parseDateWithConfluenceDateTimeFormat(Date date) {
		return new DateTime(date)
				.toString(DateTimeFormat
						.forPattern(getFormatSettingsManager().getDateTimeFormat())
						.withLocale(getLocale()));
	}

	/**
	 * Constructs an {@code Instant} instance from a {@code LocalDateTime} instance with the system default zone.
	 * @return a {@code long} which represents the instant from midnight January 1, 1970 UTC.
	 */
	public static long toEpochMilli(final LocalDateTime localDateTime) {
		// The system default zone decides the offset, and java.time resolves local times in a DST
		// gap or overlap by its usual rules.
		return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Renders the time elapsed since the given instant, skipping zero units; for example, 90
	 * seconds gives "1m 30s".
	 */
	public static String getDuration(Instant startingInstant) {
		String duration = "";
		java.time.Duration period = java.time.Duration.between(startingInstant, Instant.now());

		if (period.toDays() != 0) {
			duration += period.toDays() + "d ";
			period = period.minusDays(period.toDays());
		}
		if (period.toHours() != 0) {
			duration += period.toHours() + "h ";
			period = period.minusHours(period.toHours());
		}
		if (period.toMinutes() != 0) {
			duration += period.toMinutes() + "m ";
			period = period.minusMinutes(period.toMinutes());
		}
		if (period.getSeconds() != 0) {
			duration += period.getSeconds() + "s";
		} else {
			// A zero seconds remainder is written as "1s", so an elapsed time under one second
			// shows "1s" rather than an empty string.
			duration += "1s";
		}
		return duration;
	}

	public static Locale getLocale() {
		return getLocale(null);
	}

	/**
	 * A null manager is looked up from the container; the locale is chosen for the user bound to
	 * the current thread, and the JVM default is used when the manager returns none.
	 */
	public static Locale getLocale(LocaleManager localeManager) {
		if(localeManager == null) {
			localeManager = getLocaleManager();
		}

		final Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());

		if(locale != null) {
			return locale;
		}

		return Locale.getDefault();
	}

	public static Date toDateFromLocalDateTime(LocalDateTime localDateTime) {
		return Date.from(localDateTime
				// the local date time is interpreted in the system default zone
				.atZone(ZoneId.systemDefault())
				.toInstant());
	}

	/**
	 * Falls back to the JVM default zone ID when no user is bound to the thread or the user has no
	 * time zone preference.
	 */
	public static String getUserTimeZone() {
		final User user = AuthenticatedUserThreadLocal.get();
		if(isNull(user)) {
			return TimeZone.getDefault().getID();
		}

		final ConfluenceUserPreferences confluenceUserPreferences = getUserPreferencesAccessor().getConfluenceUserPreferences(user);

		if(isNull(confluenceUserPreferences.getTimeZone())) {
			return TimeZone.getDefault().getID();
		}

		return confluenceUserPreferences.getTimeZone().getWrappedTimeZone().getID();
	}

	/**
	 * Each of these three lookups fetches the bean by name and casts it, on every call, with no
	 * caching.
	 */
	private static LocaleManager getLocaleManager()
	{
		return (LocaleManager) ContainerManager.getComponent("localeManager");
	}

	private static FormatSettingsManager getFormatSettingsManager()
	{
		return (FormatSettingsManager) ContainerManager.getComponent("formatSettingsManager");
	}

	private static UserPreferencesAccessor getUserPreferencesAccessor()
	{
		return (UserPreferencesAccessor) ContainerManager.getComponent("userPreferencesAccessor");
	}
}
