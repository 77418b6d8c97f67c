package com.belbelio.streamline.common.utility.text;

import com.belbelio.utils.text.BasicNumberUtils;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * General utilities to work with numbers.
 */
public class NumberUtils extends BasicNumberUtils {

	/**
	 * Declaration order, largest to smallest, is relied upon. parseTime maps parts by ordinal, and
	 * the formatting loops treat the last constant as seconds and the one before it as minutes.
	 */
	public static enum TimeUnits {
		/** The day time unit. */
		DAY("d", TextMessages.DAY, TextMessages.DAYS, 24 * 60 * 60) ,
		/** The hour time unit. */
		HOUR("h", TextMessages.HOUR, TextMessages.HOURS, 60 * 60) ,
		/** The minutes time unit. */
		MINUTE("m", TextMessages.MINUTE, TextMessages.MINUTES, 60) ,
		/** The seconds time unit. */
		SECOND("s", TextMessages.SECOND, TextMessages.SECONDS, 1) ;

		private TimeUnits(@NonNull String symbol, @NonNull String textOne, @NonNull String textMany, int factor) {
			this.symbol = symbol;
			this.textOne = textOne;
			this.textMany = textMany;
			this.factor = factor;
		}

		/** The abbreviation of this unit. */
		public final @NonNull String symbol;
		/** The full name of this time unit in singular. */
		public final @NonNull String textOne;
		/** The full name of this time unit in plural. */
		public final @NonNull String	textMany;
		/** The value in seconds of one of this unit. */
		public final int factor;

	}

	/** Prefixes associated with SI units. */
	public enum SiPrefix {
		/** 1,000,000,000,000 */
		TERA("T", "tera", 1e12) ,
		GIGA("G", "giga", 1e9) ,
		MEGA("M", "mega", 1e6) ,
		/** 1,000 */
		KILO("k", "kilo", 1e3) ,
		/** 1 */
		NONE("", "", 1) ,
		MILLI("m", "milli", 1e-3) ,
		MICRO("\u03BC", "micro", 1e-6) ,
		NANO("n", "nano", 1e-9) ,
		PICO("p", "pico", 1e-12) ,
		;

		SiPrefix(@NonNull String symbol, @NonNull String text, double factor) {
			this.symbol = symbol;
			this.text = text;
			this.factor = factor;
		}

		/**
		 * Relies on the constants being declared from largest factor to smallest, and returns the
		 * first prefix whose factor does not exceed the value: 0.004 gives MILLI. Zero, negative
		 * values, NaN and values below 1e-12 all fall through to PICO.
		 */
		static @NonNull SiPrefix bestFor(double value) {
			for (final SiPrefix prefix : SiPrefix.values()) {
				if (value >= prefix.factor) {
					return prefix;
				}
			}
			return SiPrefix.values()[SiPrefix.values().length - 1];
		}

		final @NonNull String symbol;
		final @NonNull String text;
		final double factor;
	}

	/** The exponent of 10 corresponding to largest IEEE-754 double precision value.
	 *  Returned (plus one) by getExponent10 for infinite values. */
	public static final int	DOUBLE_MAX_EXPONENT_10	= (int) Math.floor(Math.log10(Double.MAX_VALUE));
	/** The exponent of 10 corresponding to smallest normal IEEE-754 double precision value i.e. Double.MIN_NORMAL
	 *  Returned (minus one) by getExponent10 for zero. */
	public static final int	DOUBLE_MIN_EXPONENT_10	= (int) Math.floor(Math.log10(Double.MIN_NORMAL));

	private static final String								SEPARATOR			= " "; //$NON-NLS-1$

	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();
	private static final NumberFormat PRETTY_FORMATTER;
	private static final NumberFormat TRUNCATE_FORMATTER;
	private static final NumberFormat NUMBER_FORMAT_NO_GROUPING;

	private static final long KIBI = 1024;
	private static final long MEBI = KIBI * KIBI;
	private static final long GIBI = MEBI * KIBI;
	private static final long TEBI = GIBI * KIBI;

