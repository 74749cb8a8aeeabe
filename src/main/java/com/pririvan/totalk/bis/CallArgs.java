/*
 * Parcelable holder for one call's details: display name, an encoded form of that name, direction,
 * an optional message, an enabled flag and an extra string. The Context constructor fills the
 * encoded name through PhoneCrypto. The Parcel constructor and writeToParcel must handle the
 * fields in the same order so that a parcelled copy rebuilds exactly.
 */
package com.pririvan.totalk.bis;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririvan.totalk.data.PhoneCrypto;

public class CallArgs implements Parcelable {

    public static final Creator<CallArgs> CREATOR = new CallArgsCreator();
    private String encodedName;
    private String name;
    private boolean incoming;
    private String message;
    /**
     * Starts true; disable() is the only shown way to clear it.
     */
    private boolean enabled = true;
    private String extra;

    public CallArgs() {
    }

    public CallArgs(Context context, String name, boolean incoming) {
        this.name = name;
        this.incoming = incoming;
        this.message = null;
        this.enabled = true;
        // PhoneCrypto is initialised with the context before every encode call, so encode always
        // sees a prepared state.
        PhoneCrypto.init(context);
        this.encodedName = PhoneCrypto.encode(name);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either method alone
     * would shift every later field.
     */
    protected CallArgs(Parcel in) {
        encodedName = in.readString();
        name = in.readString();
        // Booleans travel as one byte: any nonzero byte reads as true, so 0x01 from writeToParcel
        // gives true and 0x00 gives false.
        incoming = in.readByte() != 0x00;
        message = in.readString();
        enabled = in.readByte() != 0x00;
        extra = in.readString();
    }

    private void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    private void setName(String name) {
        this.name = name;
    }

    public final String getEncodedName() {
        return encodedName;
    }

    public final void setEncodedName(String encodedName) {
        this.encodedName = encodedName;
    }

    public final String getName() {
        return name;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final boolean isIncoming() {
        return incoming;
    }

    public final String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void disable() {
        this.enabled = false;
    }

    public final String getExtra() {
        return extra;
    }

    /**
     * Writes both booleans as 0x01 or 0x00 bytes, matching the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(encodedName);
        dest.writeString(name);
        dest.writeByte((byte) (incoming ? 0x01 : 0x00));
        dest.writeString(message);
        dest.writeByte((byte) (enabled ? 0x01 : 0x00));
        dest.writeString(extra);
    }

}
