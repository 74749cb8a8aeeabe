/*
 * Describes one call cash-back record: its id, status, display text, total cash back, two
 * deadlines, an assist counter, and two lists named steps and backPercents. Fields are set and
 * read as they are, and no code here relates the two lists or checks their sizes.
 */
package com.pririvan.totalk.vo;

import java.util.List;

public class CallCashBackVO {
    private List<Double> backPercents;
    private String cashBack;                    //总返利
    private int currentAssist;
    /**
     * deadTime is an int and receiveDeadTime is a long; the code gives no unit for either and
     * never converts between them.
     */
    private int deadTime;
    private String id;
    private long receiveDeadTime;
    private String status;
    /**
     * The setters store the caller's list itself, so a later change to that list also changes this
     * record.
     */
    private List<Integer> steps;
    private String text;

    public List<Double> getBackPercents() {
        return backPercents;
    }

    public String getCashBack() {
        return cashBack;
    }

    public int getCurrentAssist() {
        return currentAssist;
    }

    public int getDeadTime() {
        return deadTime;
    }

    public String getId() {
        return id;
    }

    public long getReceiveDeadTime() {
        return receiveDeadTime;
    }

    public String getStatus() {
        return status;
    }

    public List<Integer> getSteps() {
        return steps;
    }

    public String getText() {
        return text;
    }

    public void setBackPercents(List<Double> backPercents) {
        this.backPercents = backPercents;
    }

    public void setCashBack(String cashBack) {
        this.cashBack = cashBack;
    }

    public void setCurrentAssist(int currentAssist) {
        this.currentAssist = currentAssist;
    }

    public void setDeadTime(int deadTime) {
        this.deadTime = deadTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setReceiveDeadTime(long receiveDeadTime) {
        this.receiveDeadTime = receiveDeadTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSteps(List<Integer> steps) {
        this.steps = steps;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // cashBack is the only field left out of this text, so it never appears in logs built from
        // toString.
        return "CallCashBackVO{" +
                "id='" + id + '\'' +
                ", deadTime=" + deadTime +
                ", status='" + status + '\'' +
                ", currentAssist=" + currentAssist +
                ", text='" + text + '\'' +
                ", receiveDeadTime=" + receiveDeadTime +
                ", steps=" + steps +
                ", backPercents=" + backPercents +
                '}';
    }
}