	/** Per-thread number parser. */
	private static final @NonNull ThreadLocal<@NonNull NumberFormat>	PARSER = ThreadLocal.withInitial(NumberFormat::getInstance);

	static {
		// RoundingMode.DOWN makes this formatter truncate. Rounding, where wanted, comes from the
		// increment added in format. At most 13 fraction digits are kept.
		NUMBER_FORMAT.setMaximumFractionDigits(13);
		NUMBER_FORMAT.setRoundingMode(RoundingMode.DOWN);

		PRETTY_FORMATTER = NumberFormat.getNumberInstance();
		PRETTY_FORMATTER.setMinimumFractionDigits(2);
		PRETTY_FORMATTER.setMaximumFractionDigits(2);

		// Up to 2 fraction digits are kept with trailing zeros dropped, so 1.5 gives "1.5" and 2
		// gives "2". It uses the default HALF_EVEN rounding, not truncation.
		TRUNCATE_FORMATTER = NumberFormat.getNumberInstance();
		TRUNCATE_FORMATTER.setMinimumFractionDigits(0);
		TRUNCATE_FORMATTER.setMaximumFractionDigits(2);

		NUMBER_FORMAT_NO_GROUPING = NumberFormat.getNumberInstance();
		NUMBER_FORMAT_NO_GROUPING.setMaximumFractionDigits(13);
		NUMBER_FORMAT_NO_GROUPING.setRoundingMode(RoundingMode.DOWN);
		NUMBER_FORMAT_NO_GROUPING.setGroupingUsed(false);
	}

	public static double calculateLimit(final double value, final boolean useKibi) {
		if (!Double.isFinite(value)) {
			return 0;
		}

		final double multiplier = useKibi ? 1024 : 1000;

		double num = value;
		double scalar = 1;

		// Values of 0 or below skip this loop and the next one.
		while (num > 0 && num < 1) {
			num *= multiplier;
			scalar /= multiplier;
		}

		// Values up to 10 are first rounded up to a whole number at their scale, so the tenths and
		// halves steps never change them. For 0.0123 with multiplier 1000, the scaled 12.3 rounds
		// to 13 and then to 15, giving 0.015.
		if (value <= 10) {
			num = Math.ceil(num);
		}

		// Shift so that the number is below the multiplier
		while (num >= multiplier) {
			num /= multiplier;
			scalar *= multiplier;
		}

		if (num <= 2) {
			// Rounds up to a step that depends on the scaled size: tenths up to 2, halves up to 5,
			// units up to 10, then steps of 5, 10, 50 and 100. For 3456 with useKibi false, the
			// scaled 3.456 becomes 3.5, giving 3500.
			num = Math.ceil(num * 10) / 10;
		} else if (num <= 5) {
			num = Math.ceil(num * 2) / 2;
		} else if (num <= 10) {
			num = Math.ceil(num);
		} else if (num <= 50) {
			num = Math.ceil(num / 5) * 5;
		} else if (num <= 100) {
			num = Math.ceil(num / 10) * 10;
		} else if (num <= 500) {
			num = Math.ceil(num / 50) * 50;
		} else if (num <= 900) {
			num = Math.ceil(num / 100) * 100;
		} else {
			// Above 900 the limit steps up to the next whole power of the multiplier.
			num = multiplier;
		}

		num *= scalar;
		return num;
	}

	@SuppressWarnings({"boxing"})
	public static final String	fill(final int length, final char fill) {
		final StringBuilder result= new StringBuilder(length);
		for (int i= 0; i<length; i++) result.append(fill);
		return result.toString();
	}

	@SuppressWarnings({"boxing"})
	public static @NonNull String format(long idx) {
		synchronized (NUMBER_FORMAT) {
			return NUMBER_FORMAT.format(idx);
		}
	}

	@SuppressWarnings({"boxing"})
	public static @NonNull String formatUngrouped(final long idx) {
		synchronized (NUMBER_FORMAT_NO_GROUPING) {
			return NUMBER_FORMAT_NO_GROUPING.format(idx);
		}
	}

	public static String formatAddress(int address) {
		return formatHex(address, 8, true);
	}

