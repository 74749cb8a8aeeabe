/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker.entity;

/** A calendar date with a 1-based month. */
public class DateEntity {
    private int year;
    private int month;
    private int day;

    public static DateEntity target(int year, int month, int day) {
        DateEntity entity = new DateEntity();
        entity.year = year;
        entity.month = month;
        entity.day = day;
        return entity;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
