/*
 * Holds one device's SIM and connection state and passes it between Android components as a
 * Parcelable. writeToParcel writes the eight fields in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in the same order. The two must stay in
 * step, so adding or reordering a field means changing both.
 */
package com.pririvan.totalk.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceGetVO implements Parcelable {
    private String carrier;
    private String deviceState;
    private String isShared;
    private int sharedCallMinutes;
    private int signal;
    private String simMark;
    private String simState;
    private String sn;

    /**
     * Android looks this creator up by the name CREATOR when it rebuilds the object from a parcel,
     * so the field must keep that name and stay public static final.
     */
    public static final Parcelable.Creator<DeviceGetVO> CREATOR = new Parcelable.Creator<DeviceGetVO>() {
        public DeviceGetVO createFromParcel(Parcel source) {
            return new DeviceGetVO(source);
        }

        public DeviceGetVO[] newArray(int size) {
            return new DeviceGetVO[size];
        }
    };

    public static Parcelable.Creator<DeviceGetVO> getCREATOR() {
        return CREATOR;
    }

    public String getCarrier() {
        return this.carrier;
    }

    public String getDeviceState() {
        return this.deviceState;
    }

    public String getIsShared() {
        return this.isShared;
    }

    public int getSharedCallMinutes() {
        return this.sharedCallMinutes;
    }

    public int getSignal() {
        return this.signal;
    }

    public String getSimMark() {
        // Returns "" when simMark is null, unlike the other string getters, which can return null.
        return this.simMark == null ? "" : this.simMark;
    }

    public String getSimState() {
        return this.simState;
    }

    public String getSn() {
        return this.sn;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public void setIsShared(String isShared) {
        this.isShared = isShared;
    }

    public void setSharedCallMinutes(int sharedCallMinutes) {
        this.sharedCallMinutes = sharedCallMinutes;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public void setSimMark(String simMark) {
        this.simMark = simMark;
    }

    public void setSimState(String simState) {
        this.simState = simState;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    // Write order must match the order read in DeviceGetVO(Parcel)
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives null back, so unset strings survive the
        // round trip; unset ints travel as 0.
        dest.writeString(this.simState);
        dest.writeString(this.sn);
        dest.writeString(this.deviceState);
        dest.writeInt(this.signal);
        dest.writeString(this.carrier);
        dest.writeInt(this.sharedCallMinutes);
        dest.writeString(this.simMark);
        dest.writeString(this.isShared);
    }

    /**
     * Used to build an instance field by field through the setters; every field starts as null or
     * 0.
     */
    public DeviceGetVO() {
    }

    /**
     * Private, so instances built from a parcel come only through CREATOR. A Parcel stores no
     * field names, so swapping for example the signal and carrier reads would put the wrong data
     * into both fields.
     */
    private DeviceGetVO(Parcel in) {
        this.simState = in.readString();
        this.sn = in.readString();
        this.deviceState = in.readString();
        this.signal = in.readInt();
        this.carrier = in.readString();
        this.sharedCallMinutes = in.readInt();
        this.simMark = in.readString();
        this.isShared = in.readString();
    }
}