	public static String formatAddress(long address) {
		// 8 digits for addresses that fit in 32 bits, 16 otherwise
		return formatHex(address, (address < 0 || address > 0xffffffffL) ? 16 : 8, true);
	}

	/**
	 * Thumb takes precedence over arm. Thumb bytes are shown as little-endian halfwords: {0x00,
	 * 0xbf} gives "bf00", and four bytes b0 b1 b2 b3 give "b1b0 b3b2". Arm reverses the whole
	 * word. Any other case, including a length the asserts reject when assertions are off, prints
	 * each byte in memory order separated by spaces. The hex digits are lowercase, unlike
	 * formatHex.
	 */
	public static @NonNull String formatOpcode(byte[] opCode, boolean thumb, boolean arm) {
		if (thumb) {
			assert opCode.length == 2 || opCode.length == 4;
			if (opCode.length == 2) {
				return String.format("%02x%02x", opCode[1], opCode[0]); //$NON-NLS-1$
			} else if (opCode.length == 4) {
				return String.format("%02x%02x %02x%02x", opCode[1], opCode[0], opCode[3], opCode[2]); //$NON-NLS-1$
			}
		}

		if (arm) {
			assert opCode.length == 4;
			if (opCode.length == 4) {
				return String.format("%02x%02x%02x%02x", opCode[3], opCode[2], opCode[1], opCode[0]); //$NON-NLS-1$
			}
		}

		final StringBuilder result = new StringBuilder(opCode.length * 3);
		for (byte b : opCode) {
			if (!result.isEmpty()) {
				result.append(' ');
			}
			result.append(String.format("%02x", b)); //$NON-NLS-1$
		}
		return result.toString();
	}

	/**
	 * formatWithPad keeps only the rightmost length digits, so formatHex(0x12345, 4, true) gives
	 * "0x2345". Shorter values are zero-padded on the left.
	 */
	public static String formatHex(int value, int length, boolean prefix) {
		return formatWithPad(prefix ? "0x" : null, Integer.toHexString(value).toUpperCase(), length); //$NON-NLS-1$
	}

	public static String formatHex(long value, int length, boolean prefix) {
		return formatWithPad(prefix ? "0x" : null, Long.toHexString(value).toUpperCase(), length); //$NON-NLS-1$
	}

	/**
	 * Given a percentage between 0 and 100, returns string formatted as a percentage.
	 *
	 * .i.e.: 35.84298475 returns "35.84%"
	 *
	 * @param value The percentage to format.
	 * @param excludeFraction flag, if Fraction digits should be ignored
	 * @return formatted percentage as a string value
	 */
	public static final @NonNull String	formatPercentage(final double value, boolean excludeFraction) {
		// Both infinities are caught before the negative check, so negative infinity also gives
		// the infinity symbol.
		if (Double.isInfinite(value)) {
			return "\u221e"; //$NON-NLS-1$
		} else if (value<0 || Double.isNaN(value)) {
			return "-"; //$NON-NLS-1$
		} else {
			// Values from 99.995 up to, but not including, 100 would round to "100.00", hence the
			// "> 99.99%" branch. Exactly 100 prints "100.00%". excludeFraction bypasses both
			// bounds.
			if (excludeFraction)
				return Integer.toString((int) Math.round(value)) + "%"; //$NON-NLS-1$
			else if (value < 0.01 && value > 0)
				return "< 0.01%"; //$NON-NLS-1$
			else if (value < 100 && value >= 99.995)
				return "> 99.99%"; //$NON-NLS-1$

			synchronized (PRETTY_FORMATTER) {
				return PRETTY_FORMATTER.format(value) + "%"; //$NON-NLS-1$
			}
		}
	}

	/**
	 *
	 * @param longFormat Use long format (e.g. "1 milli") instead of the standard unit symbol (i.e. "1m").
	 */
	@SuppressWarnings({"boxing"})
	public static @NonNull String formatInSiUnits(double value, double precision, boolean longFormat) {
		// The prefix is chosen from the precision, not the value. Value 0.0123456 with precision
		// 0.001 uses MILLI: 12.3456 is formatted with no fractional digits and followed by "m".
		final @NonNull SiPrefix best = SiPrefix.bestFor(precision);
		final @NonNull String num = formatWithPrecision(value / best.factor, precision / best.factor, false);
		return longFormat ? num + ' ' + best.text : num + best.symbol;
	}

