/*
 * Schedules a native wall-clock callback for one SMIL-style time string and keeps re-arming it for
 * each later occurrence. getDiffMillis parses the string into a target instant relative to a given
 * "now", and for repeating rules it asks getAvailableDateTimeByRecurrenceRule to pick the next
 * occurrence. That method uses plusDateTime to add whole periods to the start. postDelayRunnable
 * turns the result into a delayed post on the handler. The posted runnable calls the native hook
 * and then calls postDelayRunnable again, so each firing schedules the next one. mBaseTime is the
 * shared state that carries the previous target forward between firings.
 */
package com.sollario.smilplayer.wallclock;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class WallClock {
    private static final String TAG = WallClock.class.getSimpleName();

    /**
     * Handler that receives the delayed fire posts; WallClockMgr passes the handler of its own
     * looper thread, so the runnable and every reschedule run on that thread.
     */
    private final Handler mHandler;
    private final String mTimeStr;

    /**
     * Reference instant for the next computation; it is advanced by each computed diff, so after a
     * firing the next search starts from the previous target instead of the clock reading.
     */
    private long mBaseTime;
    /**
     * Self-rescheduling runnable: after each firing it calls postDelayRunnable again, and the
     * chain ends the first time postDelayRunnable declines to post.
     */
    private Runnable mFireRunnable = new Runnable() {
        @Override
        public void run() {
            onFire();
            postDelayRunnable();
        }
    };

    /**
     * Only stores state; nothing is scheduled until the caller invokes postDelayRunnable, as
     * WallClockMgr.addTimeStr does right after construction.
     */
    WallClock(Handler handler, String timeStr, long baseTime) {
        mHandler = handler;
        mTimeStr = timeStr;
        mBaseTime = baseTime;
        Log.d(TAG, "[" + mTimeStr + "] Add wallclock");
    }

    String getTimeStr() {
        return mTimeStr;
    }

    private void onFire(){
        Log.d(TAG, "[" + mTimeStr + "]" +" onFire");
        // Passes the string exactly as given, including any repeat prefix or "+1s" suffix.
        QbicSmilUtils.nativeOnWallclock(mTimeStr);
    }

    /**
     * Computes the delay from mBaseTime rather than from the current clock, moves mBaseTime to the
     * found target, and posts mFireRunnable only when the target lies after the base.
     */
    void postDelayRunnable() {
        long now = mBaseTime;
        if (!TextUtils.isEmpty(mTimeStr)) {
            // Sentinel: if parsing throws, this stays negative, mBaseTime is left unchanged and
            // the failure branch logs without posting.
            long diffMillis = Long.MIN_VALUE;
            try {
                diffMillis = getDiffMillis(now, mTimeStr, true);
                // Updated before the sign check, and it includes the extra 1000 ms of a "+1s"
                // string, so the next search starts just past the previous target.
                mBaseTime += diffMillis;
            } catch (NumberFormatException e) {
                Log.e(TAG, "[" + mTimeStr + "] postDelayRunnable, NumberFormatException for " + mTimeStr + " isAfter:true", e);
            }
            if (diffMillis > 0) {
                long now2 = System.currentTimeMillis();
                // compensate for the time passed since the base time, then fire with a 50ms margin
                diffMillis += now - now2;
                // Example: a diff of 60000 with 200 ms already elapsed since the base becomes
                // 59800, which is posted as 59850; a target that has already passed is posted
                // after 1 ms.
                mHandler.postDelayed(mFireRunnable, diffMillis <= 0 ? 1 : diffMillis + 50);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar cNow = Calendar.getInstance();
                cNow.setTimeInMillis(now);
                Calendar cNow2 = Calendar.getInstance();
                cNow2.setTimeInMillis(now2);
                Log.d(TAG, "[" + mTimeStr + "] postDelayRunnable succ as " +
                        diffMillis + "+50 base on [" + df.format(cNow.getTime()) + "][" + df.format(cNow2.getTime()) + "]");
            } else {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar cNow = Calendar.getInstance();
                cNow.setTimeInMillis(now);
                Log.d(TAG, "[" + mTimeStr + "] postDelayRunnable fail as " +
                        diffMillis + " base on " + df.format(cNow.getTime()));
            }
        } else {
            Log.e(TAG, "postDelayRunnable, empty time str");
        }
    }

    /**
     * withOffsetParsed keeps the offset written in the string as the DateTime's zone, so later day
     * arithmetic and day-of-week checks run in that offset rather than in the device zone.
     */
    private static final DateTimeFormatter DATETIME_OFFSET_FORMATTER =
            ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    /**
     * Maps a weekday token to an ISO day of week (1 = Monday … 7 = Sunday), with the sign giving
     * the direction of the search; both letter cases are accepted.
     */
    private static Map<String, Integer> sWeekdayShiftMap = new HashMap<>(14);
    static {
        sWeekdayShiftMap.put("-w1", -1);
        sWeekdayShiftMap.put("-W1", -1);
        sWeekdayShiftMap.put("-w2", -2);
        sWeekdayShiftMap.put("-W2", -2);
        sWeekdayShiftMap.put("-w3", -3);
        sWeekdayShiftMap.put("-W3", -3);
        sWeekdayShiftMap.put("-w4", -4);
        sWeekdayShiftMap.put("-W4", -4);
        sWeekdayShiftMap.put("-w5", -5);
        sWeekdayShiftMap.put("-W5", -5);
        sWeekdayShiftMap.put("-w6", -6);
        sWeekdayShiftMap.put("-W6", -6);
        sWeekdayShiftMap.put("-w7", -7);
        sWeekdayShiftMap.put("-W7", -7);
        sWeekdayShiftMap.put("+w1", 1);
        sWeekdayShiftMap.put("+W1", 1);
        sWeekdayShiftMap.put("+w2", 2);
        sWeekdayShiftMap.put("+W2", 2);
        sWeekdayShiftMap.put("+w3", 3);
        sWeekdayShiftMap.put("+W3", 3);
        sWeekdayShiftMap.put("+w4", 4);
        sWeekdayShiftMap.put("+W4", 4);
        sWeekdayShiftMap.put("+w5", 5);
        sWeekdayShiftMap.put("+W5", 5);
        sWeekdayShiftMap.put("+w6", 6);
        sWeekdayShiftMap.put("+W6", 6);
        sWeekdayShiftMap.put("+w7", 7);
        sWeekdayShiftMap.put("+W7", 7);
    }
    /**
     * Returns the milliseconds from now to the matched time for a plain ISO date-time, a
     * "yyyy-MM-ddZ" date, a bare time of day, or a "R[n]/start/period" repeat, optionally with a
     * weekday token and a "+1s" suffix; it throws NumberFormatException when nothing parses or the
     * repeat search fails.
     */
    public static long getDiffMillis(long now, String timeStr, boolean isAfterNow) throws NumberFormatException {
        if (TextUtils.isEmpty(timeStr)) {
            Log.e(TAG, "Empty time str for resetAlarm");
            throw new NumberFormatException();
        }
        boolean isShift1sec = false;
        String noShiftTimeStr = timeStr;
        // The suffix is stripped before parsing, and 1000 ms are added to the final result.
        if (timeStr.endsWith("+1s")) {
            noShiftTimeStr = timeStr.substring(0, timeStr.length() - 3);
            isShift1sec = true;
        }
        String[] timeStrs = noShiftTimeStr.split("/");
        // A repeat needs three slash-separated parts, an R first and a period beginning with P;
        // any other string with slashes is parsed whole as the base time.
        boolean isRepeat = (noShiftTimeStr.toUpperCase(Locale.US).startsWith("R") &&
                timeStrs != null &&
                3 == timeStrs.length &&
                timeStrs[2].toUpperCase(Locale.US).startsWith("P"));
        String baseTimeStr = isRepeat ? timeStrs[1] : noShiftTimeStr;
        int repeatCnt = 0;
        if (isRepeat) {
            // "R" alone means unlimited; "R5" gives 5; a non-numeric count throws from parseInt
            // straight to the caller.
            if (timeStrs[0].length() > 1) {
                repeatCnt = Integer.parseInt(timeStrs[0].substring(1));
            } else {
                repeatCnt = Integer.MAX_VALUE;
            }
        }
        String repeatDurStr = "";
        if (isRepeat) {
            repeatDurStr = timeStrs[2].toUpperCase(Locale.US);
        }
        int weekdayShift = 0;
        Set<String> weekdayShiftStrs = sWeekdayShiftMap.keySet();
        for (String weekdayShiftStr : weekdayShiftStrs) { // find string and shift value for weekday
            if (baseTimeStr.contains(weekdayShiftStr)) {
                // The leading sign is escaped for the regex; for example "<date>-w2T10:00" splits
                // into "<date>" and "T10:00", which are rejoined without the token and give a
                // shift of -2.
                String[] strs = baseTimeStr.split("\\" + weekdayShiftStr);
                if (strs == null || strs.length < 1) {
                    Log.e(TAG, "[" + timeStr + "] Separate strs incorrect " + strs);
                    throw new NumberFormatException();
                }
                baseTimeStr = "" + strs[0];
                // Only the first two pieces are rejoined, so text after a second occurrence of the
                // same token is dropped.
                if (strs.length > 1) baseTimeStr += strs[1]; // keep the part after the weekday shift
                weekdayShift = sWeekdayShiftMap.get(weekdayShiftStr);
                break;
            }
        }
        DateTime dateTime = null;
        try { // case 1 - ISO format
            Log.d(TAG, "[" + timeStr + "] getDiffMillis, Start to parse " + baseTimeStr);
            dateTime = DATETIME_OFFSET_FORMATTER.parseDateTime(baseTimeStr);
            Log.d(TAG, "[" + timeStr + "] getDiffMillis, End to parse " + baseTimeStr);
        } catch (Exception e) {
            Log.e(TAG, "[" + timeStr + "] getDiffMillis, Fail to parse " + baseTimeStr, e);
        }
        // An 11-character string such as "yyyy-MM-ddZ" that the ISO parser rejected is read as
        // midnight UTC of that date.
        if (dateTime == null && baseTimeStr.contains("-") && 11 == baseTimeStr.length() && baseTimeStr.endsWith("Z")) {
            String tmpBaseTimeStr = baseTimeStr.substring(0, baseTimeStr.length() - 1) + "T00:00:00.000+00:00";
            try { // case 5 - yyyy-MM-dd<Z>
                dateTime = DATETIME_OFFSET_FORMATTER.parseDateTime(tmpBaseTimeStr);
            } catch (Exception e) {

            }
        }
        // The do-while always moves at least one day: "+w1" on a Monday lands on the next Monday 7
        // days later, and "-w5" on a Wednesday steps back 5 days to the previous Friday. This runs
        // before case 2, so it applies only to dates parsed by case 1 or case 5.
        if (dateTime != null && weekdayShift != 0) { // consider the weekday shift because of "-w2" format in case 1
            do {
                if (weekdayShift > 0) {
                    dateTime = dateTime.plusDays(1);
                } else {
                    dateTime = dateTime.minusDays(1);
                }
            } while (Math.abs(weekdayShift) != dateTime.getDayOfWeek());
        }
        // A time of day gets the date of now in the device's default zone; for example, with now
        // at 14:00 the string "08:30" becomes today 08:30.
        if (dateTime == null && baseTimeStr.contains(":")) { // case 2 - absolute time
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            String tmpBaseTimeStr = String.format(Locale.US, "%04d-%02d-%02dT%s",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    baseTimeStr);
            try {
                dateTime = DATETIME_OFFSET_FORMATTER.parseDateTime(tmpBaseTimeStr);
                if (dateTime.getMillis() > now) { // case 3 - future absolute time
                    // This keeps the candidate at or before now, so the daily recurrence search
                    // below always looks forward from the most recent occurrence.
                    dateTime = dateTime.minusDays(1);
                }
                if (!isRepeat) { // case 4 - a plain time of day repeats daily
                    isRepeat = true;
                    repeatCnt = Integer.MAX_VALUE;
                    repeatDurStr = "P1D";
                }
            } catch (Exception e) {

            }
        }
        if (null == dateTime) {
            Log.e(TAG, "[" + timeStr + "] getDiffMillis, Fail to parsing " + timeStr);
            throw new NumberFormatException();
        }
        String debugStr = "[" + timeStr + "] getDiffMillis, [" + baseTimeStr + "]";
        debugStr += " [" + (dateTime == null ? "FAIL" : dateTime) + "]";
        if (isRepeat) {
            debugStr += " R" + (Integer.MAX_VALUE == repeatCnt ? "" : repeatCnt) + " " + repeatDurStr;
        }
        Log.d(TAG, debugStr);

        long diffMillis = dateTime.getMillis() - now;
        // Non-repeating times are left as they are, even when in the past. A repeat whose matched
        // time is now (the base after a firing) searches on for its next occurrence.
        if (isRepeat && diffMillis <= 0) { // find next available datetime for recurrence rule
            // Reached for every bare time of day, because case 2 leaves the candidate at or before
            // now, and for any repeat whose start is not after now.
            dateTime = getAvailableDateTimeByRecurrenceRule(timeStr, now, dateTime, repeatCnt,
                    repeatDurStr, isAfterNow, isShift1sec);
            if (null == dateTime) {
                Log.d(TAG, "[" + timeStr + "] getDiffMillis, Fail to find recurrence dateTime");
                throw new NumberFormatException();
            }
        }

        // Calculate the diff time for REPEAT or NON-REPEAT
        diffMillis = dateTime.getMillis() - now;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cNow = Calendar.getInstance();
        cNow.setTimeInMillis(dateTime.getMillis());
        Log.d(TAG, "[" + timeStr + "] getDiffMillis, found " + df.format(cNow.getTime()) + " return " + diffMillis + " base " + now);
        // For a non-repeating time in the past this is negative, or at most 1000 with the "+1s"
        // suffix; postDelayRunnable skips non-positive results.
        return (isShift1sec ? 1000 : 0) + diffMillis;
    }


    /**
     * Parses an ISO-8601 style period "PnYnMnWnDTnHnMnS" and returns the first
     * start-plus-k-periods occurrence after now (isAfterNow) or the latest one before it; it
     * returns null on a malformed, negative or zero period or on overflow.
     */
    private static DateTime getAvailableDateTimeByRecurrenceRule(String timeStr,
                                               long now, DateTime dateTime, int maxRepeatCnt,
                                               String repeatDurStr, boolean isAfterNow, boolean isShift1sec) {
        try {
            // Splitting on T separates the date part from the time part; "P1DT2H" gives "P1D" and
            // "2H", so an M before T means months and an M after it means minutes.
            String[] strs = repeatDurStr.split("T");
            int yearPlus = 0, monthPlus = 0, weekPlus = 0, dayPlus = 0;
            String pStr = (strs[0].length() > 0) ? strs[0].substring(1) : "";
            // Fields are peeled off in the fixed order Y, M, W, D, each split keeping only the
            // text after the unit; a unit out of order fails in parseInt and ends in the catch
            // below.
            if (pStr.contains("Y")) {
                String[] pStrs = pStr.split("Y");
                pStr = pStrs.length > 1 ? pStrs[1] : "";
                yearPlus = Integer.parseInt(pStrs[0]);
            }
            if (pStr.contains("M")) {
                String[] pStrs = pStr.split("M");
                pStr = pStrs.length > 1 ? pStrs[1] : "";
                monthPlus = Integer.parseInt(pStrs[0]);
            }
            if (pStr.contains("W")) {
                String[] pStrs = pStr.split("W");
                pStr = pStrs.length > 1 ? pStrs[1] : "";
                weekPlus = Integer.parseInt(pStrs[0]);
            }
            if (pStr.contains("D")) {
                dayPlus = Integer.parseInt(pStr.split("D")[0]);
            }

            int hourPlus = 0, minutePlus = 0, secondPlus = 0;
            String tStr = strs.length > 1 ? strs[1] : "";
            if (tStr.contains("H")) {
                String[] tStrs = tStr.split("H");
                tStr = tStrs.length > 1 ? tStrs[1] : "";
                hourPlus = Integer.parseInt(tStrs[0]);
            }
            if (tStr.contains("M")) {
                String[] tStrs = tStr.split("M");
                tStr = tStrs.length > 1 ? tStrs[1] : "";
                minutePlus = Integer.parseInt(tStrs[0]);
            }
            if (tStr.contains("S")) {
                secondPlus = Integer.parseInt(tStr.split("S")[0]);
            }

            // This estimate over-counts months (as 31 days) and years (as 366 days), so the jump
            // computed from it tends to land short of now rather than past it. For example, P1M
            // gives 2678400 s.
            long roughUpdateSeconds = secondPlus + 60L * (minutePlus + 60L * (hourPlus + 24L * (dayPlus + 7L * weekPlus + 31L * monthPlus + 366L * yearPlus)));

            // A period such as "P" or "PT0S" gives zero seconds and is rejected here instead of
            // looping without moving forward.
            if (yearPlus < 0 || monthPlus < 0 || weekPlus < 0 || dayPlus < 0 || hourPlus < 0 || minutePlus < 0 || secondPlus < 0 || roughUpdateSeconds <= 0) {
                Log.e(TAG, "[" + timeStr + "] Parsing repeatDurStr negative or empty value " +  repeatDurStr);
                return null;
            }

            // start a few periods before "now" and step forward until the first matching time
            DateTime time = dateTime;
            // Example for PT30M (1800 s) with now 10000 s after the start: countL is 5, so count
            // starts at 3 and the loop tries 4 (7200 s, in the past), then 5 (9000 s, in the
            // past), then returns 6 (10800 s).
            long countL = (now - dateTime.getMillis()) / 1000 / roughUpdateSeconds;
            countL = Math.min(Integer.MAX_VALUE, countL);
            // minus 2 because the period length is only a rough estimate
            int count = countL > 2 ? ((int)countL - 2) : 0;
            // Pre-increment means the first candidate is one past the starting count; the loop
            // ends only when count overflows to a negative value.
            while (++count >= 0) {
                if (count > maxRepeatCnt) {
                    // Once the limit is hit, that last allowed occurrence is returned even if it
                    // is not after now, which lets getDiffMillis produce a past time and end a
                    // finite repeat.
                    count = maxRepeatCnt; // compromise to allow repeat for n times
                }
                time = plusDateTime(dateTime, count, yearPlus, monthPlus, weekPlus, dayPlus, hourPlus, minutePlus, secondPlus);
                // A null time from plusDateTime does not continue: with isAfterNow it is returned
                // as null, and otherwise dereferencing it lands in the catch.
                if (count != maxRepeatCnt && time != null && (time.getMillis() + (isShift1sec ? 1000 : 0)) <= now) {
                    continue;
                }
                if (isAfterNow ||
                        ((time.getMillis() + (isShift1sec ? 1000 : 0)) < now)) { // for request to return time after now
                    return time;
                }
                // Only when the earliest time not at or before now was found and the caller wants
                // the one before it; the previous period is recomputed from the start.
                if (count > 0) {
                    return plusDateTime(dateTime, count - 1, yearPlus, monthPlus, weekPlus, dayPlus, hourPlus, minutePlus, secondPlus);
                }
                return null;
            }
            Log.e(TAG, "[" + timeStr + "] Parsing repeatDurStr fail because of overflow, the latest datetime is " + time);
        } catch (Exception e) {
            Log.e(TAG, "[" + timeStr + "] Exception during parsing repeatDurStr " + repeatDurStr, e);
        }
        return null;
    }

    /**
     * Adds cnt multiples of each positive field to the original start in the order years to
     * seconds. Computing from the start rather than stepping keeps month ends stable: a start on
     * the 31st with P1M and cnt 2 returns to the 31st, where single steps would stay clamped at a
     * short month's end.
     */
    private static DateTime plusDateTime(DateTime dateTime, int cnt, int yearPlus, int monthPlus, int weekPlus, int dayPlus,
                                    int hourPlus, int minutePlus, int secondPlus) {
        DateTime newDateTime = dateTime;
        int plus = 0;

        if (yearPlus > 0) {
            plus = yearPlus * cnt;
            // A product that wrapped negative, or to zero from a nonzero count, is treated as
            // overflow and the whole result becomes null.
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + yearPlus + " years, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusYears(plus);
        }

        if (monthPlus > 0) {
            plus = monthPlus * cnt;
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + monthPlus + " months, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusMonths(plus);
        }

        if (weekPlus > 0) {
            plus = weekPlus * cnt;
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + weekPlus + " weeks, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusWeeks(plus);
        }

        if (dayPlus > 0) {
            plus = dayPlus * cnt;
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + dayPlus + " days, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusDays(plus);
        }

        if (hourPlus > 0) {
            plus = hourPlus * cnt;
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + hourPlus + " hours, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusHours(plus);
        }

        if (minutePlus > 0) {
            plus = minutePlus * cnt;
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + minutePlus + " minutes, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusMinutes(plus);
        }

        if (secondPlus > 0) {
            plus = secondPlus * cnt;
            if (plus < 0 || (0 == plus && 0 != cnt)) {
                Log.e(TAG, "Overflow " + cnt + " * " + secondPlus + " seconds, it may cause wrong time result");
                return null;
            }
            newDateTime = newDateTime.plusSeconds(plus);
        }

        return newDateTime;
    }

}
