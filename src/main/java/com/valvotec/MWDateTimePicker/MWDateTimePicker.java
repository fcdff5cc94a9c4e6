/*
 * Keeps one Calendar as the picked value and seven NumberPicker wheels as its views. A user change
 * on any wheel goes to readWheels, which writes only that wheel's field into the calendar. update
 * then redraws every wheel from the calendar, and the listeners get the new value. Every setter
 * also ends in update, so the wheels' values, ranges and visibility follow the calendar and the
 * flags. The day wheel counts days from dayBase, which only setDefaultDate moves.
 */
package com.valvotec.MWDateTimePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date and time picker made of wheels: a day wheel (a year either side of the default date), or
 * month / day of month / year wheels, then hour, minute and AM/PM wheels. Each wheel can be
 * shown or hidden; by default the day, hour and minute wheels show.
 */
public class MWDateTimePicker extends LinearLayout {

	/**
	 * Called after every change of a wheel with the picked date as text and as Date.
	 */
	public interface OnDateChangedListener {
		void onDateChanged(String displayed, Date date);
	}

	/**
	 * The number of days on each side of dayBase on the day wheel: index 365 is dayBase itself,
	 * and 0 and 730 are the ends.
	 */
	private static final int DAYS = 365;
	private final Calendar calendar = Calendar.getInstance();
	private Calendar dayBase = Calendar.getInstance();
	private final NumberPicker days, months, daysOfMonth, years, hours, minutes, amPm;
	private boolean displayDays = true, displayMonths, displayDaysOfMonth, displayYears, displayHours = true,
			displayMinutes = true, isAmPm;
	private final List<OnDateChangedListener> listeners = new ArrayList<OnDateChangedListener>();