	/** Parses a double precision value from a string using the default format.
	 * The default format follows {@link NumberFormat#getInstance()}.
	 *
	 * However, in addition to the default FormatInstance format, this implementation allows the following:
	 * <ul>
	 * <li>Parses time values of format  &lt; days : hours :&gt; minutes :&lt; seconds from the display string</li>;
	 * <li>Interprets negative values before the first digit only. E.g. -1:-10:-20 throws a {@link ParseException}</li>
	 * </ul>
	 *
	 * @param string The string to parse.
	 * @throws ParseException If the string beginning at the start position cannot be parsed.
	 * @see NumberFormat#parse(String)
	 */
	@SuppressWarnings("boxing")
	public static double parseTime(final @NonNull String string) throws ParseException {
		final @NonNull String[] parts = string.split(":"); //$NON-NLS-1$
		if (parts.length > TimeUnits.values().length || string.endsWith(":")) { //$NON-NLS-1$
			// Sanity check - not more than 4 numbers are OK (days, hours, minutes and seconds)
			// string.endsWith(":") check since can't handle this despite String.split yielding only 2 elements with input "1:2:"
			// e.g. ":1:2" is parsed just fine.
			throw new ParseException("Unexpected ':'", string.lastIndexOf(':')); //$NON-NLS-1$
		}

		double result = 0;
		// NumberFormat is not thread-safe, so each thread parses with its own instance.
		final NumberFormat parser = PARSER.get();

		boolean negative = false; // Guard against only first digit being -ve
		for (int idx = parts.length - 1; idx >= 0; idx--) {
			// NumberFormat.parse reads only a leading number from each trimmed part, and an empty
			// part throws ParseException.
			final double value = parser.parse(parts[idx].trim()).doubleValue();
			// Only one part may be negative, and whichever part it is negates the whole result, so
			// "1:-10" gives -70. A second negative part throws.
			if (value < 0) {
				if (negative) {
					throw new ParseException("Unexpected '-'", string.lastIndexOf('-')); //$NON-NLS-1$
				} else {
					negative = true;
				}
			}
			// Parts are aligned to the smallest units, so the last part is always seconds. With
			// two parts, index 0 maps to MINUTE (0 + 4 - 2) and index 1 maps to SECOND. This
			// relies on TimeUnits being declared from largest to smallest.
			result += Math.abs(value) * TimeUnits.values()[idx + TimeUnits.values().length - parts.length].factor;
		}

		return negative ? -result : result;
	}

	/** Parses a double precision value from a string using the default format. The default format follows {@link NumberFormat#getInstance()}.
	 *
	 * @param string The string to parse.
	 * @throws ParseException If the string beginning at the start position cannot be parsed.
	 * @see NumberFormat#parse(String)
	 */
	public static double parse(final @NonNull String string) throws ParseException {
		final NumberFormat parser = PARSER.get();
		return parser.parse(string).doubleValue();
	}

	public static final String formatTime(final double seconds) {
		return formatTime(seconds, 0, true, true, false);
	}

	/**
	 * Estimates the widest formatTime output for a value of this size, counting plural unit names
	 * and the full number of fraction digits.
	 */
	public static final int formatTimeMaxLength(double seconds, double precision, boolean addUnits, boolean longFormat) {
		int sizeEstimate = seconds < 0 ? 1 /*minus*/ : 0;
		seconds = Math.abs(seconds);

		int length = 0;
		long lsec = (long) Math.floor(seconds);

		final @NonNull TimeUnits[] units = TimeUnits.values();
		for (int iUnit = 0; iUnit < units.length - 1; iUnit++) {
			length = maxUnit(lsec, length, units[iUnit], iUnit == 0 ? null : units[iUnit - 1], longFormat, addUnits);
		}

		// Now the least significant part
		final TimeUnits unit = units[units.length - 1];
		// If no larger unit contributes, the real remainder below a minute is measured. Otherwise
		// 60 stands in as the widest seconds value.
		if (length == 0) {
			seconds = seconds % units[units.length - 2].factor;
		} else {
			seconds = units[units.length - 2].factor;
		}

		length +=  formatWithPrecisionMaxLength(seconds / unit.factor, precision / unit.factor);
		if (addUnits) {
			if (longFormat) {
				length += SEPARATOR.length() + unit.textMany.length();
			} else {
				length += unit.symbol.length();
			}
		}
		return sizeEstimate + length;
	}


