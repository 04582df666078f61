/*
 * Static helpers for calendar arithmetic on Dates, all using GregorianCalendar in the JVM default
 * time zone and locale. The public Date overloads copy the input into a fresh calendar, call the
 * matching calendar overload and return the result, so callers' Dates are never modified. Higher
 * operations are built from the truncation helpers: end of month, quarter and year are computed by
 * going to the start of the next period and stepping back. getIntervalBounds splits a range into
 * calendar-aligned pieces using the DETAIL_* codes, moving forward through addInterval.
 */
package org.op.tools.misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTools {
    public static final int DETAIL_DAILY = 1;
    public static final int DETAIL_MONTHLY = 2;
    public static final int DETAIL_YEARLY = 3;
    public static final int DETAIL_QUARTERLY = 4;

    /**
     * 86,400,000 ms; the product is computed in int arithmetic, which fits, and later multiples
     * are long because this constant is long.
     */
    public static final long MILLISEC_IN_DAY = 1000*60*60*24;
    /**
     * Fixed upper bound of 31 days (2,678,400,000 ms), not the length of any particular month;
     * intervalIsLessThanAMonth compares against it.
     */
    public static final long MILLISEC_IN_MONTH = MILLISEC_IN_DAY*31;
    public static final long MILLISEC_IN_YEAR = MILLISEC_IN_DAY*366;

    public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Formats as, for example, "05.03.2024, 14:30 CET".
     */
    public static final String DEFAULT_DATE_TIME_FORMAT = DEFAULT_DATE_FORMAT + ", HH:mm z";

    public static Date addDays(Date d, int nrDays){
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        gc.add(GregorianCalendar.DAY_OF_YEAR, nrDays);
        return gc.getTime();
    }

    /**
     * Truncates to the start of the current day, month, year or quarter before advancing, so the
     * result lands on a calendar boundary even when gc starts mid-period; unknown detail codes
     * behave as monthly.
     */
    private static void addInterval(GregorianCalendar gc, int detail) {
        switch(detail){
        case DETAIL_DAILY:
            setToBeginningOfDay(gc);
            gc.add(Calendar.DAY_OF_YEAR, 1);
            break;
        case DETAIL_MONTHLY:
            setToBeginningOfMonth(gc);
            gc.add(Calendar.MONTH, 1);
            break;
        case DETAIL_YEARLY:
            setToBeginningOfYear(gc);
            gc.add(Calendar.YEAR, 1);
            break;
        case DETAIL_QUARTERLY:
            setToBeginningOfQuarter(gc);
            gc.add(Calendar.MONTH, 3);
            break;            
        default:
            setToBeginningOfMonth(gc);
            gc.add(Calendar.MONTH, 1);
            break;
        }
    }

    /**
     * Nulls are skipped; with two dates, d2 is returned only when strictly earlier, so equal dates
     * give d1.
     */
    public static Date earliest(Date d1, Date d2){
    	if (d1 == null && d2 == null) return null;
    	if (d1 == null && d2 != null) return d2;
    	if (d1 != null && d2 == null) return d1;
    	return isD2BeforeD1(d1,d2, true)?d2:d1;
    }

    public static Number getCurrentYear() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        return gc.get(Calendar.YEAR);
    }

    public static SimpleDateFormat getDefaultSdf() {
        return new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    }

    public static GregorianCalendar getGcWithIsTimezone(){
        return new GregorianCalendar();
    }

    /**
     * Returns from, each calendar boundary strictly inside the range, then till. Monthly from 15
     * Jan to 10 Mar gives 15 Jan, 1 Feb, 1 Mar, 10 Mar: the last step reaches 1 Apr, which is not
     * before till, so till is added and the loop ends.
     */
    public static Date[] getIntervalBounds(int detail, Date from, Date till) {
        ArrayList<Date> d = new ArrayList<Date>();

        d.add(from);
        GregorianCalendar gctill = getGcWithIsTimezone();
        gctill.setTime(till);

        GregorianCalendar gcfrom = getGcWithIsTimezone();
        gcfrom.setTime(from);

        while(gcfrom.before(gctill)){
            addInterval(gcfrom, detail);

            Date newbound = gcfrom.getTime();
            if(newbound.before(till))
                d.add(newbound);
            else
                d.add(till);
        }
        // When from is not before till the loop never runs, so the result is just [from, till].
        if(d.size()==1)
            d.add(till);
        return d.toArray(new Date[d.size()]);
    }

    public static String getIntervalString(Date from, Date till) {
        SimpleDateFormat sf = getDefaultSdf();
        return sf.format(from) + "-" + sf.format(till);
    }

    public static Date getOneMonthAgo(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        gc.add(Calendar.MONTH, -1);
        return gc.getTime();
    }

    public static Date getOneYearAgo(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        gc.add(Calendar.YEAR, -1);
        return gc.getTime();
    }

    public static long getTime(Date d){
    	if (d==null) return -1;
    	return d.getTime();
    }

    /**
     * For DETAIL_DAILY or any other code, the date is returned unchanged, without truncation or
     * shift; for quarters, increment counts months.
     */
    public static Date goToBeginningOfInterval(Date date, int increment, int detail) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        switch(detail){
        case DETAIL_MONTHLY:
            gc.add(Calendar.MONTH, increment);
            setToBeginningOfMonth(gc);
            break;
        case DETAIL_YEARLY:
            gc.add(Calendar.YEAR, increment);
            setToBeginningOfYear(gc);
            break;
        case DETAIL_QUARTERLY:
            gc.add(Calendar.MONTH, increment);
            setToBeginningOfQuarter(gc);
            break;
          default:
        	  break;
        }

        return gc.getTime();
    }

    /**
     * dateOrYear is a Calendar field constant; only YEAR and MONTH snap to the period end, and
     * other fields just shift by increment.
     */
    public static Date goToEndOfInterval(Date date, int increment, int dateOrYear) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        gc.add(dateOrYear, increment);
        switch(dateOrYear){
        case Calendar.YEAR:
            setToEndOfYear(gc);
            break;
        case Calendar.MONTH:
            setToEndOfMonth(gc);
            break;
          default:
        	  break;
        }

        return gc.getTime();
    }

    /**
     * Both dates must be non-null; the absolute value makes argument order irrelevant.
     */
    public static boolean intervalIsLessThanAMonth(Date from, Date till) {
        long interval = till.getTime() - from.getTime();
        interval = Math.abs(interval);
        return interval< MILLISEC_IN_MONTH;
    }

    /**
     * Either argument null yields false, whatever strict is.
     */
    public static boolean isD2AfterD1(Date d1, Date d2, boolean strict){
    	if(d1==null || d2 == null) return false;
    	int comp = d2.compareTo(d1);
    	if(strict)
    	    return comp>0;
    	return  comp>=0;
    }

    public static boolean isD2BeforeD1(Date d1, Date d2, boolean strict){
    	// Swapping the arguments turns "d2 after d1" into "d2 before d1".
    	return DateTools.isD2AfterD1(d2, d1, strict);
    }

    public static Date max(Date d1, Date d2){
    	// If either argument is null the comparison is false and d2 is returned; min behaves the
    	// same.
    	return isD2BeforeD1(d1,d2, true)?d1:d2;
    }

    public static Date min(Date d1, Date d2){
    	return isD2AfterD1(d1, d2, true)?d1:d2;
    }

    public static Date setToBeginningOfDay(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        setToBeginningOfDay(gc);
        return gc.getTime();
    }

    public static void setToBeginningOfDay(GregorianCalendar gc){
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

    }

    public static Date setToBeginningOfMonth(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        setToBeginningOfMonth(gc);
        return gc.getTime();
    }

    public static void setToBeginningOfMonth(GregorianCalendar gc) {
        gc.set(Calendar.DAY_OF_MONTH, 1);
        setToBeginningOfDay(gc);
    }

    // steps back to the first month of the quarter (January, April, July, October)
    private static void setToBeginningOfQuarter(GregorianCalendar gc) {
        // MONTH is zero-based, so August (7) steps back once to July (6).
        while(gc.get(Calendar.MONTH)%3!=0){
            gc.add(Calendar.MONTH, -1);
        }
        setToBeginningOfMonth(gc);
    }

    public static Date setToBeginningOfYear(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        setToBeginningOfYear(gc);
        return gc.getTime();
    }

    public static void setToBeginningOfYear(GregorianCalendar gc) {
        gc.set(Calendar.MONTH, 0);
        setToBeginningOfMonth(gc);
    }

    public static Date setToEndOfDay(Date date){
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        setToEndOfDay(gc);
        return gc.getTime();
    }

    public static void setToEndOfDay(GregorianCalendar gc){
        gc.set(Calendar.HOUR_OF_DAY, 23);
        gc.set(Calendar.MINUTE, 59);
        gc.set(Calendar.SECOND, 59);
        gc.set(Calendar.MILLISECOND, 999);
    }

    public static Date setToEndOfMonth(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        setToEndOfMonth(gc);
        return gc.getTime();
    }

    /**
     * Moving to day 1 before adding a month avoids clamping: from 31 Jan, adding a month first
     * would give 29 Feb and then 28 Feb. From 15 Feb in a leap year this yields 1 Feb, 1 Mar, then
     * 29 Feb 23:59:59.999.
     */
    public static void setToEndOfMonth(GregorianCalendar gc) {
        setToBeginningOfMonth(gc);
        gc.add(Calendar.MONTH, 1);
        gc.add(Calendar.DATE, -1);
        setToEndOfDay(gc);
    }

    public static Date setToEndOfQuarter(Date date){
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        // Moving three months ahead and truncating reaches the next quarter start: 15 Feb becomes
        // 15 May, then 1 Apr 00:00, then 31 Mar 23:59:59.999 after the millisecond step back.
        gc.add(Calendar.MONTH, 3);
        setToBeginningOfQuarter(gc);
        gc.add(Calendar.MILLISECOND, -1);
        return gc.getTime();
    }

    public static Date setToEndOfYear(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        setToEndOfYear(gc);
        return gc.getTime();
    }

    /**
     * Next year's 1 January minus one day is always 31 December of the original year, then pushed
     * to its last millisecond.
     */
    public static void setToEndOfYear(GregorianCalendar gc) {
        gc.add(Calendar.YEAR, 1);
        setToBeginningOfYear(gc);
        gc.add(Calendar.DAY_OF_YEAR, -1);
        setToEndOfDay(gc);
    }

}