	public MWDateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		days = wheel();
		months = wheel();
		daysOfMonth = wheel();
		years = wheel();
		hours = wheel();
		minutes = wheel();
		amPm = wheel();
		months.setMinValue(0);
		months.setMaxValue(11);
		// getShortMonths gives 13 entries, and keeping 12 matches the 0-11 range of the month
		// wheel.
		months.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(Locale.US).getShortMonths(), 12));
		years.setMinValue(1970);
		years.setMaxValue(2100);
		minutes.setMinValue(0);
		minutes.setMaxValue(59);
		amPm.setMinValue(0);
		amPm.setMaxValue(1);
		amPm.setDisplayedValues(new String[]{"AM", "PM"});
		// Ends in update, which also sets the hour and day ranges that the constructor leaves
		// unset.
		setDefaultDate(new Date());
	}

	private NumberPicker wheel() {
		NumberPicker p = new NumberPicker(getContext());
		p.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// NumberPicker calls this only for user changes; the setValue calls made by update
				// don't come back here.
				readWheels(picker);
			}
		});
		// Equal weights share the width among the visible wheels, and wheels set to GONE take
		// none.
		addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		return p;
	}

	/** Takes the changed wheel into the calendar and tells the listeners */
	private void readWheels(NumberPicker changed) {
		if (changed == days) {
			Calendar c = (Calendar) dayBase.clone();
			// The index minus 365 is the offset from dayBase, so index 370 gives dayBase plus 5
			// days.
			c.add(Calendar.DAY_OF_YEAR, days.getValue() - DAYS);
			// Only the date fields are copied, so the picked time stays as it was.
			calendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if (changed == months || changed == years) {
			// Day 1 is set first so that changing the month can't roll over; Jan 31 moved to
			// February would otherwise land in early March.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, years.getValue());
			calendar.set(Calendar.MONTH, months.getValue());
			// The previous day is then cut to the month's length, so day 31 in February 2023
			// becomes 28.
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(daysOfMonth.getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		} else if (changed == daysOfMonth) {
			calendar.set(Calendar.DAY_OF_MONTH, daysOfMonth.getValue());
		} else if (changed == hours || changed == amPm) {
			if (isAmPm) {
				// The wheel shows 1-12 but Calendar.HOUR counts 0-11, so 12 becomes 0 and 12 AM is
				// midnight.
				calendar.set(Calendar.HOUR, hours.getValue() % 12);
				calendar.set(Calendar.AM_PM, amPm.getValue());
			} else {
				calendar.set(Calendar.HOUR_OF_DAY, hours.getValue());
			}
		} else if (changed == minutes) {
			calendar.set(Calendar.MINUTE, minutes.getValue());
		}
		update();
		// Uses US English names, with the hour without a leading zero in 12-hour form and with two
		// digits in 24-hour form.
		String displayed = new SimpleDateFormat(isAmPm ? "EEE d MMM yyyy h:mm a" : "EEE d MMM yyyy HH:mm", Locale.US)
				.format(calendar.getTime());
		for (OnDateChangedListener l : listeners) l.onDateChanged(displayed, calendar.getTime());
	}

	/** Shows the calendar on the wheels */
	private void update() {
		// Builds 731 labels, one per day from 365 days before dayBase to 365 after, and rebuilds
		// them on every update.
		String[] labels = new String[2 * DAYS + 1];
		Calendar c = (Calendar) dayBase.clone();
		c.add(Calendar.DAY_OF_YEAR, -DAYS);
		SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.US);
		for (int i = 0; i < labels.length; i++) {
			labels[i] = f.format(c.getTime());
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// The labels are cleared before the range changes, so old labels are never paired with a
		// new range.
		days.setDisplayedValues(null);
		days.setMinValue(0);
		days.setMaxValue(labels.length - 1);
		days.setDisplayedValues(labels);
		// Rounding absorbs 23- and 25-hour days around daylight-saving changes; a difference of
		// 4.96 days rounds to 5.
		long diff = Math.round((startOfDay(calendar) - startOfDay(dayBase)) / 86400000.0);
		// Clamped to the wheel, so a date more than 365 days from dayBase shows at the nearest
		// end.
		days.setValue((int) Math.max(0, Math.min(2 * DAYS, DAYS + diff)));
		months.setValue(calendar.get(Calendar.MONTH));
		daysOfMonth.setMinValue(1);
		daysOfMonth.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		daysOfMonth.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		years.setValue(calendar.get(Calendar.YEAR));
		hours.setMinValue(isAmPm ? 1 : 0);
		hours.setMaxValue(isAmPm ? 12 : 23);
		int h = calendar.get(isAmPm ? Calendar.HOUR : Calendar.HOUR_OF_DAY);
		// Calendar.HOUR gives 0 for 12 o'clock, which the wheel shows as 12.
		hours.setValue(isAmPm && h == 0 ? 12 : h);
		minutes.setValue(calendar.get(Calendar.MINUTE));
		amPm.setValue(calendar.get(Calendar.AM_PM));
		days.setVisibility(displayDays ? VISIBLE : GONE);
		months.setVisibility(displayMonths ? VISIBLE : GONE);
		daysOfMonth.setVisibility(displayDaysOfMonth ? VISIBLE : GONE);
		years.setVisibility(displayYears ? VISIBLE : GONE);
		hours.setVisibility(displayHours ? VISIBLE : GONE);
		minutes.setVisibility(displayMinutes ? VISIBLE : GONE);
		// AM/PM shows only in 12-hour mode and only when the hour wheel shows too.
		amPm.setVisibility(displayHours && isAmPm ? VISIBLE : GONE);
	}

	private static long startOfDay(Calendar c) {
		// Works on a clone so that the calendar passed in keeps its time.
		Calendar d = (Calendar) c.clone();
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d.getTimeInMillis();
	}

	public void setDefaultDate(Date date) {
		calendar.setTime(date);
		// dayBase gets its own copy, so later changes to calendar don't move the centre of the day
		// wheel.
		dayBase = (Calendar) calendar.clone();
		update();
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public void addOnDateChangedListener(OnDateChangedListener listener) {
		// Duplicates aren't checked, so a listener added twice is called twice.
		listeners.add(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Passes the state to each wheel, because LinearLayout.setEnabled doesn't reach its
		// children.
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).setEnabled(enabled);
	}

	public void setIsAmPm(boolean isAmPm) {
		this.isAmPm = isAmPm;
		update();
	}

	public void setDisplayDays(boolean display) {
		displayDays = display;
		update();
	}

	public void setDisplayMonths(boolean display) {
		displayMonths = display;
		update();
	}

	public void setDisplayDaysOfMonth(boolean display) {
		displayDaysOfMonth = display;
		update();
	}

	public void setDisplayYears(boolean display) {
		displayYears = display;
		update();
	}

	public void setDisplayHours(boolean display) {
		displayHours = display;
		update();
	}

	public void setDisplayMinutes(boolean display) {
		displayMinutes = display;
		update();
	}
}