	/**
	 * Format a time a string.
	 * <ul>
	 * <li>The given <code>time</code> argument would be formatted with units up to days (i.e. "d:h:m:s" style).
	 * <li>The given <code>precision</code> defines the precision (i.e. number of decimal fraction digits) that we be appended to the last time unit (seconds).
	 * </ul>
	 * Note that the given <code>precision</code> can be 0
	 *
	 * @param seconds The time to format (in seconds).
	 * @param precision The precision of the seconds unit.
	 * @param addUnits if true, adds the unit names or symbols to the output string, e.g. "1 hour 2 minutes 5 seconds" or "1h2m5s". If false,
	 *         numbers separated by ':' are returned.
	 * @param longFormat Use long format (e.g. "1 hour") instead of the standard unit symbol (i.e. "1h").
	 * @param pad Use zero padding.
	 * @return Formatted string.
	 */
	public static final @NonNull String	formatTime(double seconds, double precision, boolean addUnits, boolean longFormat, boolean pad) {
		final String sign = seconds < 0 ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$

		seconds = Math.abs(seconds);

		final StringBuilder builder= new StringBuilder();
		long lsec = (long) Math.floor(seconds);

		final TimeUnits[] units = TimeUnits.values();
		// The fraction is split off so whole units can be counted with long division in portion.
		// It is added back to the leftover seconds afterwards.
		seconds = seconds - lsec;

		for (int iUnit = 0; iUnit < units.length - 1; iUnit++) {
			lsec = portion(lsec, builder, units[iUnit], longFormat, addUnits);
		}

		seconds = seconds + lsec;

		// Now the least significant part
		final TimeUnits unit = units[units.length - 1];

		final String secondsString = formatWithPrecision(seconds / unit.factor, precision / unit.factor, pad);
		// With units, a zero seconds part is dropped once a larger unit was printed, so 3600 gives
		// "1h" rather than "1h0s". Without units it is always kept, giving "1:0:0".
		if (!addUnits || builder.length() == 0 || !secondsString.equals("0")) { //$NON-NLS-1$
			if (addUnits && longFormat && builder.length() > 0) {
				builder.append(' ');
			}

			builder.append(secondsString);

			if (addUnits) {
				if (longFormat) {
					builder.append(' ');
					// Singular is used only when the seconds text is exactly "1", so "1.0" takes
					// the plural.
					builder.append(secondsString.equals("1") ? unit.textOne : unit.textMany); //$NON-NLS-1$
				} else {
					builder.append(unit.symbol);
				}
			}
		}

		return sign + builder.toString();
	}

	/**
	 * Length is the exact digit count after the prefix, and a null prefix adds nothing. Longer
	 * values lose their leading characters.
	 */
	public static String formatWithPad(final String prefix, String value, int length) {
		final StringBuilder sb = new StringBuilder(prefix == null ? length : prefix.length() + length);
		if (prefix != null) {
			sb.append(prefix);
		}
		final int valueLength = value.length();
		if (valueLength < length) {
			// Add left hand side padding
			for (int i = valueLength; i < length; i++) {
				sb.append('0');
			}
		} else if (valueLength > length) {
			value = value.substring(valueLength - length);
		}

		sb.append(value);

		return sb.toString();
	}

	/**
	 * Thresholds are powers of 1024, and negative counts give "B".
	 */
	public static String getByteUnits(long idx) {
		if (idx < KIBI) {
			return "B"; //$NON-NLS-1$
		} else if (idx < MEBI) {
			return "KB"; //$NON-NLS-1$
		} else if (idx < GIBI) {
			return "MB"; //$NON-NLS-1$
		} else if (idx < TEBI) {
			return "GB"; //$NON-NLS-1$
		}
		return "TB"; //$NON-NLS-1$
	}

