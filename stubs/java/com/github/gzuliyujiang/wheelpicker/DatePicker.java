/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.DatePickerDialog;

import com.github.gzuliyujiang.wheelpicker.contract.OnDatePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DateWheelLayout;

import java.util.Calendar;

/**
 * Picks a date: initView() runs once before the first show, then the platform date dialog opens
 * within the wheel layout's range at its selected date (today when none); the pick is handed on
 * with a 1-based month.
 */
public class DatePicker {
    protected final Activity activity;
    protected final int themeResId;
    protected DateWheelLayout wheelLayout = new DateWheelLayout();
    private OnDatePickedListener onDatePickedListener;
    private DatePickerDialog dialog;
    private boolean initialized;

    public DatePicker(Activity activity) {
        this(activity, 0);
    }

    public DatePicker(Activity activity, int themeResId) {
        this.activity = activity;
        this.themeResId = themeResId;
    }

    protected void initView() {
    }

    public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    public DateWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        if (!initialized) {
            initialized = true;
            initView();
        }
        Calendar today = Calendar.getInstance();
        DateEntity selected = wheelLayout.getSelectedValue();
        int year = selected != null ? selected.getYear() : today.get(Calendar.YEAR);
        int month = selected != null ? selected.getMonth() : today.get(Calendar.MONTH) + 1;
        int day = selected != null ? selected.getDay() : today.get(Calendar.DAY_OF_MONTH);
        // This stub opens the platform calendar dialog and never reads the wheel layout's date
        // mode or formatter, whereas AndroidPicker shows its own wheels built from them.
        dialog = new DatePickerDialog(activity, themeResId, (view, pickedYear, pickedMonth, pickedDay) -> {
            if (onDatePickedListener != null) {
                onDatePickedListener.onDatePicked(pickedYear, pickedMonth + 1, pickedDay);
            }
        }, year, month - 1, day);
        if (wheelLayout.getStartValue() != null) {
            dialog.getDatePicker().setMinDate(millisOf(wheelLayout.getStartValue()));
        }
        if (wheelLayout.getEndValue() != null) {
            dialog.getDatePicker().setMaxDate(millisOf(wheelLayout.getEndValue()));
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static long millisOf(DateEntity date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay());
        return calendar.getTimeInMillis();
    }
}
