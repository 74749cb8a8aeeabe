package com.pririvan.totalk.view.brithdayView;

import com.github.gzuliyujiang.wheelpicker.impl.OooO0OO_2;

/**
 * Passes month, day and year text through to the parent formatter unchanged.
 */
public class BirthdayDateFormatter extends OooO0OO_2 {
    @Override
    public String OooO00o(int month) {
        return super.OooO00o(month);
    }

    @Override
    public String OooO0O0(int day) {
        return super.OooO0O0(day);
    }

    @Override
    public String OooO0OO(int year) {
        return super.OooO0OO(year);
    }
}
