/*
 * Formats the picker's month, day and year labels by passing each value straight to the library's
 * SimpleDateFormatter; BirthdayPicker installs it on its wheel layout.
 */
package com.pririvan.totalk.view.brithdayView;

import com.github.gzuliyujiang.wheelpicker.impl.SimpleDateFormatter;

public class BirthdayDateFormatter extends SimpleDateFormatter {
    @Override
    public String formatMonth(int month) {
        return super.formatMonth(month);
    }

    @Override
    public String formatDay(int day) {
        return super.formatDay(day);
    }

    @Override
    public String formatYear(int year) {
        return super.formatYear(year);
    }
}