	public static String getByteValueInSignificantDigits(long idx) {
		if (idx < 0) {
			return "-"; //$NON-NLS-1$
		} else if (idx < KIBI) {
			return Long.toString(idx);
		} else {
			long granularity;

			if (idx < MEBI) {
				granularity = KIBI;
			} else if (idx < GIBI) {
				granularity = MEBI;
			} else if (idx < TEBI) {
				granularity = GIBI;
			} else {
				granularity = TEBI;
			}

			// Round to two fractional digits
			String result = Double.toString(Math.round((double) idx / granularity * 100.0) / 100.0);

			int dotIdx = result.indexOf('.');
			if (dotIdx != -1) {
				final int requiredFractionalDigits = 2;
				int pad = requiredFractionalDigits - (result.length() - 1 - dotIdx);
				if (pad > 0) {
					result += fill(pad, '0');
				}
			}

			return result;
		}
	}

	/**
	 * Given a string that stores an integer value, return the parsed value. Empty strings or non-numeric strings
	 * will return the defaultValue.
	 */
	public static int getLocalizedInteger(String buffer, int defValue) {
		try {
			// Any failure yields defValue. intValue drops the fraction, so "12.7" gives 12 in a
			// locale using '.'.
			synchronized (NUMBER_FORMAT) {
				return NUMBER_FORMAT.parse(strip(buffer)).intValue();
			}
		} catch (Exception e) {
			// Ignore, use default
		}

		return defValue;
	}

	public static final @NonNull String	prettyFormat(double value) {
		if (value<0 || Double.isNaN(value)) {
			return "-"; //$NON-NLS-1$
		} else {
			synchronized (PRETTY_FORMATTER) {
				return adjustForLessThanVisiblePrecision(PRETTY_FORMATTER.format(value), value);
			}
		}
	}

	public static @NonNull String	prettyFormat(final double value, final int digits, final boolean truncateLastDigit) {
		if (value<0 || Double.isNaN(value)) {
			return "-"; //$NON-NLS-1$
		} else {
			return adjustForLessThanVisiblePrecision(format(value, digits, truncateLastDigit), value);
		}
	}

	public static @NonNull String	prettyFormatUngrouped(final double value, final int digits, final boolean truncateLastDigit) {
		if (value<0 || Double.isNaN(value)) {
			return "-"; //$NON-NLS-1$
		} else {
			return adjustForLessThanVisiblePrecision(format(value, digits, truncateLastDigit, false), value);
		}
	}

	public static int formatWithPrecisionMaxLength(double value, double precision) {
		// Minimum equals maximum here, so the estimate always counts every fraction digit.
		final int maxFractionalDigits = Math.max(0, -getExponent10(precision));
		final int minFractionalDigits = maxFractionalDigits;
		return getFormatter( minFractionalDigits, maxFractionalDigits).format(value).length();
	}

	@SuppressWarnings({"boxing"})
	public static @NonNull String formatWithPrecision(double value, double precision, boolean pad) {
		// The digit count comes from the precision's exponent. A precision of 0.05 gives 2 digits,
		// and any precision of 1 or more gives 0. A precision of 0 maps to DOUBLE_MIN_EXPONENT_10
		// - 1, so 309 digits are requested. Pad forces trailing zeros up to that count.
		final int maxFractionalDigits = Math.max(0, -getExponent10(precision));
		final int minFractionalDigits = pad ? maxFractionalDigits : 0;
		return getFormatter(minFractionalDigits, maxFractionalDigits).format(value);
	}

	/** Formats the given <code>value</code>.
	 *
	 * @param value The value to format.
	 * @param digits The number of fractional digits to keep.
	 * @param tryToRoundTrailingDigit Flag, if we should try to round the last decimal digit within the <code>digits</code> limit. E.g. format(3.44, 1, true) returns 3.4; format(3.45, 1, true) returns 3.5
	 * @return Formatted value.
	 */
	public static @NonNull String format(double value, final int digits, final boolean tryToRoundTrailingDigit) {
		return format(value, digits, tryToRoundTrailingDigit, true);
	}

