/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnDatePickedListener {
    /** The month is 1-based. */
    void onDatePicked(int year, int month, int day);
}
