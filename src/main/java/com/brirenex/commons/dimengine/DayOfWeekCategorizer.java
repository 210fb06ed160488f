/*
 * Maps dates to weekday bucket numbers 0 to 6, rotated so that startDay is bucket 0, and maps
 * bucket numbers back to localized weekday names in the same rotated order. All state is static
 * and shared by every instance. daysName is rebuilt whenever the locale from LocaleContextHolder
 * changes, while daysInt is built once. The static bucket and label methods are what the generated
 * report expressions call.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.base.BaseLocal;
import org.springframework.context.i18n.LocaleContextHolder;

public class DayOfWeekCategorizer extends AbstractDateTimeCategorizer {
	public int getStartDay() {
		return startDay;
	}

	/**
	 * Writes the static field, so it changes the weekday order for every instance; it must be set
	 * before the first bucket call, because daysInt is not rebuilt afterwards.
	 */
	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}

	private static int startDay = Calendar.SUNDAY;
	
	private static String[] arrDays ;
	private static int[] daysInt = null;
	private static String[] daysName = null;
	private static Locale locale = null;
	
	private static String[] getLongDays(){
		return initDaysName();
	}
	public static synchronized String[] initDaysName(){
		// Rebuilds on first use or when the current locale differs from the cached one; without a
		// messageSource the English names are used.
		if(null == daysName || (daysName != null && !locale.equals(LocaleContextHolder.getLocale()))){
			locale = LocaleContextHolder.getLocale();
			String[] days ;
			if(messageSource!= null){
				days = new String[]{
						messageSource.getMessage("week.days.label.sunday", null, "Sunday", locale),
						messageSource.getMessage("week.days.label.monday", null, "Monday", locale),
						messageSource.getMessage("week.days.label.tuesday", null, "Tuesday", locale),
						messageSource.getMessage("week.days.label.wednesday", null, "Wednesday", locale),
						messageSource.getMessage("week.days.label.thursday", null, "Thursday", locale),
						messageSource.getMessage("week.days.label.friday", null, "Friday", locale),
						messageSource.getMessage("week.days.label.saturday", null, "Saturday", locale),
				};
			}else{
				days = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
			}
			if (startDay == Calendar.SUNDAY)
				daysName = days;
			else {
				String[] result = new String[days.length];
		        for(int i=0; i<days.length; i++) {
		        	// Moves each name to its bucket position; with startDay MONDAY (2) the index
		        	// is (i + 6) % 7, so Monday goes to 0 and Sunday to 6.
		        	result[(i + (days.length - startDay + 1) ) % days.length] = days[i];
		        }
		        daysName = result;
			}
		}	
		return daysName;
	}
	public static int[] getRotatedDays(){
		if(daysInt == null){
			int[] days = new int[]{0, 1, 2, 3, 4, 5, 6};
			if (startDay == Calendar.SUNDAY)
				daysInt = days;
			else {
				int[] result = new int[days.length];
		        for(int i=0; i<days.length; i++) {
		        	// Indexed by DAY_OF_WEEK - 1 and holding the bucket number; with startDay
		        	// MONDAY the index is (i + 1) % 7, so slot 1 (Monday) holds 0 and slot 0
		        	// (Sunday) holds 6, matching the name order above.
		        	result[(i + (days.length + startDay - Calendar.SUNDAY)) % days.length] = days[i];
		        }
		        daysInt = result;
			}
		}		
		return daysInt;
	}

    /**
     * Uses the JVM default time zone, so the weekday is taken there; a null date gives null.
     */
    public static Integer bucket(Date date){
        if (date == null){
            return null;
        }else{
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return doBucket(cal);
        }
    }
    
    public static String label(Integer bucketValue){
        if (bucketValue == null){
            return "";
        }else{
            return getLongDays()[bucketValue];
        }
    }

    private static Integer doBucket(Calendar cal){
        int day = (cal.get(Calendar.DAY_OF_WEEK) - 1);
        return getRotatedDays()[day];
    }

    @Override
	public Object getBucketValue(Calendar cal) {
		return doBucket(cal);
	}

	@Override
	protected BaseLocal dateMinusUnit(BaseLocal date) {
		return null;
	}

	@Override
	public String getJRBucketExpression(String fieldName) {
		return getClass().getName() + ".bucket($F{" + fieldName + "})";
	}

	@Override
	public String getJRHeaderExpression(String fieldName) {
		return getClass().getName() + ".label($V{" + fieldName + "})";
	}

	@Override
	public Object getEnd(Object value) {
		if (value == null){
			return "";
		}else{
			// Returns the weekday name rather than a date, reached through the inherited
			// getBucketValue for the value; a null value gives an empty string.
			return getLongDays()[Integer.parseInt(getBucketValue(value).toString())];
		}
	}

	@Override
	public Object getStart(Object value) {
		if (value == null){
			return "";
		}else{
			return getLongDays()[Integer.parseInt(getBucketValue(value).toString())];
		}	
	}

	@Override
	public int getIndex(Object value) {
            return Integer.parseInt(getBucketValue(value).toString());
        }

	@Override
	public String getGroupByExpression(ExpressionFactory factory, String fieldName) {
		// DomEL has no weekday function: one group per day, as DayCategorizer's, lies within one weekday.
		return new DayCategorizer().getGroupByExpression(factory, fieldName);
	}
}
