/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker.widget;

import com.github.gzuliyujiang.wheelpicker.contract.DateFormatter;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;

/** Holds what a date picker offers: the range, the date selected at first, the mode and the formatter. */
public class DateWheelLayout {
    private DateEntity startValue;
    private DateEntity endValue;
    private DateEntity selectedValue;
    private int dateMode;
    private DateFormatter dateFormatter;

    private boolean resetWhenLinkage = true;

    /** Whether turning the year or month wheel resets the wheels after it. */
    public void setResetWhenLinkage(boolean resetWhenLinkage) {
        this.resetWhenLinkage = resetWhenLinkage;
    }

    public void setRange(DateEntity startValue, DateEntity endValue, DateEntity defaultValue) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.selectedValue = defaultValue;
    }

    public void setDefaultValue(DateEntity defaultValue) {
        this.selectedValue = defaultValue;
    }

    public void setDateMode(int dateMode) {
        this.dateMode = dateMode;
    }

    public void setDateFormatter(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    public DateEntity getStartValue() {
        return startValue;
    }

    public DateEntity getEndValue() {
        return endValue;
    }

    public DateEntity getSelectedValue() {
        return selectedValue;
    }

    public int getDateMode() {
        return dateMode;
    }

    public DateFormatter getDateFormatter() {
        return dateFormatter;
    }
}
