package com.pririvan.totalk.view.brithdayView;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.github.gzuliyujiang.wheelpicker.OooO_2;
import com.github.gzuliyujiang.wheelpicker.entity.OooO0O0_2;

import java.util.Calendar;

public class BirthdayPicker extends OooO_2 {
    private static final int YEAR_RANGE = 100;
    private boolean initialized = false;
    private OooO0O0_2 selectedDate;

    public BirthdayPicker(@NonNull Activity activity) {
        super(activity);
    }

    public BirthdayPicker(@NonNull Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId);
    }

    // Limits the selectable range to the last 100 years up to today.
    @Override
    protected void OooO0oO() {
        super.OooO0oO();
        // From here on, setSelectedDate applies its value at once. Before this point the value is
        // only stored.
        initialized = true;
        Calendar calendar = Calendar.getInstance();
        int startYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DATE);
        // The range runs from January 1 of the year 100 years back up to today.
        OooO0O0_2 startIndex = OooO0O0_2.target(startYear - 100, 1, 1);
        OooO0O0_2 endIndex = OooO0O0_2.target(startYear, startMonth, startDay);
        // selectedDate is whatever an earlier setSelectedDate stored, or null if it was never
        // called.
        o0OoO0o.setRange(startIndex, endIndex, selectedDate);
        o0OoO0o.setDateMode(0);
        o0OoO0o.setDateFormatter(new BirthdayDateFormatter());
    }

    /**
     * The month is 1-based, matching the range built above.
     */
    public void setSelectedDate(int year, int month, int day) {
        selectedDate = OooO0O0_2.target(year, month, day);
        if (initialized) {
            o0OoO0o.setDefaultValue(selectedDate);
        }
    }
}