	public static @NonNull String format(double value, final int digits, final boolean tryToRoundTrailingDigit, final boolean useGroupingIfAvailable) {
		if (tryToRoundTrailingDigit) {
			// Negative digits are treated as 0. Half a unit one place beyond is added toward the
			// value's sign before NUMBER_FORMAT truncates, so 3.45 with 1 digit becomes 3.5.
			final int digitsBeyond = 1 + Math.max(digits, 0);
			final double rounding = Math.pow(10d, digitsBeyond);
			// Add a rounding increment within the required precision (e.g. +0.05)
			final double increment= 5 * Math.signum(value) / rounding;
			value += increment;
		}

		String result;
		synchronized (NUMBER_FORMAT) {
			result = NUMBER_FORMAT.format(value);
		}

		if (!useGroupingIfAvailable) {
			synchronized (NUMBER_FORMAT_NO_GROUPING) {
				result = NUMBER_FORMAT_NO_GROUPING.format(value);
			}
		}

		final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		int  separatorIndex= result.indexOf(decimalSeparator);

		if (separatorIndex != -1 ) {
			if (digits <= 0) {
				// Trim the decimal separator
				return result.substring(0, separatorIndex);
			}

			// Characters past the requested digits are cut, so "3.456" with 2 digits becomes
			// "3.45".
			if (result.length() > separatorIndex + digits) {
				// Truncate the digits
				return result.substring(0, separatorIndex + digits + 1);
			}
		} else {
			if (digits <= 0) {
				return result;
			} else {
				// Add a separator
				separatorIndex= result.length();
				result += decimalSeparator;
			}
		}
		// Zeros are appended up to the requested digits, so "3.5" with 3 digits becomes "3.500".
		// This also supplies any digits beyond the 13 that NUMBER_FORMAT keeps.
		final int digitsBySeparator = digits + 1 /* dec separator */;
		final int usedDigits = result.length() - separatorIndex;
		final int pad = digitsBySeparator - usedDigits;
		final byte[] filler = new byte[pad];
		Arrays.fill(filler, (byte) '0');
		return result.concat(new String(filler, StandardCharsets.US_ASCII));
	}

	public static final int getExponent10(double value) {
		// Set the value positive
		value = Math.abs(value);
		// Deal with 0, Infinity and NaN which have no defined exponent
		if (value == 0) {
			// Mimic Math.getExponent
			return DOUBLE_MIN_EXPONENT_10 - 1;
		} else if (!Double.isFinite(value)) {
			// Mimic Math.getExponent
			return DOUBLE_MAX_EXPONENT_10 + 1;
		}

		final double exponent10DecimalPlaces = Math.log10(value);
		final double exponent10WholeNumber = Math.floor(exponent10DecimalPlaces);
		// Math.log10 may be off by an ulp near a power of ten. When 10 raised to the floored
		// result exceeds the value, the exponent is lowered by one. For 1000 the result is 3, and
		// for 0.05 it is -2.
		if (Math.pow(10, exponent10WholeNumber) > value) {
			return (int) exponent10WholeNumber - 1;
		} else {
			return (int) exponent10WholeNumber;
		}
	}

	public static final @NonNull String	prettyFormat(int value) {
		if (value<0) {
			return "-"; //$NON-NLS-1$
		} else {
			return format(value);
		}
	}

	public static final @NonNull String	prettyFormat(long value) {
		if (value<0) {
			return "-"; //$NON-NLS-1$
		} else {
			return format(value);
		}
	}

	public static final @NonNull String	prettyFormatUngrouped(long value) {
		if (value<0) {
			return "-"; //$NON-NLS-1$
		} else {
			return formatUngrouped(value);
		}
	}

