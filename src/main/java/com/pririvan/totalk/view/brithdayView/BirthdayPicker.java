/*
 * Shows a year-month-day wheel picker bounded from January 1 a hundred years back to today, with
 * an optional preselected date. setSelectedDate can be called before or after initView. If it
 * comes before, the date is stored and passed to setRange as the default. If it comes after, the
 * date is applied directly to the wheel layout.
 */
package com.pririvan.totalk.view.brithdayView;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.github.gzuliyujiang.wheelpicker.DatePicker;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;

import java.util.Calendar;

public class BirthdayPicker extends DatePicker {
    private static final int YEAR_RANGE = 100;
    private boolean initialized = false;
    private DateEntity selectedDate;

    public BirthdayPicker(@NonNull Activity activity) {
        super(activity);
    }

    public BirthdayPicker(@NonNull Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId);
    }

    // Limits the selectable range to the last 100 years up to today.
    @Override
    protected void initView() {
        super.initView();
        initialized = true;
        Calendar calendar = Calendar.getInstance();
        int startYear = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, while DateEntity takes months 1 to 12.
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DATE);
        // When the current year is Y, the first selectable day is January 1 of Y - 100.
        DateEntity startIndex = DateEntity.target(startYear - 100, 1, 1);
        DateEntity endIndex = DateEntity.target(startYear, startMonth, startDay);
        // selectedDate is null unless setSelectedDate ran before this.
        wheelLayout.setRange(startIndex, endIndex, selectedDate);
        wheelLayout.setDateMode(0);
        wheelLayout.setDateFormatter(new BirthdayDateFormatter());
    }

    public void setSelectedDate(int year, int month, int day) {
        selectedDate = DateEntity.target(year, month, day);
        // initialized is set only in initView, after super.initView has run.
        if (initialized) {
            wheelLayout.setDefaultValue(selectedDate);
        }
    }
}
