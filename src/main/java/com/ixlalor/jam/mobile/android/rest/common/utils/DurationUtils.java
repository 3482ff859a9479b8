package com.ixlalor.jam.mobile.android.rest.common.utils;

/**
 * A library for manipulating durations in ISO 8601 format.<br>
 * Limitation: only duration without negativ value are handled (starting with '-')
 */
public final class DurationUtils {

    public static final long SECOND = 1000;

    public static final long MINUTE = SECOND * 60;

    public static final long HOUR = MINUTE * 60;

    public static final long DAY = HOUR * 24;

    public static final long WEEK = DAY * 7;

    /**
     * Fixed approximations: a month is counted as 30 days and a year as 365 days.
     */
    public static final long MONTH = DAY * 30;

    public static final long YEAR = DAY * 365;

    /**
     * Returns the duration in millisecond of a time specified in ISO8601 Format.
     * <p>
     * The format is: dur-hour = [n]("H") / dur-minute = [n]("M") / dur-second = [n]("S")<br>
     * For year/month/day, the format should be preceded by 'P' : dur-year = [n]("Y") / dur-month
     * = [n]("M") / dur-day = [n]("D"), and the time format by 'T': dur-time = "T" (dur-hour /
     * dur-minute / dur-second)
     * 
     * @param isoTime The time in ISO8601 format: "P[n ]Y[n ]M[n ]W[n ]DT[n ]H[n ]M[n ]S"
     * @return The time in millisecond.
     */
    public static long getDurationFromISO8601(final String isoTime) {
        // Each number/letter pair is converted to milliseconds and summed. For example,
        // "P1DT2H30M" gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms. Input not starting
        // with 'P' gives 0, and an empty string throws.
        long durationMilli = 0;

        boolean isValid = isoTime.charAt(0) == 'P';

        if (isValid) {
            // Designators are searched in this order, so components must appear in ISO order. 'M'
            // is listed twice: first for months, then for minutes.
            char[] block = { 'Y', 'M', 'W', 'D', 'H', 'M', 'S' };

            int lastIndex = 1;
            int marker = 0;
            int index = -1;
            final int indexTime = isoTime.indexOf('T');

            while (lastIndex < isoTime.length() && marker < block.length) {
                while (index < 0 && marker < block.length) {
                    index = isoTime.indexOf(block[marker], lastIndex);
                    // Years, months, weeks and days stand before the time part: the 'M' of the
                    // minutes is not a month.
                    if (marker < 4 && indexTime > 0 && index > indexTime) {
                        index = -1;
                    }
                    marker++;
                }

                if (index >= 0) {
                    // A designator after 'T' belongs to the time part, which is what makes 'M'
                    // mean minutes.
                    boolean isTime = indexTime > 0 && index > indexTime;

                    // T found between 2 marks: it is inside the time part
                    if (isTime) {
                        // Jump the beginning of the block
                        lastIndex = Math.max(lastIndex, indexTime + 1);
                    }

                    final String strValue = isoTime.substring(lastIndex, index);
                    final char intervalId = isoTime.charAt(index);

                    durationMilli += getValueMillis(strValue, intervalId, isTime);
                }

                lastIndex = index + 1;
                index = -1;
            }
        }
        return durationMilli;
    }

    private static long getValueMillis(final String strValue, final char id, boolean isTime) {
        double value = 0;

        // Fractions are accepted with ',' or '.'. For example, "PT1,5H" gives 1.5 × 3,600,000 =
        // 5,400,000 ms. An unparseable number counts as 0.
        try {
            // In case of floating point, with ',' separator
            value = Double.parseDouble(strValue.replaceAll(",", "."));
        } catch (NumberFormatException ex) {
            // Keep a 0 value
        }

        switch (id) {
        case 'Y':
            // years
            return (long) (YEAR * value);
        case 'M':
            // months, or minutes in the time part
            if (isTime) {
                return (long) (MINUTE * value);
            } else {
                return (long) (MONTH * value);
            }
        case 'W':
            // weeks
            return (long) (WEEK * value);
        case 'D':
            // days
            return (long) (DAY * value);
        case 'H':
            // hours
            return (long) (HOUR * value);
        case 'S':
            // seconds
            return (long) (SECOND * value);
        }

        return 0;
    }

    private DurationUtils() {
        super();
    }

}