	public static @NonNull String trimTrailingZerosAfterDecimal(@NonNull String numberString, boolean useDecimalSeparator) {
		numberString = numberString.trim();
		final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		// When useDecimalSeparator is false, '.' is used whatever the locale.
		final int  separatorIndex= numberString.indexOf(useDecimalSeparator ? decimalSeparator : '.');
		if (separatorIndex != -1) {
			int lastNoneZeroChar = numberString.length() - 1;
			// The separator is never '0', so the scan stops at it at the latest. "1.200" gives
			// "1.2".
			while (numberString.charAt(lastNoneZeroChar) == '0') {
				lastNoneZeroChar--;
			}
			// If separatorIndex == lastNoneZeroChar then all these were trailing 0's e.g. 1.000
			// so we don't only remove the numbers, we also remove the decimal separator itself.
			if (separatorIndex != lastNoneZeroChar) {
				// Not the decimal separator (i.e. the string is like 1.200 and not just 1.0000)
				lastNoneZeroChar++;
			}

			return numberString.substring(0, lastNoneZeroChar);
		}

		return numberString;
	}

	public static final @NonNull String truncateFormat(double value) {
		if (value < 0 || Double.isNaN(value)) {
			return "-"; //$NON-NLS-1$
		} else {
			synchronized (TRUNCATE_FORMATTER) {
				return adjustForLessThanVisiblePrecision(TRUNCATE_FORMATTER.format(value), value);
			}
		}
	}

	/**
	 * A nonzero value whose text is only zeros is shown as a bound on the smallest visible step.
	 * With a '.' separator, PRETTY_FORMATTER turns 0.004 into "< 0.01", and truncateFormat(0.001)
	 * turns "0" into "< 1". An exact zero is returned unchanged.
	 */
	private static final @NonNull String adjustForLessThanVisiblePrecision(@NonNull String formatted, double origValue) {
		// Handle the tricky situation of a value being very small, but still a positive number
		if (origValue == 0) {
			return formatted;
		}

		for (int i=0;i<formatted.length();i++) {
			final char c = formatted.charAt(i);
			if (c != '0' && c != '.') {
				return formatted;
			}
		}
		// The value only contains instances of 0 or .
		return "< " + formatted.substring(0, formatted.length() - 1) + '1';  //$NON-NLS-1$
	}

	@SuppressWarnings("boxing")
	private static final int maxUnit(long seconds, int length, @NonNull TimeUnits unit, @Nullable TimeUnits unitPrev, boolean longFormat, boolean addUnits) {
		if (seconds >= unit.factor) {
			// The first unit printed is sized from its actual count. Every later unit is sized by
			// its widest possible count, such as 24 for hours after days or 60 for minutes after
			// hours.
			final long maxNumber = unitPrev == null || length == 0 ? seconds / unit.factor : unitPrev.factor / unit.factor;
			length += Long.toString(maxNumber).length();
			if (addUnits) {
				if (longFormat) {
					// A separator is counted on both sides of the name, so " hours " adds 7.
					length += SEPARATOR.length() + unit.textMany.length() + SEPARATOR.length(); // Note the separator at start and end
				} else {
					length += unit.symbol.length();
				}
			} else {
				length += 1;// for ':'
			}
		}
		return length;
	}

	@SuppressWarnings("boxing")
	private static final long	portion(long seconds, final StringBuilder builder, @NonNull TimeUnits unit, boolean longFormat, boolean addUnits) {
		if (seconds >= unit.factor) {
			final boolean appendLeadingSeparator = addUnits && longFormat && builder.length() > 0;
			if (appendLeadingSeparator) {
				// This is a "long" format string and there will be multiple portions (e.g. 1 hour 22 minutes) so add a separator
				builder.append(SEPARATOR);
			}

			final long amt = seconds / unit.factor;
			builder.append(amt);

			if (addUnits) {
				if (longFormat) {
					builder.append(SEPARATOR);
					builder.append(amt == 1 ? unit.textOne : unit.textMany);
				} else {
					builder.append(unit.symbol);
				}
			} else {
				builder.append(':');
			}
			// Returns the remainder below this unit for the next, smaller unit.
			seconds = seconds % (long) unit.factor;
		} else {
			// In colon form, a unit with a zero count still writes "0:" once a larger unit was
			// written, keeping positions fixed: 86405 gives "1:0:0:5".
			if (!addUnits && builder.length() > 0) {
				builder.append("0:");
			}
		}
		return seconds;
	}
}
