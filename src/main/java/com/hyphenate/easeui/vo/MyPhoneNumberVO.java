/*
 * Holds one phone number with its expiry string, its default and local flags and an index. Numbers
 * are ordered by that index, so sorting a list of them puts the lowest index first.
 */
package com.hyphenate.easeui.vo;

public class MyPhoneNumberVO implements Comparable<MyPhoneNumberVO>{
    public String getExpire() {
        return expire;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isLocal() {
        return isLocal;
    }

    private String expire;
    private int index;
    private boolean isDefault;
    private boolean isLocal;
    private String number;

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    /**
     * Subtracts the other index from this one: for indexes 2 and 5 the result is -3, so index 2
     * sorts first; equal indexes give 0. A null argument throws NullPointerException at getIndex.
     */
    @Override
    public int compareTo(MyPhoneNumberVO callNumberVO) {
        return this.index - callNumberVO.getIndex();
    }
}
