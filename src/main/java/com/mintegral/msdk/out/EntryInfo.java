/*
 * Mutable holder pairing a name with a count; values are stored as given, so a null name or a
 * negative count is kept.
 */
package com.mintegral.msdk.out;

/**
 * 实体类
 */
public class EntryInfo {
    private String name;
    private int count;

    public EntryInfo(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
